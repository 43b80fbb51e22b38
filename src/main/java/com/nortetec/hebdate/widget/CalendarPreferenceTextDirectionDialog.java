/*
 * Provides a preference dialog for picking one of four text-direction options. The choice is
 * stored as an int index from 0 to 3. The dialog has no positive button: tapping a row's click
 * target selects it, reports a positive click and dismisses the dialog, so onDialogClosed persists
 * the index. If no value is stored, or no default is given, the index is derived from AppGlobals
 * typeface 0 through TextDirectionHelper. The nested preview view draws its text in typeface 1,
 * vertically centred.
 */
package com.nortetec.hebdate.widget;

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

import com.nortetec.hebdate.R;

import common.AppGlobals;
import common.BaseTextView;
import common.TextDirectionHelper;

public class CalendarPreferenceTextDirectionDialog extends DialogPreference implements View.OnClickListener {
	/**
	 * This array is parallel to clickTargetIds: index i links a radio button, its click target and
	 * the stored value i.
	 */
	private int[] radioButtonIds = {
			R.id.rtl_0,
			R.id.rtl_1,
			R.id.rtl_2,
			R.id.rtl_3,
	};
	
	private int[] clickTargetIds = {
			R.id.rtl_0_target,
			R.id.rtl_1_target,
			R.id.rtl_2_target,
			R.id.rtl_3_target,
	};
	
	/**
	 * Must not exceed the length of the id arrays and radioButtons, all of which are 4.
	 */
	private int optionCount = 4;
	
	private RadioButton[] radioButtons = new RadioButton[4];
	
	/**
	 * -1 means no option is chosen. That value is never persisted by onDialogClosed.
	 */
	private int selectedIndex = -1;
	
	public CalendarPreferenceTextDirectionDialog(Context context, AttributeSet attributeSet)
    {
      super(context, attributeSet);
      // Without a positive button, choosing a row is the only way to confirm.
      setPositiveButtonText(null);
      setDialogLayoutResource(2130968705);
    }

    public CalendarPreferenceTextDirectionDialog(Context context, AttributeSet attributeSet, int defStyle)
    {
      super(context, attributeSet, defStyle);
      setPositiveButtonText(null);
      setDialogLayoutResource(2130968705);
    }

    @Override
    public void onBindDialogView(View view)
    {
      super.onBindDialogView(view);
      Typeface headerFont = AppGlobals.getTypeface(1);
	  for (int i = 0; i < optionCount; i++) {
		  radioButtons[i] = (RadioButton) view.findViewById(radioButtonIds[i]);
		  radioButtons[i].setTypeface(headerFont);
		  // Re-checks the stored choice each time the dialog view is bound. With index -1, no
		  // button is checked.
		  radioButtons[i].setChecked(selectedIndex == i);
		  view.findViewById(clickTargetIds[i]).setOnClickListener(this);
	  }
    }
    
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    	if (restoreValue) {
    		// With no stored value (-1), the index is derived from typeface 0. If that typeface is
    		// null, the index stays -1.
    		selectedIndex = getPersistedInt(-1);
    		if (selectedIndex < 0) {
    			if (AppGlobals.getTypeface(0) != null) {
    				Typeface typeface = AppGlobals.getTypeface(0);
    				selectedIndex = TextDirectionHelper.getDirection(getContext(), typeface);
    			}
    		}
    	} else {
    		// The default comes from onGetDefaultValue and is persisted right away.
    		selectedIndex = (Integer) defaultValue;
    		persistInt(selectedIndex);
    	}
  	}
    
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
		// A missing or negative attribute value falls back to the typeface-derived direction, or
		// to -1.
		int value = a.getInteger(index, -1);
		if (value < 0) {
			if (AppGlobals.getTypeface(0) != null) {
				Typeface typeface = AppGlobals.getTypeface(0);
				value = TextDirectionHelper.getDirection(getContext(), typeface);
			}
		}
		return value;
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
      super.onDialogClosed(positiveResult);
      if (positiveResult && selectedIndex >= 0) {
        persistInt(selectedIndex);
      }
    }
    
    @Override
    public void onClick(View view) {
    	// If the tapped view matches no target, the index stays -1 and every button is unchecked.
    	selectedIndex = - 1;

		view.setPressed(false);
		
		for (int i = 0; i < optionCount; i++) {
			if (view.getId() == clickTargetIds[i]) {
				selectedIndex = i;
			}
			radioButtons[i].setChecked(selectedIndex == i);
		}
		
		// Records a positive click before dismissing, so DialogPreference calls
		// onDialogClosed(true) and the index is saved.
		onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
		getDialog().dismiss();
    }
    
    /**
     * Draws its text at x = 1, vertically centred.
     */
    public static class TypefacePreviewView extends BaseTextView
    {
    	public TypefacePreviewView(Context paramContext, AttributeSet paramAttributeSet)
    	{
    		super(paramContext, paramAttributeSet);
    	}

    	public TypefacePreviewView(Context context, AttributeSet attrs, int style) {
    		super(context, attrs, style);
    	}

    	@Override
    	protected void onDraw(Canvas paramCanvas)
    	{
    		Paint localPaint = getPaint();
    		// Skips the AppGlobals lookup in the layout editor's preview.
    		if (!isInEditMode())
    			localPaint.setTypeface(AppGlobals.getTypeface(1));
    		// Centres the baseline. With height 100, ascent -20 and descent 5, the baseline is
    		// (100 - 5 + 20) / 2 = 57.5.
    		float f = (getHeight() - localPaint.descent() - localPaint.ascent()) / 2.0F;
    		paramCanvas.drawText(getText(), 0, getText().length(), 1.0F, f, localPaint);
    	}
    }
}
