/*
 * Constant holder for three integer styles, numbered one to three.
 */
package app.core;

public final class ViewStyle {
    public static final int STYLE_ONE = 1;
    public static final int STYLE_TWO = 2;
    public static final int STYLE_THREE=  3;

    protected ViewStyle() {
    }
}
