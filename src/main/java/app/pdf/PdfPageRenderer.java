/*
 * Serves as a RegionDecoder for a tiled PDF view. It treats every page of the file as one tall
 * image, with pages stacked vertically and each given the scaled size of page 0. open must run
 * first: it opens the file read-only, measures page 0, adjusts view settings by page count and
 * returns the total image size. renderTile draws the pages overlapping a requested rectangle into
 * one bitmap, and close releases the renderer and descriptor and clears the size so isReady turns
 * false. Page rendering is serialised on the renderer object.
 */
package app.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.pdf.decoder.RegionDecoder;

import com.pdfview.PDFView;

import java.io.File;
import java.io.IOException;

import kotlin.Unit;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;

public final class PdfPageRenderer implements RegionDecoder {
    private final int backgroundColor;
    private ParcelFileDescriptor descriptor;
    private final File file;
    /**
     * Scaled height of page 0, used as the height of every page when tiles are placed.
     */
    private int pageHeight;
    private int pageWidth;
    private PdfRenderer renderer;
    private final float scale;
    private final PDFView view;

    public PdfPageRenderer(PDFView view, File file, float scale, int backgroundColor) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(file, "file");
        this.view = view;
        this.file = file;
        this.scale = scale;
        this.backgroundColor = backgroundColor;
    }

    // Default-arguments constructor: bit 8 of the mask selects the default background color.
    public PdfPageRenderer(PDFView view, File file, float scale, int backgroundColor, int mask, DefaultConstructorMarker marker) {
        // -1 is the color int 0xFFFFFFFF, which is opaque white.
        this(view, file, scale, (mask & 8) != 0 ? -1 : backgroundColor);
    }

    @Override
    public void close() {
        // Throws if open never ran, because renderer and descriptor are still unset. Closing the
        // renderer comes before closing the descriptor it reads from.
        try {
            PdfRenderer pdfRenderer = this.renderer;
            if (pdfRenderer == null) {
                Intrinsics.throwUninitializedPropertyAccessException("renderer");
            }
            pdfRenderer.close();
            ParcelFileDescriptor parcelFileDescriptor = this.descriptor;
            if (parcelFileDescriptor == null) {
                Intrinsics.throwUninitializedPropertyAccessException("descriptor");
            }
            parcelFileDescriptor.close();
            this.pageWidth = 0;
            this.pageHeight = 0;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public boolean isReady() {
        return this.pageWidth > 0 && this.pageHeight > 0;
    }

    @Override
    public Point open(Context context, Uri uri) throws IOException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(uri, "uri");
        // The flag value opens the file read-only, as the check message below states.
        ParcelFileDescriptor openedDescriptor = ParcelFileDescriptor.open(this.file, 268435456);
        Intrinsics.checkNotNullExpressionValue(openedDescriptor, "ParcelFileDescriptor.ope…escriptor.MODE_READ_ONLY)");
        this.descriptor = openedDescriptor;
        if (openedDescriptor == null) {
            Intrinsics.throwUninitializedPropertyAccessException("descriptor");
        }
        PdfRenderer pdfRenderer = new PdfRenderer(openedDescriptor);
        this.renderer = pdfRenderer;
        PdfRenderer.Page page = pdfRenderer.openPage(0);
        Intrinsics.checkNotNullExpressionValue(page, "page");
        // Page size in points is multiplied by scale and truncated. For example, 612x792 at scale
        // 2 gives 1224x1584.
        this.pageWidth = (int) (page.getWidth() * this.scale);
        this.pageHeight = (int) (page.getHeight() * this.scale);
        PdfRenderer countedRenderer = this.renderer;
        if (countedRenderer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("renderer");
        }
        // Large documents render without base layer tiles; single pages use minimum scale type 1.
        if (countedRenderer.getPageCount() > 15) {
            this.view.setHasBaseLayerTiles(false);
        } else {
            PdfRenderer singlePageRenderer = this.renderer;
            if (singlePageRenderer == null) {
                Intrinsics.throwUninitializedPropertyAccessException("renderer");
            }
            if (singlePageRenderer.getPageCount() == 1) {
                this.view.setMinimumScaleType(1);
            }
        }
        page.close();
        int width = this.pageWidth;
        int height = this.pageHeight;
        PdfRenderer totalRenderer = this.renderer;
        if (totalRenderer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("renderer");
        }
        // Total height is page 0's height times the page count. For example, 1584 × 10 gives
        // 15840.
        return new Point(width, height * totalRenderer.getPageCount());
    }

    @Override
    public Bitmap renderTile(Rect rect, int sampleSize) {
        Intrinsics.checkNotNullParameter(rect, "rect");
        // Finds the pages the rectangle spans. With pageHeight 1584, top 2000 and bottom 3500,
        // firstPage is 1 and lastPage is ceil(2.21) - 1 = 2.
        int firstPage = (int) Math.floor((double) rect.top / this.pageHeight);
        int lastPage = ((int) Math.ceil((double) rect.bottom / this.pageHeight)) - 1;
        // The tile is shrunk by sampleSize using integer division. For example, 800x1500 at sample
        // 2 gives 400x750.
        Bitmap bitmap = Bitmap.createBitmap(rect.width() / sampleSize, rect.height() / sampleSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The fill goes in first, so areas that no page covers show the background color.
        canvas.drawColor(this.backgroundColor);
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
        IntIterator it = new IntRange(firstPage, lastPage).iterator();
        int pageOffset = 0;
        while (it.hasNext()) {
            int pageIndex = it.nextInt();
            PdfRenderer lock = this.renderer;
            if (lock == null) {
                Intrinsics.throwUninitializedPropertyAccessException("renderer");
            }
            // PdfRenderer allows only one open page at a time, so each open, render and close runs
            // while holding the renderer's lock.
            synchronized (lock) {
                PdfRenderer lockedRenderer = this.renderer;
                if (lockedRenderer == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("renderer");
                }
                PdfRenderer.Page page = lockedRenderer.openPage(pageIndex);
                Matrix matrix = new Matrix();
                float pageScale = this.scale;
                float sample = sampleSize;
                // Maps page points to tile pixels at scale / sampleSize.
                matrix.setScale(pageScale / sample, pageScale / sample);
                // Shifts left by rect.left / sampleSize and up by the rectangle's offset into
                // firstPage, then down one scaled page height per page already drawn. With top
                // 2000, pageHeight 1584 and sample 2, page 1 starts at y = -208 and page 2 at 584.
                matrix.postTranslate((-rect.left) / sampleSize, (-((rect.top - (this.pageHeight * firstPage)) / sampleSize)) + ((this.pageHeight / sample) * pageOffset));
                page.render(bitmap, null, matrix, 1);
                page.close();
                Unit unit = Unit.INSTANCE;
            }
            // Counts pages drawn so far, which sets the vertical shift of the next page.
            pageOffset++;
        }
        Intrinsics.checkNotNullExpressionValue(bitmap, "bitmap");
        return bitmap;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
