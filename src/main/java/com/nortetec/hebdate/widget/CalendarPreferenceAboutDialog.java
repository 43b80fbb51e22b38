/*
 * Provides a preference entry that opens an About dialog. The dialog shows version and build
 * details, followed by third-party license text. Its content is built once, in the constructors.
 * The dialog has a plain close button and a neutral button that opens a rating prompt. This object
 * is also the dialog's key listener, so a long press on volume-up shows debug information in a
 * toast. Both listeners are attached in onPrepareDialogBuilder, which DialogPreference calls each
 * time the dialog is built.
 */
package com.nortetec.hebdate.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.Toast;

import common.AppGlobals;
import common.RatingPrompt;

@SuppressWarnings("WeakerAccess")
public class CalendarPreferenceAboutDialog extends DialogPreference 
	implements DialogInterface.OnKeyListener, DialogInterface.OnClickListener {
	public CalendarPreferenceAboutDialog(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDialogContent(context);
	}

	public CalendarPreferenceAboutDialog(Context context, AttributeSet attrs) {	
		super(context, attrs);
		initDialogContent(context);
	}
	
	private void initDialogContent(Context context) {
		// The title comes from a fixed string resource value.
		setDialogTitle(2131296541);
		
		// The format string receives two fixed values, plus the build version and build date from
		// AppGlobals. The attribution text is appended after it.
		setDialogMessage(context.getString(2131296305, "6.38", "2018", AppGlobals.getVersionBuild(), AppGlobals.getBuildDate())
				+ "\n\nThis application contains some code from the following sources: "
				+ "\n\nThe Android Open Source Project "
				+ "\nThe Android Open Source Project is licensed under the Apache License Version 2.0 "
				+ "\n\nckChangeLog "
				+ "\n\u00A9 2012-2015 Alex Example and contributors "
				+ "\nckChangeLog is licensed under the Apache License Version 2.0. "
				+ "\n\nRate-Me "
				+ "\n\u00A9 2014 Sam Sample "
				+ "\nRate-Me is licensed under the Apache License Version 2.0. "
				+ "\n\nYou may obtain a copy of the License at "
				+ "\nhttp://www.apache.org/licenses/LICENSE-2.0 "
				+ "\n\nUnless required by applicable law or agreed to in writing, software distributed under the License is distributed on "
				+ "an 'AS IS' BASIS, WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. See the License for the specific language governing permissions and limitations under the License. "
				+ "\n\nThis app contains some icons from http://www.flaticons.com and from http://www.iconfinder.com"
			);
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {	
		// on long press on volume-up, show debugging information
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && event.isLongPress()) {
            Toast toast = Toast.makeText(getContext(), AppGlobals.getInstance().getDebugInfo(), Toast.LENGTH_LONG);
            toast.show();
           // Both paths return false, so the dialog still handles the key normally, even after the
           // toast appears.
           return false;
        }
        return false;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// A null listener means the positive button only closes the dialog.
		builder.setPositiveButton(2131296527, null);
		builder.setNeutralButton(2131296348, this);
		builder.setOnKeyListener(this);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The superclass call records which button was pressed, so DialogPreference's close
		// handling still works.
		super.onClick(dialog, which);

		if (which == DialogInterface.BUTTON_NEUTRAL) {
			new RatingPrompt(getContext()).create(true).show();
		}
	}
}
