package uri.parsing;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import org.acra.config.CoreConfiguration;

/**
 * Parses URIs from the configured uri strings.
 */
public interface UriParser {

    /**
     * Translate the configured uri strings into a list of Uris
     *
     * @param config configuration holding the uri strings
     * @return list of parsed URIs
     */
    List<Uri> parseUris(Context context, CoreConfiguration config);
}
