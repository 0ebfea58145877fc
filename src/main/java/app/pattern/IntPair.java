/*
 * Immutable row and column pair compared by value, usable as a hash key.
 */
package app.pattern;

public class IntPair {
    private final int row;
    private final int column;

    public IntPair(int row, int column) {
        this.row = row;
        this.column = column;
    }

    @Override
    public final boolean equals(Object thatParam) {
        if (!(thatParam instanceof IntPair)) {
            return false;
        }
        IntPair that = (IntPair) thatParam;
        return row == that.row && column == that.column;
    }

    public final int getColumn() {
        return column;
    }

    public final int getRow() {
        return row;
    }

    @Override
    public final int hashCode() {
        // XOR makes mirrored pairs collide, as (1,2) and (2,1) both hash to 3, while equals still
        // tells them apart.
        return row ^ column;
    }

    @Override
    public final String toString() {
        // Row 3, column 5 prints as "3(5)".
        return row + "(" + column + ')';
    }
}
