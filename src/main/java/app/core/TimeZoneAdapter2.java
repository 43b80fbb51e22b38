/*
 * Spinner adapter over time zones read from a gzip asset. Each data line is tab-separated: id,
 * country code, four bound numbers and names in several languages. zonesById keeps the entries in
 * file order. rebuildList shows every zone sorted by raw offset, then name. filterZones narrows
 * the list to zones containing a point plus a trailing "show all" entry, or shows only a "please
 * select" entry when there is no input. findZoneId and listZoneIdsAt answer point and country
 * lookups, ranked by DistanceComparator.
 */
package app.core;

import android.content.Context;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

public final class TimeZoneAdapter2 extends ArrayAdapter<TimeZoneAdapter2.TimeZoneEntry>
{
	/**
	 * Ordered by standard offset, then by name. equals is not overridden, so the equality checks
	 * in getItemId compare identity.
	 */
	public final class TimeZoneEntry implements Comparable
	{
		private TimeZoneAdapter2 adapter;
		public final String id;
		public final String countryCode;
		private final String name;
		/**
		 * Horizontal is longitude and vertical is latitude, since lookups call contains(lon, lat).
		 * RectF.contains needs left < right and top < bottom, so top holds the smaller latitude.
		 */
		RectF bounds;
		private final boolean isDst;
		private final int rawOffset;
		
		private String displayName;
		
		public TimeZoneEntry(String id, String countryCode, String name, RectF bounds)
		{
			this.adapter = TimeZoneAdapter2.this;
			this.id = id;
			this.countryCode = countryCode;
			this.name = name;
			this.bounds = bounds;
			
			TimeZone tz = TimeZone.getTimeZone(id);
			// DST is never recorded. The offset is the zone's standard offset, and an id unknown
			// to TimeZone falls back to GMT, giving 0.
			this.isDst = false;
			this.rawOffset = tz.getRawOffset();
		}
		
		@Override
		public final String toString()
		{
			// Built once on first use and cached.
			if (this.displayName == null)
				this.buildDisplayName();
			
			return this.displayName;
		}
		
        @Override
        public final int hashCode() 
        {
        	final int prime = 31;
        	int result = 1;
        	
        	result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
        	result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
        	result = prime * result + this.rawOffset;
        	
        	return result;
        }
		
        public final void buildDisplayName() 
        {
        	if (this.displayName != null)
        		return;
        	
        	// marker entries are compared by identity with the literals they were created with
        	if (this.id == "SHOW_ALL")
        	{
        		this.displayName = "-- " + this.name + " --";
        		return;
        	}
        	else if (this.id == "SHOW_SELECT")
        	{
        		this.displayName = this.name;
        		return;
        	}
        	
        	long hour, minutes;
        	// Example: a raw offset of -12600000 ms gives hour 3, minutes 30 and "(GMT-3:30)
        	// name"; 32400000 gives "(GMT+9:00) name", with the zero padding added below.
        	int rawOffset = Math.abs(this.rawOffset);
        	
        	hour = rawOffset / 3600000L;
        	minutes = (rawOffset / 60000) % 60;
        	
        	StringBuilder offset = new StringBuilder();
        	offset.append("GMT");
        	if (this.rawOffset < 0)
        		offset.append('-');
        	else
        		offset.append('+');
        	
        	offset.append(hour).append(':');
        	if (minutes < 10)
        		offset.append('0');
        	offset.append(minutes);
        	
        	offset.insert(0, "(");
        	offset.append(") ").append(this.name);
        	this.displayName = offset.toString();
        }
        
		@Override
		public final int compareTo(Object another) 
		{
			TimeZoneEntry other = (TimeZoneEntry)another;
			
			if (this.rawOffset == other.rawOffset)
				return this.name.compareTo(other.name);
			
			if (this.rawOffset < other.rawOffset)
				return -1;
			
			return 1;
		}
	}
    
    /**
     * Keyed by zone id; a repeated id in the file replaces the earlier entry's value but keeps its
     * original place in the order.
     */
    public LinkedHashMap<String, TimeZoneEntry> zonesById;
    private TimeZoneEntry showAllEntry, showSelectEntry;
    
	public TimeZoneAdapter2(Context context)
	{
		super(context, android.R.layout.simple_spinner_item);
		this.setDropDownViewResource(R.layout.simple_spinner_dropdown);
		
		// The two hint entries are not in zonesById; with unknown ids their offset is 0 and their
		// bounds are null.
		this.showAllEntry = new TimeZoneEntry("SHOW_ALL", "ZZ", context.getString(R.string.show_all_time_zones), null);
		this.showSelectEntry = new TimeZoneEntry("SHOW_SELECT", "ZZ", "Please Select...", null);
		this.loadZones(context);		
	}
	
	private final void loadZones(Context context) 
	{
		this.zonesById = new LinkedHashMap<String, TimeZoneEntry>();
		BufferedReader reader = null;
		// Column 6, the first name column, is used until a "#zone" header names a language column.
		int index = 6;
		
		try 
		{
			reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(context.getAssets().open("timezones/tz.dat.gz.bin")), "UTF-8"));
			
			String line;
			while ((line = reader.readLine()) != null) 
			{
				if (line.startsWith("#zone")) 
				{
					List<String> header = Arrays.asList(line.split("\t"));
					// Java reports Hebrew as "iw", so it is mapped to "he" to match the header.
					// Without a match the code falls back to "en", then to column 6.
					String lang = Locale.getDefault().getLanguage();
					if (lang.equals("iw"))
						lang = "he";
					index = header.indexOf(lang);
					if (index < 0)
						index = header.indexOf("en");
					if (index < 0)
						index = 6;
					
					continue;
				} 
				else if (line.startsWith("#")) 
					continue;
				
				String chunks[] = line.split("\t");
				// Bounds that fail to parse give a null rectangle, so the entry is kept but never
				// matches a point.
				RectF rect = parseBounds(chunks[2], chunks[3], chunks[4], chunks[5]);
				TimeZoneEntry tz = new TimeZoneEntry(chunks[0], chunks[1], chunks[index], rect);
				this.zonesById.put(chunks[0], tz);
			}
		} 
		catch (IOException e) 
		{
			// On a read failure, zones read before the failure stay in the map.
			Log.e("TimeZoneZmanimAdapter", "Failed to open tz.dat.gz");
		} 
		finally 
		{
			try 
			{
				if (reader != null)
					reader.close();
			} 
			catch (IOException e) {}
		}	
	}
	
	private static final RectF parseBounds(String sLeft, String sTop, String sRight, String sBottom)
	{
		RectF rect = null;
		
		try
		{
			float left, top, right, bottom;
			left = Float.parseFloat(sLeft);
			top = Float.parseFloat(sTop);
			right = Float.parseFloat(sRight);
			bottom = Float.parseFloat(sBottom);
			
			rect = new RectF(left, top, right, bottom);
		}
		catch (Exception e) {}
		
		return rect;
	}
	
	public final void rebuildList()
	{
		List<TimeZoneEntry> tzs = new ArrayList<>(this.zonesById.values());
		for (TimeZoneEntry tz : tzs)
			tz.buildDisplayName();
		Collections.sort(tzs);
		
		this.clear();
		this.addAll(tzs);
	}
	
	public final void filterZones(String zoneId, float lat, float lon)
	{
		// No zone id and a 0,0 point leave only the "please select" hint in the list.
		if (TextUtils.isEmpty(zoneId) && lat == 0 && lon == 0)
		{
			this.clear();
			this.add(this.showSelectEntry);
			return;
		}
		
		List<TimeZoneEntry> tzs = new ArrayList<>();
		
		for (TimeZoneEntry tz : this.zonesById.values())
		{
			// A zone is listed if it is the current id or contains the point; the "show all" hint
			// is added after sorting, so it always comes last.
			if (tz.id.equals(zoneId) || (tz.bounds != null && tz.bounds.contains(lon, lat)))
			{
				tz.buildDisplayName();
				tzs.add(tz);
			}
		}
		
		Collections.sort(tzs);
		
		this.clear();
		this.addAll(tzs);
		this.add(this.showAllEntry);
	}
	
	@Override
    public final long getItemId(int position)
    {
		// The hint entries get fixed negative ids; every other zone uses its hash, which can
		// collide between zones.
		TimeZoneEntry tz = this.getItem(position);
		if (tz.equals(this.showAllEntry))
			return -9876;
		
		if (tz.equals(this.showSelectEntry))
			return -9875;
		
        return tz.hashCode();
    }
	
	@Override
	public final View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		View view;
		
		view = super.getDropDownView(position, convertView, parent);
		try
		{
			TextView text = (TextView)view.findViewById(android.R.id.text1);
			if (text != null)
			{
				boolean isHint = false;
				// Hint rows are drawn in the hint text colour, and all other rows in the normal
				// colour.
				if (this.getItemId(position) == -9876 || this.getItemId(position) == -9875)
					isHint = true;
					
				text.setTextColor(ContextCompat.getColor(text.getContext(), isHint ? R.color.text_hint : R.color.text));
			}
		}
		catch (Exception e) {}
		
		return view;
	}

	/**
	 * Resolves a zone id in tiers: zones of the same country containing the point; then zones of
	 * that country or containing the point; then a whole-hour offset worked out from longitude.
	 */
	public final String findZoneId(String countryCode, float lon, float lat)
	{
		List<TimeZoneEntry> tzs = new ArrayList<>();
		
		// try to match a zone with the same country code in the relevant bounds
		for (TimeZoneEntry tz : this.zonesById.values())
		{
			if (tz.countryCode.equals(countryCode) && tz.bounds != null && tz.bounds.contains(lon, lat))
			{
				tz.buildDisplayName();
				tzs.add(tz);
			}
		}
		
		// select the closest zone in its country to the coordinates
		if (tzs.size() > 0)
		{
			Collections.sort(tzs, new DistanceComparator(this, lon, lat));
			return tzs.get(0).id;
		}
		
		// otherwise take any zone of the same country or any zone whose bounds contain the coordinates
		for (TimeZoneEntry tz : this.zonesById.values())
		{
			// tzs is still empty here, because the first tier returned as soon as it found a
			// match.
			if (tz.countryCode.equals(countryCode) || (tz.bounds != null && tz.bounds.contains(lon, lat)))
			{
				tz.buildDisplayName();
				tzs.add(tz);
			}
		}
		
		// select the closest zone to the coordinates
		if (tzs.size() > 0)
		{
			Collections.sort(tzs, new DistanceComparator(this, lon, lat));
			return tzs.get(0).id;
		}
		
		// fallback: approximate time zone by longitude
		int hourOffset = Math.max(-12, Math.min(12, Math.round(lon / 15.0f)));
		// Etc/GMT zone ids use the inverted sign (Etc/GMT-2 is two hours east of GMT)
		return String.format("Etc/GMT%+d", -hourOffset);
	}
	
	/**
	 * Returns the ids of all zones whose bounds contain the point, nearest centre first, or an
	 * empty list when none do.
	 */
	public final ArrayList listZoneIdsAt(float lon, float lat)
	{
		List<TimeZoneEntry> tzs = new ArrayList<>();
		for (TimeZoneEntry tz : this.zonesById.values())
		{
			if (tz.bounds != null && tz.bounds.contains(lon, lat))
				tzs.add(tz);
		}
		
		Collections.sort(tzs, new DistanceComparator(this, lon, lat));
		
		ArrayList ids = new ArrayList();
		for (TimeZoneEntry tz : tzs)
			ids.add(tz.id);
		return ids;
	}
}
