/*
 * Lets the user pick a point on a Google map and returns it as LATITUDE and LONGITUDE float extras
 * with result code 98. onCreate puts a country search field in the action bar, asks for a one-shot
 * location fix and loads the map asynchronously. onMapReady centres on the intent's coordinates,
 * the last known location or Greenwich, then goes through onMapClick. onMapClick keeps a single
 * marker and enables Save. The location manager and listener are rebuilt in onResume and dropped
 * in onPause, and getLastKnownLatLng depends on the provider chosen by requestLocation.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

@SuppressLint("MissingPermission")
public class MapsActivity extends PermissionBaseActivity implements OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMyLocationButtonClickListener 
{
	/**
	 * Null while paused; requestLocation treats a non-null manager as already set up.
	 */
	private LocationUpdateListener locationListener = null;
	private LocationManager locationManager = null;
	private String provider = "";
	
	private MenuItem saveMenuItem = null;
	private MenuItem searchMenuItem = null;
	private AutoCompleteTextView searchField = null;
	private SupportMapFragment mapFragment;
	
	/**
	 * Package-visible so SuggestionClickListener2 can move the camera; null until onMapReady runs.
	 */
	GoogleMap map;
	private Marker marker;
	private LatLng selectedPoint;
	/**
	 * The menu may be created before or after the first point is chosen, so both
	 * onCreateOptionsMenu and onMapClick apply this flag to Save.
	 */
	private boolean hasSelection = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		((HebDateApplication)getApplication()).logEvent("SCREEN", "CREATE", "Maps Activity");

		setContentView(R.layout.maps);

		final ActionBar bar = getSupportActionBar();
		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(true);
		bar.setDisplayShowCustomEnabled(true);
		setTitle(R.string.title_activity_maps);
			
		Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_24dp);
		drawable = DrawableCompat.wrap(drawable);
		DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.bar_foreground));
		bar.setHomeAsUpIndicator(drawable);
			
		LayoutInflater inflator = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.item_maps, null);
			
		searchField = (AutoCompleteTextView)v.findViewById(R.id.locationEntry);
		searchField.setAdapter(new CountryAdapter(this));
		// Country suggestions appear after a single typed character.
		searchField.setThreshold(1);
		searchField.setOnItemClickListener(new SuggestionClickListener2(this));
			
		bar.setCustomView(v);
		
		// Runs before the map loads so that onMapReady's getLastKnownLatLng already has a manager
		// and provider.
		requestLocation();
		
		mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);    
	}

	@Override
	public void onMapReady(GoogleMap googleMap) 
	{		
		// Camera zoom level used for a known position.
		int scale = 10;
		this.map = googleMap;		
		this.map.setMyLocationEnabled(true);
		this.map.setOnMyLocationButtonClickListener(this);		
		this.map.setInfoWindowAdapter(new MarkerInfoWindowAdapter(this));
		
		float lat = getIntent().getFloatExtra("LATITUDE", 0.0f);
		float lon = getIntent().getFloatExtra("LONGITUDE", 0.0f);
		
		// Zero for both extras means no coordinates were passed, so the exact point 0,0 can't be
		// preselected.
		if (Math.signum(lat) == 0.0f && Math.signum(lon) == 0.0f)
		{
			selectedPoint = getLastKnownLatLng();
			if (selectedPoint != null)
			{
				lat = (float)selectedPoint.latitude;
				lon = (float)selectedPoint.longitude;
			}
			else
			{
				lat = 51.476807f; // Greenwich
				lon = 0.000601f;
				// A zoom of 2 shows most of the world when there is no position to show.
				scale = 2;
			}				
		}
		
		selectedPoint = new LatLng(lat, lon);
		this.map.setOnMapClickListener(this);
		this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(selectedPoint, scale));
		// Reuses the tap handler so the starting point gets its marker and enables Save just as a
		// tap would.
		onMapClick(selectedPoint);
	}

	@Override
	public void onMapClick(LatLng point) 
	{
		this.selectedPoint = point;
		this.marker = null;
		// Clearing the map drops the previous marker, so at most one marker is shown.
		this.map.clear();
		
		this.marker = this.map.addMarker(new MarkerOptions().position(selectedPoint));
		
		float nLat = (float)point.latitude;
		float nLon = (float)point.longitude;
		
		Marker m = this.marker;
		int dirL, dirR;
		dirL = R.string.loc_info_n;
		dirR = R.string.loc_info_e;
		
		if (nLat < 0)
		{
			dirL = R.string.loc_info_s;
			nLat = -nLat;
		}
		
		if (nLon < 0)
		{
			dirR = R.string.loc_info_w;
			nLon = -nLon;
		}
		
		// Locale.US keeps a dot decimal separator; latitude -33.8688 and longitude 151.2093 print
		// as 33.869 and 151.209 with the south and east direction strings.
		String title = String.format(Locale.US, "(%.3f%s, %.3f%s)", nLat, getString(dirL), nLon, getString(dirR));
		
	    m.setTitle(title);
		// A null snippet makes MarkerInfoWindowAdapter show a progress bar instead of text.
		m.setSnippet(null);
		MapsActivity.this.marker.showInfoWindow();
		
		if (!this.hasSelection)
		{
			this.hasSelection = true;
			if (this.saveMenuItem != null)
				this.saveMenuItem.setEnabled(this.hasSelection);
		}
	}

	@Override
	protected void onResume() 
	{
		HebDateApplication app = ((HebDateApplication)getApplication());
		Class cls = getClass();
		if (app.analytics != null)
			app.analytics.setCurrentScreen(this, "Maps Activity", cls.getSimpleName());

		requestLocation();
		super.onResume();
	}

	@Override
	protected void onPause() 
	{
		try
		{
			// Any failure here, including a null manager, is ignored. Nulling both fields lets
			// requestLocation set up again on resume.
			this.locationManager.removeUpdates(this.locationListener);
		}
		catch (Exception e) {}

		this.locationManager = null;
		this.locationListener = null;
		
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.maps, menu);
		CalendarUtils.applyMenuTint(this, menu, R.color.bar_foreground); 
		this.saveMenuItem = menu.findItem(R.id.action_save);
		// Covers a menu built after a point was already chosen.
		this.saveMenuItem.setEnabled(this.hasSelection);
		this.searchMenuItem = menu.findItem(R.id.action_search);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
			case R.id.action_cancel:
			this.onBackPressed();
			return true;
			
			case R.id.action_save:
			Intent response = new Intent();
			response.putExtra("LATITUDE", (float)this.selectedPoint.latitude);
			response.putExtra("LONGITUDE", (float)this.selectedPoint.longitude);
			// The caller reads result code 98 together with the two float extras.
			this.setResult(98, response);
			this.finish();
			return true;
			
			case R.id.action_search:
			this.setSearchMode(true);
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onMyLocationButtonClick() 
	{
		// Returning true consumes the button press, so the map's own camera move does not run; the
		// last known position is marked as the selection instead, and nothing changes if there is
		// none.
		LatLng location = getLastKnownLatLng();
		if (location != null)
		{
			this.selectedPoint = location;
			if (this.map != null)
				this.map.animateCamera(CameraUpdateFactory.newLatLng(this.selectedPoint));
			this.onMapClick(this.selectedPoint);
		}
		
		return true;
	}
    
	/**
	 * Switches between the country search field and the title: true opens the suggestion list and
	 * keyboard, false clears the text and hides the keyboard. SuggestionClickListener2 calls it
	 * with false after a pick.
	 */
	final void setSearchMode(boolean active)
	{
		InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		if (active)
		{
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			searchMenuItem.setVisible(false);				
			searchField.showDropDown();
			searchField.requestFocus();
		
			if (im != null)
				im.showSoftInput(searchField, 0);
		}
		else
		{
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			searchMenuItem.setVisible(true);				
			searchField.setText("");
		
			if (im != null)
				im.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
		}
	}
	
	private LatLng getLastKnownLatLng()
	{
		LatLng latLng = null;
		
		try
		{
			// A null manager or a failed call ends in the catch and yields null.
			Location lastLocation = locationManager.getLastKnownLocation(provider);
			if (lastLocation != null)
			{	
				latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
			}
		}
		catch (Exception e) {}
	
		return latLng;
	}

	private boolean requestLocation()
	{
		// A manager that is already set up means this call has nothing to do.
		if (this.locationManager != null)
			return true;
		
		try
		{		
			this.locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			if (this.locationManager == null) throw new Exception();
			
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
			// With enabled-only set, this tries an enabled fine-accuracy provider first, then any
			// enabled provider; the network provider is the last resort whether or not it is
			// enabled.
			this.provider = locationManager.getBestProvider(criteria, true);
			if (this.provider == null) 
			{
				criteria.setAccuracy(Criteria.NO_REQUIREMENT);
				criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
				this.provider = locationManager.getBestProvider(criteria, true);				
			}
				
			if (this.provider == null)
				this.provider = LocationManager.NETWORK_PROVIDER;

			this.locationListener = new LocationUpdateListener();
			// A null looper delivers on the calling thread's looper. The listener ignores every
			// callback, and positions are read only through getLastKnownLocation.
			this.locationManager.requestSingleUpdate(this.provider, this.locationListener, null);
		}
		catch (Exception e)
		{
			return false;
		}
		
		return true;
	}

	final class LocationUpdateListener implements LocationListener
	{
		private MapsActivity activity;
		
    	LocationUpdateListener() 
    	{
	    	super();
	    	this.activity = MapsActivity.this;
    	}
    	
		@Override
		public final void onLocationChanged(Location location) {}

		@Override
		public final void onStatusChanged(String key, int status, Bundle extras) {}

		@Override
		public final void onProviderEnabled(String key) {}

		@Override
		public final void onProviderDisabled(String key) {}
    }
}
