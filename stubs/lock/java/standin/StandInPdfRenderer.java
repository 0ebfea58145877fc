// Stand-in (test side): Android's PDF engine (pdfium), which has no native part under Robolectric; see the class comment.
package standin;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the document processor behind android.graphics.pdf.PdfRenderer, for tests (a
 * Robolectric shadow: {@code @Config(shadows = StandInPdfRenderer.class)}). PDFBox reads the
 * document and draws its pages; a page is drawn at the scale of the given matrix and placed at its
 * translation, in points as Android's renderer takes them.
 */
@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
public class StandInPdfRenderer {

    private PDDocument document;

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getNumPages() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected int getPageWidth(int page) {
        return (int) box(page).getWidth();
    }

    @Implementation
    protected int getPageHeight(int page) {
        return (int) box(page).getHeight();
    }

    @Implementation
    protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix matrix, RenderParams params, boolean forPrinting) throws IOException {
        float[] m = new float[9];
        matrix.getValues(m);
        BufferedImage image = new PDFRenderer(document).renderImage(page, m[Matrix.MSCALE_X]);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int bx = x + (int) m[Matrix.MTRANS_X];
                int by = y + (int) m[Matrix.MTRANS_Y];
                if (bx >= 0 && by >= 0 && bx < bitmap.getWidth() && by < bitmap.getHeight()) {
                    bitmap.setPixel(bx, by, image.getRGB(x, y));
                }
            }
        }
    }

    @Implementation
    protected void retainPage(int page) {
    }

    @Implementation
    protected void releasePage(int page) {
    }

    @Implementation
    protected void ensurePdfDestroyed() throws IOException {
        if (document != null) document.close();
        document = null;
    }

    private PDRectangle box(int page) {
        return document.getPage(page).getMediaBox();
    }
}
