/*
 * Holds one location's settings as public mutable fields and serializes them with toJson, one JSON
 * key per field.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

//------------------------------------------------------------------------------
// Location item
//------------------------------------------------------------------------------
public final class Location2 {
	
	public int locationId;
	public String locationName;
	public byte locationType;
	public float latitude;
	public float longitude;
	public float elevationMeters;
	public float elevationHorizonEast;
	public float elevationHorizonWest;
	public String timeZone;
	
	public boolean candleLightingElevation;
	public byte candleLightingTime;
	
	public byte dstType;
	public byte dstStartWhich;
	public byte dstStartDay;
	public byte dstStartMonth;
	public byte dstEndWhich;
	public byte dstEndDay;
	public byte dstEndMonth;
	
	/**
	 * Writes every field under a fixed key; a null locationName or timeZone leaves that key out,
	 * because JSONObject.put with a null value removes the mapping instead of storing null.
	 */
	public final JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("ID", locationId);
			json.put("LocationName", locationName);
			json.put("LocationType", locationType);
			// Float fields widen to double here, so a value such as 31.7f is written as
			// 31.700000762939453.
			json.put("Latitude", latitude);
			json.put("Longitude", longitude);
			json.put("ElevationMeters", elevationMeters);
			json.put("ElevationHorizonEast", elevationHorizonEast);
			json.put("ElevationHorizonWest", elevationHorizonWest);
			json.put("TimeZone", timeZone);
			json.put("CandleLightingElevation", candleLightingElevation);
			json.put("CandleLightingTime", candleLightingTime);
			json.put("DST_Type", dstType);
			json.put("DST_startWhich", dstStartWhich);
			json.put("DST_startDay", dstStartDay);
			json.put("DST_startMonth", dstStartMonth);
			json.put("DST_endWhich", dstEndWhich);
			json.put("DST_endDay", dstEndDay);
			json.put("DST_endMonth", dstEndMonth);
		}
		catch (JSONException ignore) {
			//ignore
		}
		// JSONObject.put throws for NaN or infinite doubles; the exception stops filling at that
		// key, and the object is returned holding only the keys put before it.
		return json;
	}
}
