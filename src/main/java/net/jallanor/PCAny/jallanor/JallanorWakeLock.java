/*
 * Keeps one process-wide wake lock that turns the screen on when acquired and keeps it bright
 * until releaseCpuLock.
 */
package net.jallanor.PCAny.jallanor;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class JallanorWakeLock {
	public static String				tag		= "JallanorWakeLock";
	public static PowerManager.WakeLock	wakeLock;

	public static void acquireFullWakeLock(Context context) {
		Log.i(tag, "acquireFullWakeLock");
		// A second acquire while one is held does nothing, so one release frees it; release clears
		// the field so the next acquire builds a new lock.
		if (wakeLock != null) {
			return;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE | PowerManager.ACQUIRE_CAUSES_WAKEUP, "PcAnyPro");
		wakeLock.acquire();
	}

	public static void releaseCpuLock() {
		Log.i(tag, "releaseCpuLock");
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}
}
