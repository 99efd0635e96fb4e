/*
 * Draws spinner dropdown rows with a check mark on the selected position. Rows whose name matches
 * the so_high_quality_name or low_quality_name string are shown as locked unless AppSettings
 * reports pro unlocked or a trial active. Tapping a locked row shows dialog 7 and records its
 * position. applyPendingSelection later moves that recorded position into the checked state. The
 * closed spinner keeps ArrayAdapter's default rendering.
 */
package com.lormezo.sdk.core.ui.spinners;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.lormezo.app.R;
import com.lormezo.sdk.core.util.AppSettings;

import java.util.ArrayList;

public class OptionAdapter extends ArrayAdapter<SpinnerOption> {

	protected ArrayList<SpinnerOption> options;
	protected Activity activity;
	/**
	 * Row drawn as checked; set by CustomSpinner.setSelection or by applyPendingSelection, and 0
	 * until either runs.
	 */
	protected int selectedPosition;
	
	/**
	 * Last locked row tapped in the dropdown; it has no effect on the check mark until
	 * applyPendingSelection is called.
	 */
	private int pendingPosition;

	public OptionAdapter(Activity activity, int textViewResourceId, ArrayList<SpinnerOption> options) {
		super(activity, textViewResourceId, options);
		this.activity = activity;
		this.options = options;
	}

	/**
	 * Before any locked row is tapped, pendingPosition is 0, so calling this checks the first row.
	 */
	public void applyPendingSelection() {

		// marks the position last tapped on a locked option as selected
		selectedPosition = pendingPosition;
		
	}
	
	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public View getDropDownView(final int position, View convertView, ViewGroup parent) {

		// Inflates only when no recycled row is given; a recycled row keeps its earlier look, so
		// both branches below set the background and the sticker visibility again.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.spinner_row_layout, parent, false);
		}

		SpinnerOption option = options.get(position);

		if (selectedPosition == position) {
			((CheckedTextView) convertView.findViewById(R.id.checked_item)).setChecked(true);
		}else {
			((CheckedTextView) convertView.findViewById(R.id.checked_item)).setChecked(false);
		}

		TextView spinnerName = (TextView) convertView.findViewById(R.id.spinner_name);

		// Matches on display text against string resources, so a row is treated as locked only if
		// its name equals one of those two strings exactly and neither pro flag is set.
		if ((option.getName().equals(activity.getResources().getString(R.string.so_high_quality_name)) ||
				(option.getName().equals(activity.getResources().getString(R.string.low_quality_name)))) &&
				!(AppSettings.proUnlocked || AppSettings.proTrialActive)) {

			spinnerName.setText(option.getName());
			convertView.setBackgroundColor(Color.parseColor("#fdd475"));
			(convertView.findViewById(R.id.pro_sticker)).setVisibility(View.VISIBLE);
			((TextView) convertView.findViewById(R.id.spinner_description)).setTextColor(Color.rgb(100, 100, 100));

			// locked option: shows dialog 7 and remembers the tapped position
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {

					activity.showDialog(7);
					// Only records the position; the spinner's selection and the check mark stay
					// unchanged here.
					pendingPosition = position;
					
				}
			});
		}else{
			spinnerName.setText(option.getName());
			spinnerName.setTextColor(Color.BLACK);
			((TextView) convertView.findViewById(R.id.spinner_description)).setTextColor(Color.GRAY);
			convertView.setBackgroundColor(Color.WHITE);
			(convertView.findViewById(R.id.pro_sticker)).setVisibility(View.GONE);
			// option not clickable
			convertView.setClickable(false);

		}

		((TextView) convertView.findViewById(R.id.spinner_description)).setText(option.getDescription());

		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The closed spinner shows ArrayAdapter's default view, whose text comes from
		// SpinnerOption.toString, the option name.
		return super.getView(position, convertView, parent);
	}
}
