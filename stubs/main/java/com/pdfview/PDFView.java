// Stand-in for PDFView of the library pdfview-android (com.pdfview), which is not available to this
// build. It shows the pages of an asset PDF: the asset is copied to the cache by PdfAssetLoader and
// drawn through PdfPageRenderer, fitted to the view's width (or, for a single page, wholly inside
// the view).
package com.pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.File;

import app.pdf.PdfAssetLoader;
import app.pdf.PdfPageRenderer;
import app.pdf.decoder.RegionDecoder;

public class PDFView extends View {

    private static final int SCALE_TYPE_CENTER_INSIDE = 1;
    private static final int SCALE_TYPE_START = 4;

    private File file;
    private RegionDecoder decoder;
    private Point size;
    private Bitmap page;
    private boolean hasBaseLayerTiles = true;
    private int minimumScaleType = SCALE_TYPE_START;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PDFView fromAsset(String assetFileName) {
        file = PdfAssetLoader.INSTANCE.copyAssetToCache(getContext(), assetFileName);
        return this;
    }

    public void show() {
        if (decoder != null && decoder.isReady()) decoder.close();
        page = null;
        decoder = new PdfPageRenderer(this, file, getResources().getDisplayMetrics().density, Color.WHITE);
        try {
            size = decoder.open(getContext(), Uri.fromFile(file));
        } catch (Exception e) {
            Log.e("PDFView", "Failed to open " + file, e);
            size = null;
        }
        requestLayout();
        invalidate();
    }

    /** Without base layer tiles the document is rendered on each draw instead of kept as a bitmap. */
    public void setHasBaseLayerTiles(boolean hasBaseLayerTiles) {
        this.hasBaseLayerTiles = hasBaseLayerTiles;
    }

    public void setMinimumScaleType(int scaleType) {
        minimumScaleType = scaleType;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (size == null || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int height = (int) ((long) width * size.y / size.x);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (size == null || !decoder.isReady() || getWidth() == 0 || getHeight() == 0) return;
        float fit = getWidth() / (float) size.x;
        if (minimumScaleType == SCALE_TYPE_CENTER_INSIDE) fit = Math.min(fit, getHeight() / (float) size.y);
        int sampleSize = Math.max(1, (int) (1 / fit));
        Bitmap bitmap = page != null ? page : decoder.renderTile(new Rect(0, 0, size.x, size.y), sampleSize);
        if (hasBaseLayerTiles) page = bitmap;
        canvas.save();
        if (minimumScaleType == SCALE_TYPE_CENTER_INSIDE) {
            canvas.translate((getWidth() - size.x * fit) / 2, (getHeight() - size.y * fit) / 2);
        }
        canvas.scale(fit * sampleSize, fit * sampleSize);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.restore();
    }
}
