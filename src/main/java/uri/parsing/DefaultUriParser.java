/*
 * Turns each configured attachment URI string into a Uri with Uri.parse and returns those that
 * parse, in configuration order.
 */
package uri.parsing;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;

import org.acra.config.CoreConfiguration;

public class DefaultUriParser implements UriParser {

    @Override
    public List<Uri> parseUris(Context context, CoreConfiguration config) {
        final List<Uri> uris = new ArrayList<>();
        for (String uri : config.attachmentUris()) {
            try {
                uris.add(Uri.parse(uri));
            } catch (Exception e) {
                ACRA.log.e(ACRA.LOG_TAG, "Failed to parse Uri " + uri, e);
            }
        }
        return uris;
    }
}
