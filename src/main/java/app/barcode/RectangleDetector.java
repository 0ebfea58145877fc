/*
 * Locates a roughly square black region in a binary image and returns four corner points for it.
 * The constructor places a starting box around a point and rejects it if the box does not fit
 * inside the image. detect grows that box one side at a time until every border is white, then
 * searches inward from each box corner for the nearest black pixel. Those four pixels pass through
 * computeCorners, which shifts each by one pixel and fixes the output order. Every failure is
 * reported as NotFoundException.
 */
package app.barcode;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;

/**
 * Grows a square from a start point until its borders are white and returns
 * the four corners of the black region enclosed by it.
 */
public final class RectangleDetector {
    private final BitMatrix image;
    private final int leftInit;
    private final int bottomInit;
    private final int rightInit;
    private final int topInit;
    private final int height;
    private final int width;

    public RectangleDetector(BitMatrix image) throws NotFoundException {
        // Starts from a 10-pixel box at the image centre, e.g. a 100x80 image gives x=50, y=40 and
        // a box from (45,35) to (55,45).
        this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
    }

    public RectangleDetector(BitMatrix image, int initSize, int x, int y) throws NotFoundException {
        this.image = image;
        this.height = image.getHeight();
        this.width = image.getWidth();
        int halfsize = initSize / 2;
        this.leftInit = x - halfsize;
        this.rightInit = x + halfsize;
        this.topInit = y - halfsize;
        this.bottomInit = y + halfsize;
        // The box edges are inclusive pixel indices, so bottom and right may be at most height-1
        // and width-1.
        if (topInit < 0 || leftInit < 0 || bottomInit >= height || rightInit >= width) {
            throw NotFoundException.getNotFoundInstance();
        }
    }

    // Moves each corner one pixel towards the centre of the region.
    private ResultPoint[] computeCorners(ResultPoint bottomRight, ResultPoint bottomLeft, ResultPoint topRight, ResultPoint topLeft) {
        float corr = 1.0f;
        float c0X = bottomRight.getX();
        float c0Y = bottomRight.getY();
        float c1X = bottomLeft.getX();
        float c1Y = bottomLeft.getY();
        float c2X = topRight.getX();
        float c2Y = topRight.getY();
        float c3X = topLeft.getX();
        float c3Y = topLeft.getY();

        // The branch depends only on whether the bottom-right input lies left of the image's
        // middle. Both branches return points in the same order, derived from topLeft, bottomLeft,
        // topRight and bottomRight, with each coordinate shifted by one using the signs shown.
        if (c0X < width / 2.0f) {
            return new ResultPoint[] { new ResultPoint(c3X - corr, c3Y + corr), new ResultPoint(c1X + corr, c1Y + corr),
                    new ResultPoint(c2X - corr, c2Y - corr), new ResultPoint(c0X + corr, c0Y - corr) };
        } else {
            return new ResultPoint[] { new ResultPoint(c3X + corr, c3Y + corr), new ResultPoint(c1X + corr, c1Y - corr),
                    new ResultPoint(c2X - corr, c2Y + corr), new ResultPoint(c0X - corr, c0Y - corr) };
        }
    }

    /**
     * Both bounds are inclusive. Horizontal scans x along row fixed, otherwise y along column
     * fixed, and the scan stops at the first black pixel.
     */
    private boolean containsBlackInRange(int from, int to, int fixed, boolean horizontal) {
        BitMatrix image = this.image;
        if (horizontal) {
            for (int x = from; x <= to; x++) {
                if (image.get(x, fixed)) {
                    return true;
                }
            }
        } else {
            for (int y = from; y <= to; y++) {
                if (image.get(fixed, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    private ResultPoint findBlackPoint(float startX, float startY, float endX, float endY) {
        BitMatrix image = this.image;
        // Samples distance points from the start towards the end, excluding the end itself, and
        // returns the first black one or null. E.g. start (0,3) and end (3,0) give distance
        // round(4.24)=4 and steps of 0.75, visiting (0,3), (1,2), (2,2), (2,1) after rounding. A
        // zero distance samples nothing.
        int distance = MathUtils.round(MathUtils.distance(startX, startY, endX, endY));
        float xStep = (endX - startX) / distance;
        float yStep = (endY - startY) / distance;
        for (int i = 0; i < distance; i++) {
            int x = MathUtils.round(startX + i * xStep);
            int y = MathUtils.round(startY + i * yStep);
            if (image.get(x, y)) {
                return new ResultPoint(x, y);
            }
        }
        return null;
    }

    public ResultPoint[] detect() throws NotFoundException {
        int left = this.leftInit;
        int right = this.rightInit;
        int up = this.topInit;
        int down = this.bottomInit;
        boolean sizeExceeded = false;
        // Starts true so the outer loop runs once. Each pass clears it, and only a side that moved
        // over black sets it again.
        boolean aBlackPointFoundOnBorder = true;
        boolean atLeastOneBlackPointFoundOnBorder = false;

        boolean atLeastOneBlackPointFoundOnRight = false;
        boolean atLeastOneBlackPointFoundOnBottom = false;
        boolean atLeastOneBlackPointFoundOnLeft = false;
        boolean atLeastOneBlackPointFoundOnTop = false;

        while (aBlackPointFoundOnBorder) {
            aBlackPointFoundOnBorder = false;

            boolean rightBorderNotWhite = true;
            // Until this side has touched black, it keeps moving outward even across white
            // columns. After that it stops at the first all-white column. The bottom, left and top
            // sides repeat the same pattern.
            while ((rightBorderNotWhite || !atLeastOneBlackPointFoundOnRight) && right < width) {
                rightBorderNotWhite = containsBlackInRange(up, down, right, false);
                if (rightBorderNotWhite) {
                    right++;
                    aBlackPointFoundOnBorder = true;
                    atLeastOneBlackPointFoundOnRight = true;
                } else if (!atLeastOneBlackPointFoundOnRight) {
                    right++;
                }
            }
            // Reaching the image edge means no white frame fits around the region, which ends in
            // NotFoundException below.
            if (right >= width) {
                sizeExceeded = true;
                break;
            }

            boolean bottomBorderNotWhite = true;
            while ((bottomBorderNotWhite || !atLeastOneBlackPointFoundOnBottom) && down < height) {
                bottomBorderNotWhite = containsBlackInRange(left, right, down, true);
                if (bottomBorderNotWhite) {
                    down++;
                    aBlackPointFoundOnBorder = true;
                    atLeastOneBlackPointFoundOnBottom = true;
                } else if (!atLeastOneBlackPointFoundOnBottom) {
                    down++;
                }
            }
            if (down >= height) {
                sizeExceeded = true;
                break;
            }

            boolean leftBorderNotWhite = true;
            while ((leftBorderNotWhite || !atLeastOneBlackPointFoundOnLeft) && left >= 0) {
                leftBorderNotWhite = containsBlackInRange(up, down, left, false);
                if (leftBorderNotWhite) {
                    left--;
                    aBlackPointFoundOnBorder = true;
                    atLeastOneBlackPointFoundOnLeft = true;
                } else if (!atLeastOneBlackPointFoundOnLeft) {
                    left--;
                }
            }
            if (left < 0) {
                sizeExceeded = true;
                break;
            }

            boolean topBorderNotWhite = true;
            while ((topBorderNotWhite || !atLeastOneBlackPointFoundOnTop) && up >= 0) {
                topBorderNotWhite = containsBlackInRange(left, right, up, true);
                if (topBorderNotWhite) {
                    up--;
                    aBlackPointFoundOnBorder = true;
                    atLeastOneBlackPointFoundOnTop = true;
                } else if (!atLeastOneBlackPointFoundOnTop) {
                    up--;
                }
            }
            if (up < 0) {
                sizeExceeded = true;
                break;
            }

            if (aBlackPointFoundOnBorder) {
                atLeastOneBlackPointFoundOnBorder = true;
            }
        }

        // Needs a complete white frame and at least one pass that crossed black. A start area with
        // no black around it fails here.
        if (!sizeExceeded && atLeastOneBlackPointFoundOnBorder) {

            // Bounds each corner search. Segment i runs diagonally from i pixels along one side of
            // the box corner to i pixels along the adjacent side, so larger i moves further into
            // the box.
            int maxSize = right - left;

            ResultPoint z = null;
            for (int i = 1; z == null && i < maxSize; i++) {
                // Bottom-left corner. The searches below use the top-left, top-right and
                // bottom-right corners in turn.
                z = findBlackPoint(left, down - i, left + i, down);
            }

            if (z == null) {
                throw NotFoundException.getNotFoundInstance();
            }

            ResultPoint t = null;
            for (int i = 1; t == null && i < maxSize; i++) {
                t = findBlackPoint(left, up + i, left + i, up);
            }

            if (t == null) {
                throw NotFoundException.getNotFoundInstance();
            }

            ResultPoint x = null;
            for (int i = 1; x == null && i < maxSize; i++) {
                x = findBlackPoint(right, up + i, right - i, up);
            }

            if (x == null) {
                throw NotFoundException.getNotFoundInstance();
            }

            ResultPoint y = null;
            for (int i = 1; y == null && i < maxSize; i++) {
                y = findBlackPoint(right, down - i, right - i, down);
            }

            if (y == null) {
                throw NotFoundException.getNotFoundInstance();
            }

            // Argument order matches computeCorners' parameters: bottomRight, bottomLeft,
            // topRight, topLeft.
            return computeCorners(y, z, x, t);
        } else {
            throw NotFoundException.getNotFoundInstance();
        }
    }
}
