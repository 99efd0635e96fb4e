/*
 * Detects a long press from a view's touch stream. handleTouch starts a timer on ACTION_DOWN and
 * cancels it on release, on cancel, on a second pointer, or on a move beyond the touch slop. If
 * the timer outlives the system long-press timeout, LongPressTask marks the press as fired and
 * calls the listener. The detector must be built on the main thread, so the handler and the task
 * it runs belong to the main looper.
 */
package com.lormezo.sdk.core.ui.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class LongPressDetector {
    /**
     * With no argument the Handler binds to the constructing thread's looper, so the constructor's
     * main-thread check makes the task run on the UI thread.
     */
    private Handler handler = new Handler();
    private LongPressTask pressTask = new LongPressTask();

    private int longPressTimeout;
    /**
     * startLongPress resets this flag and the task sets it; once it is true, cancelLongPress
     * leaves the handler alone.
     */
    private boolean longPressFired = false;

    private float downX;
    private float downY;
    private int touchSlop;

    private View touchedView;

    private LongPressListener listener;

    public LongPressDetector(Context context) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException();
        }

        longPressTimeout = ViewConfiguration.getLongPressTimeout();

        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
    }

    public void startLongPress() {
        longPressFired = false;
        handler.postDelayed(pressTask, longPressTimeout);
    }

    public void handleTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                cancelLongPress();
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = event.getX();
                float moveY = event.getY();
                // Example: touch slop 16, down at (100, 200), move to (110, 220): dy is 20, which
                // exceeds 16, so the press is cancelled.
                if ((Math.abs(moveX - downX) > touchSlop)
                        || (Math.abs(moveY - downY) > touchSlop))
                {
                    cancelLongPress();
                }
                break;
            case MotionEvent.ACTION_DOWN:
                touchedView = view;
                downX = event.getX();
                downY = event.getY();
                startLongPress();
                break;
            default:
        }
    }

    public void setListener(LongPressListener listener) {
        this.listener = listener;
    }

    public void cancelLongPress() {
        // Once the task has run nothing is left queued, so only an unfired press needs removing.
        if (!longPressFired) {
            handler.removeCallbacks(pressTask);
        }
    }

    public interface LongPressListener {
        public void onLongPress();
    }

    private class LongPressTask implements Runnable {
        @Override
        public void run() {
            longPressFired = true;
            if (listener != null) {
                listener.onLongPress();
            }
        }
    }
}
