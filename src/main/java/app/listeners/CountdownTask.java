/*
 * Runnable that carries one countdown step: when run, it asks the activity to schedule the
 * countdown again for the same mode with one second fewer.
 */
package app.listeners;

import com.android.perfmonitor.MainActivity;

/** One tick of the detection countdown. */
public final class CountdownTask implements Runnable {
    public final MainActivity activity;
    public final int mode;
    public final int secondsLeft;

    public CountdownTask(MainActivity activity, int mode, int secondsLeft) {
        this.activity = activity;
        this.mode = mode;
        this.secondsLeft = secondsLeft;
    }

    @Override
    public final void run() {
        activity.scheduleCountdown(mode, secondsLeft - 1);
    }
}
