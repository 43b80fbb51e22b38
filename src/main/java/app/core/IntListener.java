/*
 * One-method callback that receives a new int value.
 */
package app.core;

public interface IntListener {
    void onValueChanged(int value);
}
