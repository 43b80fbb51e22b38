/*
 * Lets the platform rebuild ShiftLayout.SavedState: the parcel goes straight to its constructor,
 * which reads the fields back.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds ShiftLayout's saved state from a parcel.
 */
final class SavedStateCreator implements Parcelable.Creator<ShiftLayout.SavedState> {

    @Override
    public final ShiftLayout.SavedState createFromParcel(Parcel in) {
        return new ShiftLayout.SavedState(in);
    }

    @Override
    public final ShiftLayout.SavedState[] newArray(int size) {
        // Every slot starts out null.
        return new ShiftLayout.SavedState[size];
    }
}
