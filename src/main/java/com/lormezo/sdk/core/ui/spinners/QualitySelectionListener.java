/*
 * Keeps the QualityLevel matching the spinner row the user picks, for callers to read through
 * getQuality; setQuality lets them preset or override it.
 */
package com.lormezo.sdk.core.ui.spinners;

import android.view.View;
import android.widget.AdapterView;

import com.lormezo.sdk.core.backend.session.QualityLevel;

public class QualitySelectionListener implements AdapterView.OnItemSelectedListener {

	/**
	 * Null until setQuality is called or a row is selected.
	 */
	protected QualityLevel quality;

	public QualityLevel getQuality() {
		return quality;
	}

	public void setQuality(QualityLevel quality) {
		this.quality = quality;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) { 

		// Positions follow createQualityOptions order: auto, low, medium, high, then the so_high
		// row mapped to ULTRA_QUALITY.
		switch (parent.getSelectedItemPosition()) {
		case 0: quality = QualityLevel.AUTO_QUALITY; break;
		case 1: quality = QualityLevel.LOW_QUALITY; break;
		case 2: quality = QualityLevel.MEDIUM_QUALITY; break;
		case 3: quality = QualityLevel.HIGH_QUALITY; break;
		case 4: quality = QualityLevel.ULTRA_QUALITY; break;
		// Positions outside 0 to 4 leave the previous quality unchanged, unlike the encoding
		// listener, which falls back to Tight.
		default: break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
