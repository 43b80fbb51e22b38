/*
 * Parcelable creator that rebuilds a KeyValueParcel from a parcel or allocates a typed array of
 * the requested size.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

final class KeyValueParcelCreator implements Parcelable.Creator
{
	@Override
	public final Object createFromParcel(Parcel parcel) {return new KeyValueParcel(parcel);}

	@Override
	public final Object[] newArray(int size) {return (new KeyValueParcel[size]);}
}
