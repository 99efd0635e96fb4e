/*
 * Tracks which encoding id the user picked in a spinner by mapping row positions to EncodingType
 * ids, which callers read back through getEncoding.
 */
package com.lormezo.sdk.core.ui.spinners;

import android.view.View;
import android.widget.AdapterView;

import com.lormezo.sdk.protocol.encoding.EncodingType;

public class EncodingSelectionListener implements AdapterView.OnItemSelectedListener {

	/**
	 * Starts as Tight, so getEncoding returns Tight's id even if no selection event has fired yet.
	 */
	private int encoding = EncodingType.TIGHT.getId();

	public EncodingSelectionListener() {	
	}

	public int getEncoding() {
		return encoding;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) { 
		// Reads the parent's current selection instead of pos; the cases follow the row order
		// built by SpinnerOption.createEncodingOptions: tight, hextile, zrle, raw.
		switch (parent.getSelectedItemPosition()) {
		case 1: encoding = EncodingType.HEXTILE.getId(); break;
		case 2: encoding = EncodingType.ZRLE.getId(); break;
		case 3: encoding = EncodingType.RAW_ENCODING.getId(); break;
		// position 0 and anything unexpected fall back to Tight
		default: encoding = EncodingType.TIGHT.getId(); break;
		}
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
