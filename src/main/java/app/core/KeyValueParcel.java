/*
 * Parcelable pair of key and value strings. writeToParcel writes the key and then the value, and
 * the Parcel constructor, reached through KeyValueParcelCreator, reads them back in that same
 * order.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class KeyValueParcel implements Parcelable
{
	public String key;
	public String value;
	KeyValueParcel(String k, String v) {key = k; value = v;}

    @Override
    public final int describeContents(){return 0;}

    @Override
    public final void writeToParcel(Parcel out, int flags) 
    {
        out.writeString(key);
        out.writeString(value);
    }
    
    public static final Parcelable.Creator<KeyValueParcel> CREATOR = new KeyValueParcelCreator();

    protected KeyValueParcel(Parcel in)
    {
    	key = in.readString();
    	value = in.readString();
    }
};
