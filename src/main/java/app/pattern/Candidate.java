/*
 * Holds a candidate's index, its level array and a two-point span, with equality and hashing based
 * on the index alone.
 */
package app.pattern;

import com.google.zxing.ResultPoint;

public final class Candidate {
    private final int index;
    private final int[] levels;
    private final ResultPoint[] points;

    public Candidate(int index, int[] levels, int start, int end, int count) {
        this.index = index;
        this.levels = levels;
        // Both points take y = count, marking a run from x = start to x = end; start 4, end 9,
        // count 2 gives (4,2) and (9,2).
        this.points = new ResultPoint[]{
                new ResultPoint(start, count), new ResultPoint(end, count)
        };
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Candidate)) {
            return false;
        }
        Candidate value = (Candidate) obj;
        return index == value.index;
    }

    public ResultPoint[] getPoints() {
        return points;
    }

    public int[] getLevels() {
        return levels;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public int hashCode() {
        return index;
    }
}
