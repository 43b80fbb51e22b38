/*
 * Contract for a labelled, checkable list with a current position and a reset.
 */
package app.core;

public interface ResultSource {
    int getPosition();
    int getCount();
    String getLabel();
    void setItemChecked(int position, boolean value);
    void reset();
}
