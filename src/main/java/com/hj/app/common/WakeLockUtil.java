/*
 * Keeps at most one screen-dim wake lock in a static field. Acquiring again releases the old lock
 * first, and releaseWakeLock frees and clears it. The flags turn the screen on when acquired and
 * keep it on briefly after release.
 */
package com.hj.app.common;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockUtil	{
	
	private static PowerManager.WakeLock wakeLock = null;
	
	public static void acquireWakeLock(Context context)	{
		if (wakeLock != null) {
			wakeLock.release();
		}
		
		PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK 
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				|PowerManager.ON_AFTER_RELEASE, "WakeLock");
		// Acquired without a timeout, so it stays held until releaseWakeLock or the next acquire.
		wakeLock.acquire();
	}
	
	public static void releaseWakeLock()	{
		if (wakeLock != null) {
			wakeLock.release();
		}
		wakeLock = null;
	}

}
