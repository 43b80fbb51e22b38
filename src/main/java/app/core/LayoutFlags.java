/*
 * Holds two integer flag constants, 3 and 4, and no instance state.
 */
package app.core;

public final class LayoutFlags {
    public static final int FLAG_FIRST = 3;
    public static final int FLAG_SECOND = 4;

    protected LayoutFlags() {
    }
}
