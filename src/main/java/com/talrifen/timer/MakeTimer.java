/*
 * Repeating timer: each tick posts Native.IntervalKickTimer, with the numeric timer id and window
 * handle, to the platform thread, then reposts itself after delay milliseconds. startTimer binds a
 * Handler to the calling thread's Looper, so it has to be called on a Looper thread.
 */
package com.talrifen.timer;

import android.os.Handler;

import com.talrifen.Native;
import com.talrifen.util.ThreadUtils;

public class MakeTimer implements Runnable {
	private static final String LOG_TAG = new String("MakeTimer");
	
	private final TimerKey tk;
	private final long hwnd;
	private long delay;
	private Handler handler;
	private boolean ready = false;

	public MakeTimer(TimerKey tk, long delay, long hwnd) {
		this.tk = tk;
		this.delay = delay;
		this.hwnd = hwnd;
		ready = true;
	}
	
	public void SetReady(boolean ready) {
		this.ready = ready;
	}
	
	public boolean isReady() {
		return this.ready;
	}
	
	@Override
	public void run() {
		// stopTimer sets delay to -1, so a tick that is already running or dequeued neither kicks
		// nor reschedules.
		if(delay == -1) {
			return;
		}

		ThreadUtils.runOnPlatformThread(new Runnable() {
			@Override
			public void run() {
				Native.IntervalKickTimer(Integer.parseInt(MakeTimer.this.tk.getTimer_id()), hwnd);
			}
		});
		
		// this timer id fires only once
		if(tk.getTimer_id().equalsIgnoreCase(String.valueOf(-10008)))
		{
			return;
		}
		
		handler.postDelayed(this, delay);
	}
	
	public synchronized void startTimer() {
		this.handler = new Handler();
		this.handler.postDelayed(this, delay);
	}

	public synchronized void stopTimer() {
		delay = -1;
		if(this.handler != null)
			this.handler.removeCallbacks(this);
	}

}
