/*
 * Fetches the system ActivityManager from any Context by casting the ACTIVITY_SERVICE lookup.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;

public class ContextUtils {
	public static ActivityManager getActivityManager(Context context) {
		return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	}
}
