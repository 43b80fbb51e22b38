/*
 * A map screen for picking a point. onCreate starts location updates and centers a marker overlay
 * on the point from the LATITUDE and LONGITUDE extras, or on the device's last known position when
 * both are 0. It then starts a ReverseGeocodeTask for that point. Select returns result code 98
 * with the point in float degrees, plus a joined name and time zone when selectedPlace is set.
 * Current recenters on the last known position. Updates are registered in initLocationManager,
 * removed in onPause and registered again in onResume.
 */
package com.nortetec.hebdate;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

public class MapsActivity
	extends MapActivity
	implements View.OnClickListener
{

	//===================================
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.maps_activity );
		initLocationManager();
		mapView = ( MapView )findViewById( R.id.map_view );
		mapView.setBuiltInZoomControls( true );
		mapView.displayZoomControls( true );
		mapController = mapView.getController();
		// Read as integer millionths of a degree; an absent int extra gives -1.
		int lat = getIntent().getIntExtra( "LATITUDE", -1 );
		int lng = getIntent().getIntExtra( "LONGITUDE", -1 );
		selectedPoint = null;
		// Only the 0,0 pair asks for the device's position, and if none is known the point stays
		// at 0,0.
		if ( lat == 0 & lng == 0 ) {
			selectedPoint = getLastKnownPoint();
		}
		if ( selectedPoint == null ) {
			selectedPoint = new GeoPoint( lat, lng );
		}
		mapController.animateTo( selectedPoint );
		// Zoom 1 is used while the point is still 0,0, and zoom 17 otherwise.
		mapController.setZoom( ( ( selectedPoint.getLatitudeE6() == 0 && selectedPoint.getLongitudeE6() == 0 ) ? 1 : 17 ) );
		MarkerOverlay markerOverlay = new MarkerOverlay( this );
		List<Overlay> overlays = mapView.getOverlays();
		overlays.clear();
		overlays.add( markerOverlay );
		mapView.invalidate();
		new ReverseGeocodeTask( this ).execute( selectedPoint );
	}//onCreate
	
	//===================================
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}//isRouteDisplayed

	//===================================
	@Override
	public void onClick( View view ) {
		if ( view.getId() == R.id.buttonSelect ) {
			Intent result = new Intent();
			// Millionths become float degrees, so 40750000 becomes 40.75.
			result.putExtra( "LATITUDE", ( float )( selectedPoint.getLatitudeE6() / 1E6 ) );
			result.putExtra( "LONGITUDE", ( float )( selectedPoint.getLongitudeE6() / 1E6 ) );
			if ( selectedPlace != null ) {
				// Joins the city with ", state" and ", country" when each is non-null.
				result.putExtra( "NAME", selectedPlace.city +
						( selectedPlace.state != null ? ( ", " + selectedPlace.state ) : "" ) +
						( selectedPlace.country != null ? ( ", " + selectedPlace.country ) : "" ) );
				result.putExtra( "TIMEZONE", selectedPlace.timeZone );
			}
			setResult( 98, result );
			finish();
		} else if ( view.getId() == R.id.buttonCancel ) {
			finish();
		} else if ( view.getId() == R.id.buttonCurrent ) {
			GeoPoint point = getLastKnownPoint();
			if ( point != null ) {
				selectedPoint = point;
				mapController.animateTo( selectedPoint );
				mapController.setZoom( 17 );
				new ReverseGeocodeTask( this ).execute( selectedPoint );
			}
		}
	}//onClick

	//===================================
	private GeoPoint getLastKnownPoint() {
		GeoPoint retPointError = null;
		try {
			// Any exception, such as a missing permission or no provider, is swallowed and yields
			// null, which callers treat as no known position.
			Location loc = locationManager.getLastKnownLocation( provider );
			if ( loc != null ) {
				// Degrees are rounded to millionths, so 40.7500004 becomes 40750000.
				int lat = ( int )( Math.round( loc.getLatitude() * 1E6 ) );
				int lng =( int )( Math.round( loc.getLongitude() * 1E6 ) );		
				retPointError = new GeoPoint( lat, lng ); 
			}
		}
		catch( Exception err ) {}
		return retPointError;
	}//getLastKnownPoint
	
	//===================================
	private boolean initLocationManager() {
		boolean manager = false;
		// Returns early when a manager is already held, so repeated calls do not register the
		// listener twice.
		if ( locationManager != null ) {
			manager = true;
		} else {
			try {
				locationManager = ( LocationManager )getSystemService( Context.LOCATION_SERVICE );
				if ( locationManager == null ) {
					manager = false;
				} else {
					Criteria criteria = new Criteria();
					criteria.setAccuracy( Criteria.ACCURACY_FINE );
					criteria.setPowerRequirement( Criteria.NO_REQUIREMENT );
					// Picks the best enabled provider with fine accuracy, then any enabled
					// provider, and finally names the network provider.
					provider = locationManager.getBestProvider( criteria , true );
					if ( provider == null ) {
						criteria.setAccuracy( Criteria.NO_REQUIREMENT );
						criteria.setPowerRequirement( Criteria.NO_REQUIREMENT );
						provider = locationManager.getBestProvider( criteria, true );
					}					
					if ( provider == null ) {
						provider = LocationManager.NETWORK_PROVIDER;
					}
					locationListener = new LocationUpdateListener( this );					
					// The listener gets updates spaced at least 1000 ms and 20 meters apart.
					locationManager.requestLocationUpdates( provider, 1000, 20, locationListener );
					manager = true;
				}
			}
			catch( Exception err ) {
				manager = false;
			}
		}
		return ( manager );
	}//initLocationManager

	//===================================
	@Override
	protected void onPause() {
		try {
			// Clearing both fields lets onResume's initLocationManager register again instead of
			// returning early.
			locationManager.removeUpdates( locationListener );
		}
		catch( Exception err ) {}
		locationManager = null;
		locationListener = null;
		super.onPause();
	}//onPause
	
	//===================================
	@Override
	protected void onResume() {
		initLocationManager();
		super.onResume();
	}//onResume

	//===================================
	MapView				mapView;
	MapController		mapController;
	/**
	 * selectedPoint is the point Select returns, and selectedPlace, when non-null, supplies the
	 * name and time zone.
	 */
	GeoPoint					selectedPoint;
	Place						selectedPlace;
	LocationUpdateListener locationListener = null;
	LocationManager		locationManager = null;
	/**
	 * Stays empty until initLocationManager picks a provider.
	 */
	String				provider = "";
}//MapsActivity
