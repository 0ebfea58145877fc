/*
 * Base for OneDReader subclasses that match four-element run-length patterns. Its count and score
 * arrays are allocated once per instance and handed out by getters, so subclasses reuse the same
 * buffers on every call. The static helpers adjust a count by score, check a width ratio and pick
 * a pattern row.
 */
package app.pattern;

import com.google.zxing.NotFoundException;
import com.google.zxing.oned.OneDReader;

public abstract class PatternCounter extends OneDReader {
    private final int[] stateCounts = new int[4];
    private final int[] bufferCounts = new int[8];
    private final float[] stateScores = new float[4];
    private final float[] bufferScores = new float[4];
    private final int[] stateLeft = new int[bufferCounts.length / 2];
    private final int[] stateRight = new int[bufferCounts.length / 2];

    protected PatternCounter(){}

    /**
     * Decrements the count with the lowest score, taking the first index on a tie; scores must be
     * at least as long as buffer.
     */
    protected static void decrementMinIndex(int[] buffer, float[] scores) {
        int index = 0;
        float minVal = scores[0];
        for (int i = 1; i < buffer.length; i++) {
            float val = scores[i];
            if (val < minVal) {
                minVal = val;
                index = i;
            }
        }
        buffer[index]--;
    }

    /**
     * Increments the count with the highest score, taking the first index on a tie.
     */
    protected static void incrementMaxIndex(int[] buffer, float[] scores) {
        int index = 0;
        float maxVal = scores[0];
        for (int i = 1; i < buffer.length; i++) {
            float val = scores[i];
            if (val > maxVal) {
                maxVal = val;
                index = i;
            }
        }
        buffer[index]++;
    }

    protected static boolean isValidRatio(int[] buffer) {
        int one = buffer[0] + buffer[1];
        // Share of the first two counts in the four-count total; {5,6,1,1} gives 11/13 ≈ 0.846,
        // which passes the range check.
        float a = one / (float) (buffer[2] + one + buffer[3]);
        if (a < 0.7916667f || a > 0.89285713f) {
            return false;
        }
        int max = Integer.MIN_VALUE;
        int min = Integer.MAX_VALUE;
        for (int value : buffer) {
            if (value > max) {
                max = value;
            }
            if (value < min) {
                min = value;
            }
        }
        // Every entry of buffer must stay within a factor of ten of the smallest; in the example 6
        // < 10 × 1.
        return max < 10 * min;
    }

    protected static int findBestPattern(int[] buffer, int[][] pattern) throws NotFoundException {
        // Returns the first row, not the lowest-variance one, whose variance is under 0.2, so row
        // order settles overlaps; with no match it throws NotFoundException.
        for (int i = 0; i < pattern.length; i++) {
            if (OneDReader.patternMatchVariance(buffer, pattern[i],
                    0.45f) < 0.2f) {
                return i;
            }
        }
        throw NotFoundException.getNotFoundInstance();
    }

    protected final int[] getBufferCounts() {
        return bufferCounts;
    }

    protected final int[] getStateCounts() {
        return stateCounts;
    }

    protected final int[] getStateRight() {
        return stateRight;
    }

    protected final float[] getBufferScores() {
        return bufferScores;
    }

    protected final int[] getStateLeft() {
        return stateLeft;
    }

    protected final float[] getStateScores() {
        return stateScores;
    }
}
