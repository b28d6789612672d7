package com.quarolio.Howes;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every delayMillis while running is true. The owner starts it by posting task and
 * setting running, and stops it by removing task and clearing running.
 */
public class BlinkHelper {
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final long delayMillis = 500;
	public boolean running;
	public final Runnable task;

	public BlinkHelper(final Runnable runnable) {
		task = new Runnable() {
			public void run() {
				runnable.run();
				if (running) handler.postDelayed(this, delayMillis);
			}
		};
	}
}
