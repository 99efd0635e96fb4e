/*
 * Adapts a MotionEvent to TouchPointer, reading each pointer's coordinates straight from the
 * wrapped event by pointer index.
 */
package com.lormezo.sdk.core.ui.views.touch;

import android.view.MotionEvent;

public class MotionEventPointer extends TouchPointer {
	MotionEventPointer(MotionEvent motionEvent) {
		super(motionEvent);
	}

	@Override
	public float getX(int pointerIndex) {
		return event.getX(pointerIndex);
	}

	@Override
	public float getY(int pointerIndex) {
		return event.getY(pointerIndex);
	}
}
