/*
 * Holds one int constant, set once in a static initializer.
 */
package app.oblenex;

public final class ResourceIdConstants {
    public static final int layoutId;

    static {
        layoutId = 0x7f0f0000;
    }
}
