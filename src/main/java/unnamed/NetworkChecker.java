/*
 * Static helpers: one asks ConnectivityManager whether the active network is connected, one shows
 * a long toast when it is not, and one reads the display's pixel size from the resource metrics.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.widget.Toast;

import net.jallanor.PCAny.R;

public class NetworkChecker {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline, so the method returns
        // false instead of throwing.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Tells the user when there is no network. */
    public static void check(Activity activity) {
        if (!isNetworkAvailable(activity))
            Toast.makeText(activity, activity.getString(R.string.error_network), Toast.LENGTH_LONG).show();
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
