// Stand-in for com.antlersoft.android.bc.BCFactory, a library class that no registry here serves.
// It holds only what VncCanvas calls: the memory class of the device, read from its ActivityManager.
package com.antlersoft.android.bc;

import android.app.ActivityManager;

public class BCFactory {
	private static final BCFactory instance = new BCFactory();

	public static BCFactory getInstance() {
		return instance;
	}

	public BCActivityManager getBCActivityManager() {
		return new BCActivityManager();
	}

	public static class BCActivityManager {
		public int getMemoryClass(ActivityManager am) {
			return am.getMemoryClass();
		}
	}
}
