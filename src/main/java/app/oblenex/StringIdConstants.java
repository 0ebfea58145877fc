/*
 * Holds one int constant, set once in a static initializer.
 */
package app.oblenex;

public final class StringIdConstants {
    public static final int stringId;

    static {
        stringId = 0x7f130002;
    }
}
