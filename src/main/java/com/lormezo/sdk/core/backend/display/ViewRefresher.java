/*
 * A Runnable meant for a background thread. Every 1.5 seconds it posts an invalidate of the view
 * to the view's thread. Its loop ends once the view leaves touch mode or stop is called.
 */
package com.lormezo.sdk.core.backend.display;

import android.os.SystemClock;
import android.view.View;

public class ViewRefresher implements Runnable {
	private final View view;
	private volatile boolean running = true;
	
	public ViewRefresher(final View view) {
		this.view = view;
	}
	
	public void stop() {
		running = false;
	}
	
	private final Runnable invalidator = new Runnable() {
		@Override
		public void run() {
			view.invalidate();
		}
	};
	
	@Override
	public void run() {
		// redraw the view every 1.5 seconds while it stays in touch mode
		while (running) {
            SystemClock.sleep(1500);
            
            if (view.isInTouchMode()) {
                view.post(invalidator);
            } else {
            	stop();
            }
        }
	}
}
