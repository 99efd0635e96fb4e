package com.lormezo.sdk.core.ui.views.touch;

import android.view.MotionEvent;

/**
 * A touch event read through pointer indexes. Without an index the first pointer is read.
 */
public abstract class TouchPointer {
	protected final MotionEvent event;

	TouchPointer(MotionEvent motionEvent) {
		this.event = motionEvent;
	}

	public static TouchPointer wrap(MotionEvent motionEvent) {
		return new MotionEventPointer(motionEvent);
	}

	public abstract float getX(int pointerIndex);

	public abstract float getY(int pointerIndex);

	public float getX() {
		return getX(0);
	}

	public float getY() {
		return getY(0);
	}

	public int getAction() {
		return event.getAction();
	}
}
