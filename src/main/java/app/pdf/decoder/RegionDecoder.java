package app.pdf.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

/**
 * Decodes regions of a large image in tiles, so the whole image never has to be held in memory.
 */
public interface RegionDecoder {

    /** Opens the image and returns its full size in pixels. */
    Point open(Context context, Uri uri) throws Exception;

    /** Returns the region of the image within rect, reduced by sampleSize in each direction. */
    Bitmap renderTile(Rect rect, int sampleSize);

    boolean isReady();

    void close();
}
