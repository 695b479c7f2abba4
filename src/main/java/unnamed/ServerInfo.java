/*
 * Fetches a JSON document over HTTP when load is called and answers the getters from it.
 * getInstance hands out one lazily created instance, using double-checked locking on a volatile
 * field. load fills the shared Jallanor_Protocol addresses on first use, reads the whole response
 * and replaces data only after the body parses. The getters read data directly, so they need one
 * successful load first.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import net.jallanor.PCAny.R;
import net.jallanor.PCAny.jallanor.Jallanor_Protocol;

/**
 * The server info that the server-info web service hands out: the login server's host and port,
 * the business login server's host, the newest version code and whether an update is forced.
 * One instance is shared through getInstance.
 */
public class ServerInfo {
    public static volatile ServerInfo sharedInstance;
    public JSONObject data;

    public static ServerInfo getInstance() {
        // The volatile field lets the unlocked check see only a fully built instance, and the
        // second check inside the lock stops two threads from each creating one.
        if (sharedInstance == null) {
            synchronized (ServerInfo.class) {
                if (sharedInstance == null)
                    sharedInstance = new ServerInfo();
            }
        }
        return sharedInstance;
    }

    /**
     * Fetches the server info from Jallanor_Protocol.SERVER_URL, or SERVER_BIZ_URL when business is
     * true. The addresses come from the string resources server_url and server_biz_url unless
     * something set them first. Returns whether the fetch worked; getData() stays as it was when
     * it did not.
     */
    public boolean load(Context context, boolean business) {
        if (Jallanor_Protocol.SERVER_URL == null)
            Jallanor_Protocol.SERVER_URL = context.getString(R.string.server_url);
        if (Jallanor_Protocol.SERVER_BIZ_URL == null)
            Jallanor_Protocol.SERVER_BIZ_URL = context.getString(R.string.server_biz_url);

        String url = business ? Jallanor_Protocol.SERVER_BIZ_URL : Jallanor_Protocol.SERVER_URL;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and each blocking read give up after five seconds, so an unresponsive
            // server makes load fail instead of hanging.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // A non-200 answer returns false without touching data; the finally block still
            // disconnects.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            // Parsing finishes before data is assigned, so a malformed body throws into the catch
            // and the old data remains.
            data = new JSONObject(out.toString("UTF-8"));
            return true;
        } catch (Exception e) {
            Log.v("PCAny", String.format("[UI] server info load failed <url : %s><error : %s>", url, e.toString()));
            return false;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    public JSONObject getData() {
        return data;
    }

    public int getServerVersionCode() {
        // Before any successful load, data is null and these getters throw NullPointerException; a
        // missing key reads as 0, false or an empty string.
        return data.optInt("version_code");
    }

    /** The update is forced when the service says so and versionCode is older than its newest. */
    public boolean requiresForceUpdate(int versionCode) {
        // With force_update true and version_code 120, a caller at 119 must update and one at 120
        // need not; a missing force_update reads as false.
        return data.optBoolean("force_update") && versionCode < getServerVersionCode();
    }

    public String getLoginHost() {
        return data.optString("login_host");
    }

    public int getLoginPort() {
        return data.optInt("login_port");
    }

    public String getBizLoginHost() {
        return data.optString("biz_login_host");
    }
}
