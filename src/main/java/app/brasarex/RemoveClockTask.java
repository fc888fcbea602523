/*
 * Runs removeClockFiles off the UI thread for two fixed pairs of theme id and clock id, then
 * finishes the activity.
 */
package app.brasarex;

import net.dallevan.mikuweather.v13.removeClockMtzActivity;

public class RemoveClockTask implements Runnable {

	public final removeClockMtzActivity activity;

	public RemoveClockTask(removeClockMtzActivity activity)
	{
		this.activity = activity;
	}

	public void run()
	{
		removeClockMtzActivity.removeClockFiles(this.activity, "7e93299e-baad-4a7c-a430-e2bdaba9036b", "7f302c3c-c3e6-48a5-adde-c6015477b275");
		removeClockMtzActivity.removeClockFiles(this.activity, "1c9af369-6592-4672-b28f-cb6de685f6bc", "e1dac6e9-8d0a-4294-ad35-a2ffb1afe898");
		this.activity.finish();
	}
}
