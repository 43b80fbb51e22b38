/*
 * A four-option dialog preference stored as an int index, where -1 means no choice. Tapping a row
 * in the dialog selects its index, marks the press as a positive result and closes the dialog;
 * onDialogClosed then persists the index. When nothing is persisted or configured, the start index
 * comes from FontUtil.checkFontSupport on the normal typeface. The nested view draws bold text on
 * a vertically centred baseline.
 */
package app.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

public class RadioChoicePreference extends DialogPreference implements View.OnClickListener  {

	/**
	 * radioIds and clickIds are parallel arrays indexed by option, and both must have optionCount
	 * entries.
	 */
	private int[] radioIds = { R.id.radioButton1, R.id.radioButton2, R.id.radioButton3, R.id.radioButton4 };
	private int[] clickIds = { R.id.radioLayout1, R.id.radioLayout2, R.id.radioLayout3, R.id.radioLayout4 };
	private int optionCount = 4;
	
	private RadioButton[] radioButtons = new RadioButton[optionCount];
	private int selectedIndex = -1;
	
	public RadioChoicePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositiveButtonText(null); // Hides the positive button
		setDialogLayoutResource(R.layout.prefs_radio);
	}
	
	public RadioChoicePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setPositiveButtonText(null); // Hides the positive button
		setDialogLayoutResource(R.layout.prefs_radio);
	}
	
	@Override
	public void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		Typeface face = HebDateApplication.getTypeface(Typeface.BOLD);
		
		for (int i = 0; i < optionCount; i++) {
			// Buttons are looked up again on every bind because each showing of the dialog
			// inflates a fresh view.
			radioButtons[i] = (RadioButton) view.findViewById(radioIds[i]);
			radioButtons[i].setTypeface(face);
			radioButtons[i].setChecked(selectedIndex == i);
			view.findViewById(clickIds[i]).setOnClickListener(this);
		}
	}
	
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			selectedIndex = getPersistedInt(-1);
			
			// Nothing persisted yet: derive the value from the normal typeface
			if (selectedIndex < 0 && HebDateApplication.getTypeface(Typeface.NORMAL) != null) {
				// The derived index is only held in memory here; it is written only once the user
				// picks an option.
				selectedIndex = FontUtil.checkFontSupport(getContext(), HebDateApplication.getTypeface(Typeface.NORMAL)); 
			}
		}
		else {
			selectedIndex = (Integer) defaultValue;
			persistInt(selectedIndex);
		}
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// An absent attribute reads as -1, which triggers the font check unless no normal typeface
		// is loaded.
		int value = a.getInteger(index, -1);
		return value >= 0 || HebDateApplication.getTypeface(Typeface.NORMAL) == null ? value :
			FontUtil.checkFontSupport(getContext(), HebDateApplication.getTypeface(Typeface.NORMAL));
	}
	
	@Override
	protected void onDialogClosed (boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		if (positiveResult) {
			if (selectedIndex >= 0) {
				persistInt(selectedIndex);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// A view whose id matches no row leaves the index at -1, so every button is unchecked and
		// nothing is persisted.
		selectedIndex = -1;
		v.setPressed(false);
		
		for(int i = 0; i < optionCount; i++) {
			if (v.getId() == clickIds[i]) {
				selectedIndex = i;
			}

			radioButtons[i].setChecked(selectedIndex == i);
		}
		
		// Dismiss the dialog and register result as positive
		onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
		// The onClick just before this records a positive result, so this dismiss reaches
		// onDialogClosed with positiveResult true even though the positive button is hidden.
		getDialog().dismiss();
	}
	
	public static class VerticallyCenteredTextView extends TextView {

	    public VerticallyCenteredTextView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }

	    public VerticallyCenteredTextView(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	    }

	    @Override
	    protected void onDraw(Canvas canvas) {
	        Paint textPaint = getPaint();

			if (!isInEditMode()) {
				textPaint.setTypeface(HebDateApplication.getTypeface(Typeface.BOLD));
			}

	        // Baseline that centres the text vertically
	        float textY = (getHeight() - textPaint.descent() - textPaint.ascent()) / 2F;

	        // The baseline is (height - descent - ascent) / 2. With height 40, ascent -20 and
	        // descent 5 it is 27.5, so the glyphs span 7.5 to 32.5 around the centre at 20.
	        canvas.drawText(getText(), 0, getText().length(), 1F, textY, textPaint);
	    }
	}
}
