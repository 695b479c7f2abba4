/*
 * Forwards debug, info and error messages with their tag unchanged to android.util.Log at the
 * matching level.
 */
package unnamed;

import android.util.Log;

/**
 * Log calls of the login-server client.
 */
public class KmsLog {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
