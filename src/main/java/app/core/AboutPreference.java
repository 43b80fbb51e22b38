/*
 * Shows an About dialog from a preference row. The message is built once, when the preference is
 * constructed, by joining the formatted app info string with a fixed attribution and licence
 * notice. When the dialog is prepared it gets a Close button that only dismisses, a neutral button
 * wired back to this object, and this object as its key listener. Pressing the neutral button
 * opens the full changelog. A long press of volume up while the dialog is open shows the session
 * status message as a toast.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.Toast;

public class AboutPreference extends DialogPreference implements DialogInterface.OnKeyListener, DialogInterface.OnClickListener {

    public AboutPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildMessage(context);
    }

    public AboutPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildMessage(context);
    }
    
    private void buildMessage(Context context) {
        setDialogTitle(R.string.prefs_about);
        // The info string is formatted with four arguments: two fixed literals, then the build
        // info and the pending messages from the application. The attribution text is appended
        // after it.
        setDialogMessage(context.getString(R.string.info, "7.06", "2020", HebDateApplication.getBuildInfo(),  HebDateApplication.getPendingMessages()) + 
                "\n\nThis application contains some code from the following sources: \n\nThe Android Open Source Project \nThe Android Open Source Project is licensed under the Apache License Version 2.0 \n\nckChangeLog \n\u00a9 2012-2015 Sam Example and contributors \nckChangeLog is licensed under the Apache License Version 2.0. \n\nRate-Me \n\u00a9 2014 Alex Example \nRate-Me is licensed under the Apache License Version 2.0. \n\nYou may obtain a copy of the License at \nhttp://www.apache.org/licenses/LICENSE-2.0 \n\nUnless required by applicable law or agreed to in writing, software distributed under the License is distributed on an 'AS IS' BASIS, WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. See the License for the specific language governing permissions and limitations under the License. \n\nThis app contains some icons from http://www.flaticons.com and from http://www.iconfinder.com");
    }
    
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && event.isLongPress()) {
        	Toast.makeText(getContext(), HebDateApplication.getSession().getStatusMessage(), Toast.LENGTH_LONG).show();
        }
        
    	// Returning false leaves the key unconsumed, so the volume key still does its normal job
    	// after the toast.
    	return false;
    }
    
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        builder.setPositiveButton(R.string.prefs_close, null);
        builder.setNeutralButton(R.string.changelog_full_title, this);
        builder.setOnKeyListener(this);
    }
    
    @Override
	public void onClick(DialogInterface dialog, int which) {
		// The superclass call records which button was pressed before the changelog check runs.
		super.onClick(dialog, which);
		
		// Show the full changelog
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            new ChangelogDialog(getContext()).setShowAll(true).show();
        }
	}
}
