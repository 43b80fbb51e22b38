/*
 * Contract for objects that accept a float offset through a single setter.
 */
package app.core;

public interface Offsettable {
    void setOffset(float offset);
}
