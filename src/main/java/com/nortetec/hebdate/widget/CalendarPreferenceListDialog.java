/*
 * Provides a list preference whose choices can be partly disabled. An enabled choice is one whose
 * entry value is in enabledValues. EnabledAdapter applies this to each row, both for clickability
 * and for the row's look. Callers set enabledValues before the dialog opens. The preference copies
 * it into a fresh adapter each time the dialog is built.
 */
package com.nortetec.hebdate.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public class CalendarPreferenceListDialog extends ListPreference {
	
	public CalendarPreferenceListDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Null means every entry is enabled.
	 */
	public CharSequence[] enabledValues = null;
	public EnabledAdapter adapter;
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        adapter = new EnabledAdapter(getContext(), getEntries(), getEntryValues());
        builder.setAdapter(adapter, this);
        // The adapter gets the array reference as it is when the dialog is built. Assigning a new
        // array to the field afterwards does not reach an open dialog.
        adapter.enabledValues = enabledValues;
		super.onPrepareDialogBuilder(builder);
	}

	public final class EnabledAdapter extends ArrayAdapter<CharSequence> {
	    public CharSequence[] enabledValues = null;
	    private CharSequence[] entryValues;

	    public EnabledAdapter(Context context, CharSequence[] textArray, CharSequence[] entryValues) {
	        super(context, android.R.layout.select_dialog_singlechoice, textArray);
	        this.entryValues = entryValues;
	    }

	    @Override
	    public final boolean areAllItemsEnabled() {
	        // This is true only when no filter is set, so the list checks each row through
	        // isEnabled.
	        return enabledValues == null;
	    }

	    @Override
	    public final boolean isEnabled(int position) {
	        if (enabledValues == null) return true;
	        for (CharSequence enabled : enabledValues) {
	        	// Matching uses the entry value at that position, not the displayed text. With
	        	// enabledValues ["a"] and entryValues ["a","b"], only row 0 is enabled.
	        	if (enabled.equals(entryValues[position])) return true;
	        }
	        return false;
	    }

	    @Override
	    public final View getView(int position, View convertView, ViewGroup parent) {
	        View v = super.getView(position, convertView, parent);
			// Greys out disabled rows, so they look as unselectable as they are.
			v.setEnabled(isEnabled(position));
	        return v;
	    }
	}
}
