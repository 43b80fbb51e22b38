/*
 * Lets the user create or edit a saved location. onCreate loads the row named by the LOCATION_ID
 * extra, or builds a default one, and fills the name, coordinate, candle-lighting, time-zone and
 * daylight-saving widgets from it. Coordinates appear as unsigned magnitudes, and the north/south
 * and east/west radio groups carry the sign. The Done menu item and the Save button both run
 * saveLocation, which checks the fields in a fixed order and then updates or inserts the row. The
 * Map button opens a map screen with request code 2, and onActivityResult copies back a point,
 * name and time zone from result code 98.
 */
package com.nortetec.hebdate;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import app.core.HebDateApplication;
import app.core.Location2;
import app.core.LocationWriter;
import app.core.MapsActivity;
import app.core.PermissionBaseActivity;
import app.core.TimeZoneAdapter2;
import app.core.WidgetProvider;

import java.text.DateFormatSymbols;

/**
 * The activity is its own click listener for the Save, Cancel and Map buttons, and its own
 * selection listener for the daylight-saving type spinner.
 */
public class LocationDetailActivity
	extends PermissionBaseActivity
	implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
	//===================================
	private void showError( String message ) {
		// Shows the message in a cancelable alert whose single Ok button only dismisses it;
		// saveLocation calls it for the first field that fails its check.
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setTitle( "Error" );
		builder.setIcon( android.R.drawable.ic_dialog_alert );
		builder.setMessage( message );
		builder.setCancelable( true );
		builder.setNegativeButton( "Ok", null );
		builder.show();
	}//showError

	//===================================
	private static float parseFloatField( EditText field, float fallback ) {
		// Returns the fallback for empty or non-numeric text, so each caller picks a fallback that
		// its own range check rejects (saveLocation uses -1) or clamps (the map button uses 0).
		try {
			return Float.parseFloat( field.getText().toString() );
		} catch( NumberFormatException e ) {
			return fallback;
		}
	}//parseFloatField

	//===================================
	private static int parseIntField( EditText field, int fallback ) {
		// Same contract for integers: an empty field or text such as "7.5" yields the fallback.
		try {
			return Integer.parseInt( field.getText().toString() );
		} catch( NumberFormatException e ) {
			return fallback;
		}
	}//parseIntField
	
	//===================================
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.location_detail_activity );
		// With home-as-up enabled, the action bar's arrow arrives in onOptionsItemSelected as
		// android.R.id.home, which is handled like Cancel.
		ActionBar actionBar = getSupportActionBar();		
		actionBar.setDisplayShowCustomEnabled( false );
		actionBar.setDisplayShowTitleEnabled( true );
		actionBar.setDisplayHomeAsUpEnabled( true );
		actionBar.setDisplayShowHomeEnabled( true );

		setTitle( "Location Details" );
		Location2 location = null;
		Intent intent = getIntent();
		// A missing or non-positive id means a new location, and so does an id that
		// LocationWriter.loadLocation returns null for.
		int locationID = intent.getIntExtra( "LOCATION_ID", 0 );
		if ( locationID > 0 ) {
			location = LocationWriter.loadLocation( locationID );
		}
		// A new location starts with candle lighting 18 and the New York zone; its locationId is
		// left as Location2 sets it, and saveLocation inserts a row rather than updating one when
		// that id is not positive.
		if ( location == null ) {
			location = new Location2();
			location.candleLightingTime = 18;
			location.timeZone = "America/New_York";
		}
				
		// Kept in a field because saveLocation writes the edited values back into this same
		// object.
		this.location = location;
		this.locationName = ( EditText )findViewById( R.id.editTextLocationName );
		latitudeField = ( EditText )findViewById( R.id.editTextLatiitude );
		northSouthGroup = ( RadioGroup )findViewById( R.id.radioLatitude );
		longitudeField = ( EditText )findViewById( R.id.editTextLongitude );		
		eastWestGroup = ( RadioGroup )findViewById( R.id.radioLongitude );
		candleLightingField = ( EditText )findViewById( R.id.editTextCandleLighting ) ;
		timeZoneSpinner = ( Spinner )findViewById( R.id.spinnerTimeZone );		
		dstSpinner = ( Spinner )findViewById( R.id.spinnerDST );
		daylightInfoLayout = ( LinearLayout )findViewById( R.id.layoutDaylightInfo );
		dstStartWhichSpinner =( Spinner )findViewById( R.id.spinnerDSTStartWhich );
		dstStartDaySpinner = ( Spinner )findViewById( R.id.spinnerDSTStartDay );
		dstStartMonthSpinner = ( Spinner )findViewById( R.id.spinnerDSTStartMonth );
		dstEndWhichSpinner =( Spinner )findViewById( R.id.spinnerDSTEndWhich );
		dstEndDaySpinner = ( Spinner )findViewById( R.id.spinnerDSTEndsDay );
		dstEndMonthSpinner = ( Spinner )findViewById( R.id.spinnerDSTEndsMonth );

		// INVISIBLE keeps the button's space in the layout, and onClick checks the same condition
		// again before opening the map.
		if ( HebDateApplication.isBlackberry() ) {
			//maps
			View v = findViewById( R.id.buttonMap );
			v.setVisibility( View.INVISIBLE );
		}
		
		// The listener is set before the selection at the end of onCreate, so selecting the stored
		// dstType reaches onItemSelected and sets the visibility of the detail rows.
		dstSpinner.setOnItemSelectedListener( this );
	
		// The adapter must be attached before selectTimeZone, because selectTimeZone looks the
		// zone up through the spinner's adapter.
		TimeZoneAdapter2 adapter = new TimeZoneAdapter2( this );
		adapter.rebuildList();
		adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		timeZoneSpinner.setAdapter( adapter );
		selectTimeZone( location.timeZone );
		
		String[] days;
		DateFormatSymbols dfs = new DateFormatSymbols();
		// getWeekdays is indexed by Calendar day constants with element 0 unused, so shifting by
		// one makes days[0] Sunday and days[6] Saturday; the stored dstStartDay and dstEndDay are
		// these 0-based positions.
		String[] temp = dfs.getWeekdays();
		days = new String[7];
		for( int i = 0; i < 7; i++ ) {
			days[i] = temp[i + 1];
		}
		// getMonths returns 13 entries, so only the first 12 are copied, with January at position
		// 0.
		temp = dfs.getMonths();
		String[] months = new String[12];
		for( int i = 0; i < 12; i++ ) {
			months[i] = temp[i + 0];
		}

		ArrayAdapter<CharSequence> spinnerAdapter;
		// The position chosen in dst_types is what saveLocation stores as dstType; onItemSelected
		// treats position 1 as the one that needs start and end rules.
		spinnerAdapter = ArrayAdapter.createFromResource( this, R.array.dst_types, android.R.layout.simple_spinner_item );
		spinnerAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		dstSpinner.setAdapter( spinnerAdapter );
		
		spinnerAdapter = ArrayAdapter.createFromResource( this, R.array.dst_week_numbers, android.R.layout.simple_spinner_item );
		spinnerAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		dstStartWhichSpinner.setAdapter( spinnerAdapter );
		
		spinnerAdapter = ArrayAdapter.createFromResource( this, R.array.dst_week_numbers, android.R.layout.simple_spinner_item );
		spinnerAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		dstEndWhichSpinner.setAdapter( spinnerAdapter );
		
		ArrayAdapter<String> items = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, days );
		items.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		dstStartDaySpinner.setAdapter( items );
		
		items = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, days );
		items.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		dstEndDaySpinner.setAdapter( items );
		
		items = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, months );
		items.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		dstStartMonthSpinner.setAdapter( items );
		
		items = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, months );
		items.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		dstEndMonthSpinner.setAdapter( items );
		
		// The widgets are filled only after every adapter is attached, since setSelection picks
		// among the adapter's items.
		this.locationName.setText( location.locationName );
		// A latitude of -33.9 shows as 33.9 with South checked; a value of 0 counts as North, and
		// a longitude of 0 counts as East.
		latitudeField.setText( Float.toString( Math.abs( location.latitude ) ) );
		northSouthGroup.check( location.latitude < 0 ? R.id.radioButtonSouth : R.id.radioButtonNorth );
		longitudeField.setText( Float.toString( Math.abs( location.longitude ) ) );
		eastWestGroup.check( location.longitude < 0 ? R.id.radioButtonWest : R.id.radioButtonEast );
		candleLightingField.setText( Byte.toString( location.candleLightingTime ) );
		// Stored byte values serve directly as spinner positions, the inverse of the
		// getSelectedItemPosition casts in saveLocation.
		dstSpinner.setSelection( location.dstType );
		dstStartWhichSpinner.setSelection( location.dstStartWhich );
		dstStartDaySpinner.setSelection( location.dstStartDay );
		dstStartMonthSpinner.setSelection( location.dstStartMonth );
		dstEndWhichSpinner.setSelection( location.dstEndWhich );
		dstEndDaySpinner.setSelection( location.dstEndDay );
		dstEndMonthSpinner.setSelection( location.dstEndMonth );
	}//onCreate

	//===================================
	@Override
	public final boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.actionbar_menu_edit_bar, menu );
		return super.onCreateOptionsMenu( menu );
	}//onCreateOptionsMenu

	//===================================
	@Override
	public final boolean onOptionsItemSelected( MenuItem item) {
		// Done behaves like the Save button. Cancel and the Up arrow go through onBackPressed
		// without setting a result here, so nothing is written.
		switch (item.getItemId()) {
		case R.id.action_done:
			if ( saveLocation() ) {
				// Result 1 tells the caller the location was saved, and the widgets are refreshed
				// before finishing.
				setResult( 1 ); 
				WidgetProvider.updateAll( getApplicationContext(), false );
				finish();
			}
			return true;

		case R.id.action_cancel:
		case android.R.id.home:
			onBackPressed();
			return true;
			
		default:
			return super.onOptionsItemSelected( item );
		}
	}
	
	//===================================
	private void selectTimeZone( String defaultID ) {
		// Tries the requested id first, then the device's current zone, then the first entry. An
		// id missing from zonesById leads to a lookup that getPosition does not find, which gives
		// -1 and moves on to the next choice.
		TimeZoneAdapter2 adapter = ( TimeZoneAdapter2 )timeZoneSpinner.getAdapter();
		int index = adapter.getPosition( adapter.zonesById.get( defaultID ) );
		if ( index < 0 ) {
			index = adapter.getPosition( adapter.zonesById.get( Time.getCurrentTimezone() ) );
		}
		if ( index < 0 ) {
			index = 0;
		}
				
		timeZoneSpinner.setSelection( index );
	}//selectTimeZone
		
	//===================================
	@Override
	public void onClick(View v) {
		// The Save and Cancel buttons repeat the Done and Cancel menu items; Cancel here finishes
		// directly without setting a result.
		if ( v.getId() == R.id.buttonSave ) {
			if ( saveLocation() ) {
				setResult( 1 ); 
				WidgetProvider.updateAll( getApplicationContext(), false );
				finish();
			}
		} else if ( v.getId() == R.id.buttonCancel ) {
			finish();
		} else if ( v.getId() == R.id.buttonMap ) {
			// The map opens only when the device is not a BlackBerry and the
			// com.google.android.apps.maps package is installed; otherwise the unsupported toast
			// is shown.
			if ( !HebDateApplication.isBlackberry() && isMapsInstalled() ) {
				// Degrees become integer millionths and are clamped before the sign is applied:
				// "40.75" gives 40750000, "95" clamps to 90000000, and unreadable or negative text
				// gives 0.
				int		lat	 = Math.max( Math.min( ( int )( parseFloatField( latitudeField, 0f )  * 1E6 ), 90000000 ), 0 );
				if ( northSouthGroup.getCheckedRadioButtonId() == R.id.radioButtonSouth ) {
					lat *= -1;
				}
				
				// The same clamp applies with a 180000000 ceiling, so "200" gives 180000000 before
				// West negates it.
				int lng = Math.max( Math.min( ( int )( parseFloatField( longitudeField, 0f ) * 1E6 ), 180000000 ), 0 );
				if ( eastWestGroup.getCheckedRadioButtonId() == R.id.radioButtonWest ) {
					lng *= -1;
				}

				// If starting the activity throws, for example when it cannot be found, the same
				// unsupported toast is shown.
				try {
					Intent intent = new Intent( getApplicationContext(), MapsActivity.class );
					// The map screen reads float degrees.
					intent.putExtra( "LATITUDE", lat / 1E6f );
					intent.putExtra( "LONGITUDE", lng / 1E6f );
					// Request code 2 is the value onActivityResult matches.
					startActivityForResult( intent, 2 );
				} catch( Exception err ) {
				    Toast.makeText( this, R.string.location_detail_map_not_supported, Toast.LENGTH_LONG ).show();
				}
			} else {
				Toast.makeText( this, R.string.location_detail_map_not_supported, Toast.LENGTH_LONG).show();
			}
		}
	}//onClick

	//===================================
	private boolean isMapsInstalled() {
		// Returns true unless the package manager reports the maps package as not found.
		boolean mapInstalled = true;
		PackageManager pm = getPackageManager();
		try {
			pm.getApplicationInfo( "com.google.android.apps.maps", 0  );
		} catch(PackageManager.NameNotFoundException e) {
			mapInstalled = false;
		}
		return mapInstalled;
	}//isMapsInstalled
	
	//===================================
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Only request 2 with result code 98 and non-null data is handled; any other result leaves
		// the fields unchanged.
		if ( requestCode == 2 && resultCode == 98 && data != null ) {
			float lat = data.getFloatExtra( "LATITUDE", 0 );
			float lng = data.getFloatExtra( "LONGITUDE", 0 );
			String city = data.getStringExtra( "NAME" );
			String timeZone = data.getStringExtra( "TIMEZONE" );
			// A name the user already typed is kept, and the place name fills the field only when
			// it is empty.
			if ( locationName.getText().toString().length() == 0 ) {
				locationName.setText( city );
			}
			
			latitudeField.setText( Float.toString( Math.abs( lat ) ) );
			northSouthGroup.check( lat < 0 ? R.id.radioButtonSouth : R.id.radioButtonNorth );
			
			longitudeField.setText( Float.toString( Math.abs( lng ) ) );
			eastWestGroup.check( lng < 0 ? R.id.radioButtonWest : R.id.radioButtonEast );
			
			// A time zone is applied only when it is non-null and longer than three characters; an
			// id the adapter lacks falls back as described in selectTimeZone.
			if ( timeZone != null && timeZone.length() > 3 ){
				selectTimeZone( timeZone );
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}//onActivityResult

	//===================================
	private boolean saveLocation() {
		// Checks the name, latitude, longitude and candle lighting in that order. It stops at the
		// first failure with an error dialog, focuses that field and returns false. Fields
		// assigned before the failure stay changed on the shared location object. Spinner values
		// are copied and the row is written only when every check passes.
		Location2 location = this.location;
		location.locationName = locationName.getText().toString();
		if ( location.locationName.length() <= 0 ) {
			showError( "Please enter a valid location name." );
			locationName.requestFocus();
		} else {
			// The -1 fallback makes empty or unreadable text fail the 0 to 90 check. The sign
			// comes only from the radio group, so a typed "-45" is rejected.
			location.latitude = parseFloatField( latitudeField, -1f );
			if ( location.latitude < 0 || location.latitude > 90.0 ) {
				showError( "Latitude must be a value between 0 & 90." ); 
				latitudeField.requestFocus();
			} else {
				if ( northSouthGroup.getCheckedRadioButtonId() == R.id.radioButtonSouth ) {
					location.latitude *= -1;
				}
				
				location.longitude = parseFloatField( longitudeField, -1f );
				if ( location.longitude < 0 || location.longitude > 180.0 ) {
					showError( "Longitude must be a value between 0 & 180." );
					longitudeField.requestFocus();
				} else {
					if ( eastWestGroup.getCheckedRadioButtonId() == R.id.radioButtonWest ) {
						location.longitude *= -1 ;
					}
					
					// Unreadable or out-of-range entries become values the check below rejects,
					// so only 1..99 pass.
					location.candleLightingTime = ( byte )Math.max( -1, Math.min( parseIntField( candleLightingField, 0 ), 100 ) );
					// Worked cases: "150" clamps to 100 and fails, "abc" becomes 0 and fails, "-5"
					// becomes -1 and fails, and "18" passes.
					if ( location.candleLightingTime <= 0 || location.candleLightingTime > 99 ) {
						showError( "Candle Lighting must be a value between 1 & 99." );
						candleLightingField.requestFocus();
					} else {
						int rc;
						// The selected spinner item is a TimeZoneEntry, and its id is the zone
						// string that gets stored.
						TimeZoneAdapter2.TimeZoneEntry tzi = ( TimeZoneAdapter2.TimeZoneEntry )timeZoneSpinner.getSelectedItem();
						location.timeZone = tzi.id;
						// Each spinner position is stored as a byte; the day and month lists hold
						// 7 and 12 entries.
						location.dstType = ( byte )dstSpinner.getSelectedItemPosition();
						location.dstStartWhich = ( byte )dstStartWhichSpinner.getSelectedItemPosition();
						location.dstStartDay = ( byte )dstStartDaySpinner.getSelectedItemPosition();
						location.dstStartMonth = ( byte )dstStartMonthSpinner.getSelectedItemPosition();
						location.dstEndWhich = ( byte )dstEndWhichSpinner.getSelectedItemPosition();
						location.dstEndDay = ( byte )dstEndDaySpinner.getSelectedItemPosition();
						location.dstEndMonth = ( byte )dstEndMonthSpinner.getSelectedItemPosition();
						// The database is opened for this save and closed before returning a
						// result.
						SQLiteDatabase db = HebDateApplication.getDataCache().getWritableDatabase();
						ContentValues values = null;
						rc = 0;
						// An existing id is updated by matching _id, which is concatenated into
						// the where clause as a number.
						if ( location.locationId > 0 ) {
							values = new ContentValues();
							values.put( "locations_name", location.locationName );
							values.put( "locations_latitude", location.latitude );
							values.put( "locations_longitude", location.longitude );
							values.put( "locations_time_zone", location.timeZone );
							values.put( "locations_candle_lighting", location.candleLightingTime );
							values.put( "locations_dst_type", location.dstType );
							values.put( "locations_start_which", location.dstStartWhich );
							values.put( "locations_start_day", location.dstStartDay );
							values.put( "locations_start_month", location.dstStartMonth );
							values.put( "locations_end_which", location.dstEndWhich );
							values.put( "locations_end_day", location.dstEndDay );
							values.put( "locations_end_month", location.dstEndMonth );
							rc = db.update( "table_locations", values, "_id=" + location.locationId, null );
						}
						
						// no existing row was updated, so insert a new one
						if ( rc <= 0 ) {
							// This screen does not edit the type, the elevations or the
							// candle-lighting elevation, so the object's current values pass
							// through. The returned id is stored on the location, so a later save
							// updates that row.
							location.locationId = LocationWriter.insertLocation(
									db,
							        location.locationName,
							        location.locationType,
							        location.latitude,
							        location.longitude,
							        location.elevationMeters,
							        location.elevationHorizonEast,
							        location.elevationHorizonWest,
							        location.timeZone,
									location.candleLightingTime,
									location.candleLightingElevation,
									location.dstType,
									location.dstStartWhich,
									location.dstStartDay,
									location.dstStartMonth,
									location.dstEndWhich,
									location.dstEndDay,
									location.dstEndMonth );
							// A non-positive id from insertLocation counts as failure.
							rc = ( location.locationId > 0 ) ? 1 : 0;
						}
						db.close();
						// True only when a row was updated or inserted.
						return ( rc > 0 );
					}
				}
			}
		}
		// Reached only after a failed check, when the error dialog has already been shown.
		return false;
	}//saveLocation

	//===================================
	@Override
	public void onItemSelected( AdapterView parent, View view, int position, long id ) {
		// Position 1 of dst_types shows the start and end rule rows; any other position hides them
		// with GONE, so they take no space.
		daylightInfoLayout.setVisibility( position == 1 ? View.VISIBLE : View.GONE );
	}//onItemSelected

	//===================================
	@Override
	public void onNothingSelected( AdapterView parent ) {}//onNothingSelected
	
	//===================================
	Location2		location;
	/**
	 * Widget references are looked up once in onCreate and read by saveLocation, onClick and
	 * onActivityResult.
	 */
	EditText		locationName, latitudeField, longitudeField, candleLightingField;
	RadioGroup		northSouthGroup, eastWestGroup;
	Spinner			timeZoneSpinner, dstSpinner, dstStartWhichSpinner, dstStartDaySpinner,
							dstStartMonthSpinner, dstEndWhichSpinner, dstEndDaySpinner, dstEndMonthSpinner;
	LinearLayout	daylightInfoLayout;
}//LocationDetailActivity
