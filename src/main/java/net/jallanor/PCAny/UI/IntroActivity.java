/*
 * Runs the startup screen: it asks for storage or media permissions, loads server information,
 * then decides whether the installed version may go on. onCreate requests any missing permissions;
 * ServerInfoTask starts right away if none are missing, otherwise only after
 * onRequestPermissionsResult sees every permission granted. The task loads the data off the main
 * thread, and onPostExecute then shows a server-failure dialog, a forced or optional update
 * dialog, or opens LoginActivity. isVersionUpToDate and onPostExecute share the forceUpdate flag.
 */
package net.jallanor.PCAny.UI;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import java.util.ArrayList;
import java.util.List;

import net.jallanor.PCAny.R;
import net.jallanor.PCAny.jallanor.Jallanor_Protocol;

import unnamed.ServerInfo;
import unnamed.UpdateDialog;

public class IntroActivity extends AppCompatActivity {
    /**
     * Permission set used below API 33.
     */
    public static final String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Permission set used from API 33 (TIRAMISU) on, the level where these four permissions exist.
     */
    public static final String[] mediaPermissions = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.POST_NOTIFICATIONS
    };
    public ServerInfo serverInfo;
    /**
     * Set only by isVersionUpToDate; read by onPostExecute right after that call.
     */
    public boolean forceUpdate = false;
    public UpdateDialog m_clUpdateDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        serverInfo = ServerInfo.getInstance();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // True means nothing had to be requested, so the task can start now; otherwise it
            // starts from onRequestPermissionsResult.
            if(requestPermissionsIfNeeded(this, 1, mediaPermissions))
                new ServerInfoTask().execute();
        }
        else
        {
            if(requestPermissionsIfNeeded(this, 1, storagePermissions))
                new ServerInfoTask().execute();
        }

    }

    /**
     * Returns false only when a request dialog was launched. It returns true when every permission
     * is already granted, or when the activity is already destroyed. Example: if only
     * READ_MEDIA_AUDIO is missing, one name is requested and false is returned.
     */
    public static boolean requestPermissionsIfNeeded(Activity activity, final int requestCode, final String... permissions)
    {
        String[] _permissions = filterDeniedPermissions(activity, permissions);
        if(_permissions.length > 0 && !activity.isDestroyed())
        {
            ActivityCompat.requestPermissions(activity, _permissions, requestCode);
            return false;
        }
        return true;
    }

    public static String[] filterDeniedPermissions(Context context, String... permissions)
    {
        List<String> retVal = new ArrayList<String>();
        if(context == null)
        {
            String[] strPerm = new String[1];
            return retVal.toArray(strPerm);
        }
        for(String permission : permissions)
        {
            // Keeps only the permissions not yet granted, in their given order.
            if(PermissionChecker.checkSelfPermission(context,permission) != PackageManager.PERMISSION_GRANTED)
                retVal.add(permission);
        }
        return retVal.toArray(new String[retVal.size()]);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request code 1 matches the one passed from onCreate. One denial shows the dialog and
        // stops. An empty grantResults array skips the loop, so the task still starts.
        if(requestCode == 1) {
            for(int grantRes : grantResults) {
                if(grantRes == PackageManager.PERMISSION_DENIED) {
                    // 여기서 권한 허용 안함 다이얼로그 띄우기
                    showPermissionDeniedDialog();
                    return;
                }
            }

            new ServerInfoTask().execute();

        }
    }

    /**
     * Returns true when the installed version code is at least the server's. Otherwise it returns
     * false and may set forceUpdate. Example: installed 10, server 12 gives false, and forceUpdate
     * becomes true only if requiresForceUpdate(10) holds. A NameNotFoundException also gives false
     * and leaves forceUpdate unchanged.
     */
    public final boolean isVersionUpToDate() {
        boolean retVal = false;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            int versionCode;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                // getLongVersionCode holds versionCodeMajor in its upper 32 bits; the int cast
                // keeps only the lower versionCode part.
                versionCode = (int)info.getLongVersionCode();
            }
            else
            {
                versionCode = info.versionCode;
            }

            Log.v("PCAny", String.format("[UI] checkVersion <versionCode : %d><serverVersionCode : %d>", versionCode, serverInfo.getServerVersionCode()));

            if(versionCode >= serverInfo.getServerVersionCode()) {
                retVal = true;
            } else if(serverInfo.requiresForceUpdate(versionCode)) {
                Log.v("PCAny", String.format("[UI] checkVersion <forceUpdate : %b>", versionCode, serverInfo.requiresForceUpdate(versionCode)));
                forceUpdate = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.v("PCAny", String.format("[UI] checkVersion error <error : %s>", e.toString()));
        }

        return retVal;
    }

    public void showFailServerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dialog_notice));
        builder.setMessage(getResources().getString(R.string.error_fail_server2));
        builder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.show();
    }

    public void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dialog_notice));
        builder.setMessage(getResources().getString(R.string.dialog_single_fail_permissions));
        builder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.show();
    }

    public class ServerInfoTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        public Boolean doInBackground(Void... params) {
            boolean retVal;
            try {
                // If load throws, the one-second sleep is skipped; onPostExecute decides by
                // serverInfo.getData(), not by this value.
                retVal = serverInfo.load(IntroActivity.this, false);
                // Adds one second after a load that did not throw, before the result is shown.
                Thread.sleep(1000);
            }
            catch(Exception e) {
                retVal = false;
            }
            return retVal;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // With no server data, the only way on is the dialog's OK button, which finishes the
            // activity.
            if(serverInfo.getData() == null)
            {
                showFailServerDialog();
            }
                else
                {
                    // The order matters: isVersionUpToDate sets the forceUpdate flag that is read
                    // next.
                    if(!isVersionUpToDate()) {
                        if(forceUpdate)
                            showForceUpdateDialog();
                        else
                            showOptionalUpdateDialog();
                    } else {
                        // The intro is finished after LoginActivity starts, so Back does not
                        // return to it.
                        Intent intent = new Intent(IntroActivity.this, LoginActivity.class);
                        startActivity(intent);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        finish();
                    }
            }
        }
    }
    /**
     * Non-cancelable, so the user can only leave by the update button. It opens the store address
     * and finishes; if startActivity throws, the trace is printed and the dialog stays open.
     */
    public final void showForceUpdateDialog() {
        m_clUpdateDialog = new UpdateDialog(this);
        m_clUpdateDialog.setCancelable(false);
        m_clUpdateDialog.setOnUpdateClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK starts the store view in its own task, apart from this activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(Jallanor_Protocol.MARKET_ADDRESS));
                    startActivity(intent);
                    finish();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
        m_clUpdateDialog.show();
    }
    /**
     * Same flow as the forced dialog, except that the dialog is dismissed before the activity
     * finishes.
     */
    public final void showOptionalUpdateDialog() {
        m_clUpdateDialog = new UpdateDialog(this);
        m_clUpdateDialog.setCancelable(false);
        m_clUpdateDialog.setOnUpdateClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(Jallanor_Protocol.MARKET_ADDRESS));
                    startActivity(intent);
                    m_clUpdateDialog.dismiss();
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        m_clUpdateDialog.show();
    }
}
