/*
 * Holds a display name and description for one spinner row, and builds the fixed encoding and
 * quality option lists from string resources. The order of each list is the position order that
 * EncodingSelectionListener and QualitySelectionListener map to encoding ids and quality levels.
 * Adding or reordering entries therefore needs matching changes in those switches. OptionAdapter
 * reads the name and description to fill each dropdown row.
 */
package com.lormezo.sdk.core.ui.spinners;

import android.content.res.Resources;

import com.lormezo.app.R;

import java.util.ArrayList;

public class SpinnerOption  {

	private String name;
	private String description;
	
	public SpinnerOption(String name, String description) {
		
		this.name = name;
		this.description = description;
	}
	
	/**
	 * Builds four rows in position order: 0 tight, 1 hextile, 2 zrle, 3 raw; each call returns a
	 * new list.
	 */
	public static ArrayList<SpinnerOption> createEncodingOptions(Resources res) {
		
		ArrayList<SpinnerOption> list = new ArrayList<SpinnerOption>();
		
		list.add( new SpinnerOption(res.getString(R.string.tight), 
									res.getString(R.string.tight_description)) );
		list.add( new SpinnerOption(res.getString(R.string.hextile), 
									res.getString(R.string.hextile_description)) );
		list.add( new SpinnerOption(res.getString(R.string.zrle), 
									res.getString(R.string.zrle_description)) );
		list.add( new SpinnerOption(res.getString(R.string.raw_encoding), 
									res.getString(R.string.raw_encoding_description)));
		
		return list;
	}
	
	/**
	 * Builds five rows, positions 0 to 4; OptionAdapter spots locked rows by comparing names with
	 * the low_quality_name and so_high_quality_name strings used here.
	 */
	public static ArrayList<SpinnerOption> createQualityOptions(Resources res) {
		
		ArrayList<SpinnerOption> list = new ArrayList<SpinnerOption>();
		
		list.add( new SpinnerOption(res.getString(R.string.auto_quality_name), 
									res.getString(R.string.auto_quality_description)) );
		list.add( new SpinnerOption(res.getString(R.string.low_quality_name), 
									res.getString(R.string.low_quality_description)) );
		list.add( new SpinnerOption(res.getString(R.string.medium_quality_name), 
									res.getString(R.string.medium_quality_description)) );
		list.add( new SpinnerOption(res.getString(R.string.high_quality_name), 
									res.getString(R.string.high_quality_description)) );
		list.add( new SpinnerOption(res.getString(R.string.so_high_quality_name), 
									res.getString(R.string.so_high_quality_description)));
		
		return list;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
	
	/**
	 * Returns only the name, which ArrayAdapter shows as the row text in the closed spinner.
	 */
	@Override
	public String toString() {
		return name;
	}
}
