package app.core;

import android.os.Bundle;

/**
 * Getter-only contract exposing a saved-state Bundle, flags, ids, padding, color spec, name, tag
 * and count.
 */
public interface SavedStateSource {
    Bundle getSavedState();

    boolean isEnabled();

    int[] getIds();

    Padding getPadding();

    ColorSpec getColorSpec();

    String getName();

    boolean isActive();

    String getTag();

    int getCount();
}
