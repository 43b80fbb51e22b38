/*
 * Drives the location screens under Robolectric, starting from the main screen. openList starts
 * the main activity, grants fine location, switches the drawer view and taps the toolbar's Locate
 * item, which finishes the main screen and starts the list. The list and editor activities are
 * then built by hand from the intents each one starts: editor() pauses and stops the list, and
 * save() hands the editor's result code back and resumes it, so each save() must follow an
 * editor() call. Rows are found by their shown text, and LocationWriter is read back to check what
 * was stored.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.nortetec.hebdate.LocationActivity;
import com.nortetec.hebdate.LocationDetailActivity;
import com.nortetec.hebdate.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

/** The locations list (Locate), its editor and the map picker, run from the main screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LocationsTest {
    private MainActivity main;
    /**
     * Kept so editor() and save() can pause, stop, restart and resume the list around the editor,
     * as the platform does when one screen covers another.
     */
    private ActivityController<LocationActivity> listController;
    private LocationActivity list;
    /**
     * Set by editor() and reused by save(), so the result is delivered for the same request that
     * started the editor.
     */
    private ShadowActivity.IntentForResult editorRequest;

    /** Starts the app, picks the drawer's Zmanim view (location allowed), then the toolbar's Locate. */
    private void openList() {
        main = TestDevice.startMain(null);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_omer, 0);
        TestDevice.idle();
        // The Locate item must be present in this view's options menu before it can be clicked.
        assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.menu_action_locate));
        shadowOf(main).clickMenuItem(R.id.menu_action_locate);
        // Locate finishes the main screen, so the back step in
        // addLocationShowsInListAndZmanimPopup builds a new main activity rather than returning to
        // this one.
        assertTrue(main.isFinishing());
        // The list is created from the intent that Locate started, and setup() takes it through to
        // resumed.
        listController = Robolectric.buildActivity(LocationActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        list = listController.get();
    }

    /** The texts the list shows, the "new location" header first. */
    private List<String> rows() {
        ListView view = list.getListView();
        List<String> texts = new ArrayList<>();
        // getView with a null convertView inflates a fresh row each time, and each row is cast to
        // TextView; the header sits at position 0.
        for (int i = 0; i < view.getAdapter().getCount(); i++)
            texts.add(((TextView) view.getAdapter().getView(i, null, view)).getText().toString());
        return texts;
    }

    private int idOf(String row) {
        // Positions in rows() match adapter positions, so the adapter's id at that position is the
        // stored location's id.
        return (int) list.getListView().getAdapter().getItemId(rows().indexOf(row));
    }

    /** Clicks a row and picks an entry of its context menu: 0 select, 1 edit, 2 delete, 3 set as home. */
    private void pick(String row, int entry) {
        ListView view = list.getListView();
        int position = rows().indexOf(row);
        // The row click opens a list dialog, whose entry is clicked next with the entry index
        // passed as both position and id.
        view.performItemClick(null, position, view.getAdapter().getItemId(position));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
    }

    /** The editor that the list started; it covers the list. */
    private LocationDetailActivity editor() {
        // Takes the editor's request off the list's queue and keeps it for save().
        editorRequest = shadowOf(list).getNextStartedActivityForResult();
        // The list is paused and stopped as if the editor covered it; save() restarts it.
        listController.pause().stop();
        return Robolectric.buildActivity(LocationDetailActivity.class, editorRequest.intent).setup().get();
    }

    /** Saves, then the list comes back with the editor's result. */
    private void save(LocationDetailActivity editor) {
        editor.findViewById(R.id.buttonSave).performClick();
        // A valid save finishes the editor; badEntriesAreRefused checks that refused input leaves
        // it open.
        assertTrue(editor.isFinishing());
        // The result goes back under the original request with no data intent, so the list
        // receives only the result code.
        shadowOf(list).receiveResult(editorRequest.intent, shadowOf(editor).getResultCode(), null);
        // Restarting and resuming the list lets it reload its rows before the next rows() call
        // reads them.
        listController.restart().resume();
    }

    private static EditText field(LocationDetailActivity editor, int id) {
        return (EditText) editor.findViewById(id);
    }

    private static void select(LocationDetailActivity editor, int spinnerId, int position) {
        ((Spinner) editor.findViewById(spinnerId)).setSelection(position);
    }

    @Test
    public void addLocationShowsInListAndZmanimPopup() {
        openList();
        // 29 rows: the new-location header plus 28 stored locations. Deleting one in
        // editSetHomeAndDelete leaves 28.
        assertEquals(29, rows().size());
        assertTrue(rows().contains("Israel, Jerusalem"));
        // The star marks the home location; editSetHomeAndDelete later moves it to Haifa's row.
        assertTrue(rows().contains("US, NY, New York ★"));

        // Position 0 is the header, and clicking it with id -1 opens an empty editor for a new
        // location.
        list.getListView().performItemClick(null, 0, -1);
        LocationDetailActivity editor = editor();
        field(editor, R.id.editTextLocationName).setText("Argentina, Buenos Aires");
        // Magnitudes are typed without a sign and the South and West radios supply it, so 34.6 S
        // and 58.38 W are stored as -34.6 and -58.38.
        field(editor, R.id.editTextLatiitude).setText("34.6");
        ((RadioGroup) editor.findViewById(R.id.radioLatitude)).check(R.id.radioButtonSouth);
        field(editor, R.id.editTextLongitude).setText("58.38");
        ((RadioGroup) editor.findViewById(R.id.radioLongitude)).check(R.id.radioButtonWest);
        field(editor, R.id.editTextCandleLighting).setText("20");
        Spinner zones = (Spinner) editor.findViewById(R.id.spinnerTimeZone);
        TimeZoneAdapter2 zoneList = (TimeZoneAdapter2) zones.getAdapter();
        // The zone is chosen by looking up the adapter's entry for that zone id and selecting that
        // entry's position.
        zones.setSelection(zoneList.getPosition(zoneList.zonesById.get("America/Argentina/Buenos_Aires")));
        // DST type 1 shows the daylight rules block, asserted next, and only then are its four
        // spinners set.
        select(editor, R.id.spinnerDST, 1);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.layoutDaylightInfo).getVisibility());
        select(editor, R.id.spinnerDSTStartWhich, 0);
        select(editor, R.id.spinnerDSTStartMonth, 9);
        select(editor, R.id.spinnerDSTEndWhich, 2);
        select(editor, R.id.spinnerDSTEndsMonth, 2);
        save(editor);

        assertTrue(rows().contains("Argentina, Buenos Aires"));
        Location2 saved = LocationWriter.loadLocation(idOf("Argentina, Buenos Aires"));
        assertEquals(-34.6f, saved.latitude, 1e-4);
        assertEquals(-58.38f, saved.longitude, 1e-4);
        assertEquals(20, saved.candleLightingTime);
        assertEquals("America/Argentina/Buenos_Aires", saved.timeZone);
        // Spinner positions are stored as they are: start month position 9 reads back as
        // dstStartMonth 9, and end position 2 as dstEndWhich 2.
        assertEquals(1, saved.dstType);
        assertEquals(9, saved.dstStartMonth);
        assertEquals(2, saved.dstEndWhich);

        // Back to the main screen, still on zmanim: its location popup lists the new place.
        list.onBackPressed();
        // Back on the list starts a new main activity, since the first one finished; it comes up
        // on the zmanim view it had.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        TestDevice.idle();
        assertTrue(main.currentFragment instanceof ZmanimFragment);
        shadowOf(main).clickMenuItem(R.id.action_location);
        // The location action shows a popup window whose content view is a ListView of location
        // names.
        ListView popup = (ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < popup.getAdapter().getCount(); i++)
            names.add(popup.getAdapter().getItem(i).toString());
        // On failure, the message carries the whole list of names.
        assertTrue(names.toString(), names.contains("Argentina, Buenos Aires"));
    }

    @Test
    public void editSetHomeAndDelete() {
        openList();
        // The id is read first so the record can still be found after the row's text gains a star.
        int haifa = idOf("Israel, Haifa");
        pick("Israel, Haifa", 1);
        LocationDetailActivity editor = editor();
        assertEquals("Israel, Haifa", field(editor, R.id.editTextLocationName).getText().toString());
        field(editor, R.id.editTextCandleLighting).setText("40");
        select(editor, R.id.spinnerDST, 2);
        save(editor);
        // Editing keeps the same id, so the record reloads under it and the row count stays at 29.
        Location2 edited = LocationWriter.loadLocation(haifa);
        assertEquals(40, edited.candleLightingTime);
        assertEquals(2, edited.dstType);
        assertEquals(29, rows().size());

        // Entry 3 sets home: the preference takes Haifa's id, and the star moves from New York's
        // row to Haifa's.
        pick("Israel, Haifa", 3);
        assertEquals(haifa, Prefs.getDefaultLocation());
        assertTrue(rows().contains("Israel, Haifa ★"));
        assertFalse(rows().contains("US, NY, New York ★"));

        // The row is now found by its starred text. Entry 2 only asks for confirmation, so the row
        // remains until the positive button is clicked.
        pick("Israel, Haifa ★", 2);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rows().contains("Israel, Haifa ★"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the deletion and list refresh finish before the record and rows are checked;
        // the home location itself can be deleted.
        TestDevice.idle();
        assertNull(LocationWriter.loadLocation(haifa));
        assertEquals(28, rows().size());
        assertFalse(rows().toString().contains("Haifa"));
    }

    /** The editor refuses an empty name and coordinates out of range with its message, and stays open. */
    @Test
    public void badEntriesAreRefused() {
        openList();
        list.getListView().performItemClick(null, 0, -1);
        LocationDetailActivity editor = editor();
        // Each case has one bad field; an empty latitude is refused with the same range message as
        // 95.
        String[][] cases = {{"", "31", "35", "Please enter a valid location name."},
                {"Nowhere", "95", "35", "Latitude must be a value between 0 & 90."},
                {"Nowhere", "", "35", "Latitude must be a value between 0 & 90."},
                {"Nowhere", "31", "181", "Longitude must be a value between 0 & 180."}};
        // The same editor is used for every case, and each case sets all three fields, so no value
        // carries over from the previous case.
        for (String[] entry : cases) {
            field(editor, R.id.editTextLocationName).setText(entry[0]);
            field(editor, R.id.editTextLatiitude).setText(entry[1]);
            field(editor, R.id.editTextLongitude).setText(entry[2]);
            editor.findViewById(R.id.buttonSave).performClick();
            assertEquals(entry[3], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertFalse(editor.isFinishing());
        }
    }

    @Test
    public void mapPickerPointReachesEditor() throws Exception {
        openList();
        list.getListView().performItemClick(null, 0, -1);
        LocationDetailActivity editor = editor();
        field(editor, R.id.editTextLatiitude).setText("31.77");
        field(editor, R.id.editTextLongitude).setText("35.23");
        // A package under the maps app's name is installed on the shadow package manager before
        // the map button is clicked.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        shadowOf(editor.getPackageManager()).installPackage(maps);
        editor.findViewById(R.id.buttonMap).performClick();
        ShadowActivity.IntentForResult mapRequest = shadowOf(editor).getNextStartedActivityForResult();
        // The editor passes its typed latitude to the picker as a float extra.
        assertEquals(31.77f, mapRequest.intent.getFloatExtra("LATITUDE", 0), 1e-4);

        // visible() attaches the picker to a window, so the map view gets a size for the touch
        // coordinates below.
        MapsActivity picker = Robolectric.buildActivity(MapsActivity.class, mapRequest.intent).setup().visible().get();
        TestDevice.idle();
        View map = picker.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        long now = SystemClock.uptimeMillis();
        // The tap lands a quarter of the way across and three quarters down, left of and below the
        // centre. With the map centred on 31.77, 35.23, the picked point lies south and west of
        // it, as asserted below.
        float x = map.getWidth() / 4f, y = map.getHeight() * 3 / 4f;
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(picker).clickMenuItem(R.id.action_save);
        // 98 is the result code the picker sets on save, and the editor accepts that code below.
        assertEquals(98, shadowOf(picker).getResultCode());
        Intent point = shadowOf(picker).getResultIntent();
        float lat = point.getFloatExtra("LATITUDE", 0), lon = point.getFloatExtra("LONGITUDE", 0);
        assertTrue(lat < 31.77f && lon < 35.23f);

        // Feeding the point back fills both fields with Float.toString of the values, and the
        // positive latitude checks the North radio.
        shadowOf(editor).receiveResult(mapRequest.intent, 98, point);
        assertEquals(Float.toString(lat), field(editor, R.id.editTextLatiitude).getText().toString());
        assertEquals(Float.toString(lon), field(editor, R.id.editTextLongitude).getText().toString());
        assertEquals(R.id.radioButtonNorth, ((RadioGroup) editor.findViewById(R.id.radioLatitude)).getCheckedRadioButtonId());

        // Choosing a country from the search centres the camera on its box (29.45-33.34 N, 33.63-35.89 E).
        picker = Robolectric.buildActivity(MapsActivity.class, mapRequest.intent).setup().visible().get();
        // A second picker, started from the same request, again opens on the editor's 31.77,
        // 35.23.
        TestDevice.idle();
        shadowOf(picker).clickMenuItem(R.id.action_search);
        AutoCompleteTextView search = picker.findViewById(R.id.locationEntry);
        search.setText("Isr");
        // Suggestions appear asynchronously, so the test polls until the popup shows, then picks
        // its first entry.
        AdClientTest.waitFor(search::isPopupShowing);
        assertTrue(ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0));
        map = picker.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // A tap at the exact centre picks the camera's centre point.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        shadowOf(picker).clickMenuItem(R.id.action_save);
        point = shadowOf(picker).getResultIntent();
        // The expected values are the box centres: (29.45 + 33.34) / 2 = 31.395 N and (33.63 +
        // 35.89) / 2 = 34.76 E, each within 0.05.
        assertEquals(31.395f, point.getFloatExtra("LATITUDE", 0), 0.05f);
        assertEquals(34.76f, point.getFloatExtra("LONGITUDE", 0), 0.05f);
    }
}
