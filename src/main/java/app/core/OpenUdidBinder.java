/*
 * Answers every binder transaction, whatever its code or flags. It reads an int request id, echoes
 * it into the reply, then writes the "openudid" string from the service's private preferences
 * (null if unset). Callers must write the int first, then read an int followed by a string.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Parcel;

import com.nortetec.adclient.OpenUDID.OpenUDID_service;

public final class OpenUdidBinder extends Binder
{
	private OpenUDID_service service;
	public OpenUdidBinder(OpenUDID_service s) {super(); service = s;}

	@Override
	public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
	{
		SharedPreferences sharedPreferences = service.getSharedPreferences("com_nortetec_adclient_openudid_prefs", Context.MODE_PRIVATE);

		//Parse the request
		int requestId = data.readInt();

		//Prepare the reply 
		reply.writeInt(requestId);
		String openUDID = sharedPreferences.getString("openudid", null);
		reply.writeString(openUDID);
		return true;
	}
} //End of OpenUdidBinder
