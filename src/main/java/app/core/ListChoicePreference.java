/*
 * A ListPreference whose dialog rows can be greyed out. Callers set entryValues to the values that
 * should stay selectable. Each time the dialog is built, that array is handed to a new adapter,
 * which disables every row whose value is not in it. A null entryValues leaves all rows enabled.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public class ListChoicePreference extends ListPreference {

	public SelectableItemAdapter adapter;
	public CharSequence[] entryValues = null;

	public ListChoicePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		adapter = new SelectableItemAdapter(getContext(), getEntries(), getEntryValues());
		builder.setAdapter(adapter, this);
		// This is copied on every dialog build, so changes to entryValues show up the next time
		// the dialog opens.
		adapter.enabledValues = entryValues;
		
		super.onPrepareDialogBuilder(builder);
	}
	
	public final class SelectableItemAdapter extends ArrayAdapter<CharSequence> {

		public CharSequence[] enabledValues = null;
		private CharSequence[] allValues;
		
		public SelectableItemAdapter(Context context, CharSequence[] entries, CharSequence[] valueSet) {
			super(context, android.R.layout.select_dialog_singlechoice, entries);
			this.allValues = valueSet;
		}
		
		@Override
		public final boolean areAllItemsEnabled() {
			return enabledValues == null;
		}

		@Override
		public final boolean isEnabled(int position) {
			// Enable all by default
			if (enabledValues == null) {
				return true;
			}

			for (CharSequence value : enabledValues) {
				// Rows are matched by value, not label: with allValues {a, b, c} and enabled {a,
				// c}, position 1 is disabled.
				if (value.equals(allValues[position])) {
					return true;
				}
			}
			return false;
		}
		
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			view.setEnabled(isEnabled(position));
			return view;
		}
	}

}
