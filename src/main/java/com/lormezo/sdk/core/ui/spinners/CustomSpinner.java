/*
 * A Spinner that passes each requested position to its OptionAdapter before the normal selection
 * runs, so the dropdown can draw that row as checked.
 */
package com.lormezo.sdk.core.ui.spinners;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class CustomSpinner extends Spinner {

	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Expects the adapter to be an OptionAdapter; any other adapter makes the cast throw, and so
	 * does a null adapter.
	 */
	@Override
	public void setSelection(int position) {
		
		((OptionAdapter) getAdapter()).setSelectedPosition(position);
		
		super.setSelection(position);
	}
	
}
