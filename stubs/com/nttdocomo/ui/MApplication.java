// Stand-in for the phone's runtime (DoJa), not the phone's code: a standby application. It says what the phone
// would do, and its timer thread hands the phone's system events to processSystemEvent: the wake-up timer, the
// clock tick once a minute, and the mode change when a key is pressed while it is deactivated.
package com.nttdocomo.ui;

import java.util.Timer;
import java.util.TimerTask;

public abstract class MApplication extends IApplication {
	public static final int WAKEUP_TIMER_EVENT = 1;
	public static final int CLOCK_TICK_EVENT = 2;
	public static final int MODE_CHANGED_EVENT = 3;
	private final Timer timer = new Timer(true);
	private TimerTask wakeup;
	private TimerTask tick;
	boolean active = true;

	public void processSystemEvent(int type, int param) {
	}

	public void deactivate() {
		active = false;
		say("deactivate");
	}

	public void sleep() {
		say("sleep");
	}

	public void setWakeupTimer(int ms) {
		resetWakeupTimer();
		wakeup = schedule(WAKEUP_TIMER_EVENT, ms, 0);
		say("wake-up timer in " + ms + " ms");
	}

	public void resetWakeupTimer() {
		if (wakeup != null) {
			wakeup.cancel();
			wakeup = null;
		}
		say("wake-up timer reset");
	}

	public void setClockTick(boolean on) {
		if (tick != null) {
			tick.cancel();
		}
		tick = on ? schedule(CLOCK_TICK_EVENT, 60000, 60000) : null;
		say("clock tick " + (on ? "on" : "off"));
	}

	public void terminate() {
		synchronized (this) {
			timer.cancel();
			active = true;
		}
		super.terminate();
	}

	/** A key pressed while deactivated activates the application; after the end, nothing does. */
	synchronized void activate() {
		if (!active) {
			active = true;
			schedule(MODE_CHANGED_EVENT, 0, 0);
		}
	}

	private TimerTask schedule(final int type, long delay, long period) {
		TimerTask task = new TimerTask() {
			public void run() {
				processSystemEvent(type, 0);
			}
		};
		if (period == 0) {
			timer.schedule(task, delay);
		} else {
			timer.scheduleAtFixedRate(task, delay, period);
		}
		return task;
	}

	private void say(String what) {
		System.out.println("MApplication: " + what);
	}
}
