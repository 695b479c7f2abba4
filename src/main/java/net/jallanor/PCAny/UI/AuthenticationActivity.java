/*
 * Shows an access-code screen and checks the entered code against the shared RfbClient on a
 * background thread. AuthTask turns the result of authenticate into a message code, and the
 * handler turns each code into a UI action on the main thread. A success opens VncCanvasActivity.
 * A wrong code or a server error shows a toast and closes this screen. When the activity is really
 * finishing, onDestroy closes the RfbClient sockets.
 */
package net.jallanor.PCAny.UI;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import net.jallanor.PCAny.R;
import net.jallanor.PCAny.manager.VncCanvasActivity;

import unnamed.AuthKeyDialog;
import unnamed.NetworkChecker;
import unnamed.RfbClient;

public class AuthenticationActivity extends AppCompatActivity {
    public RfbClient m_clRfbClient;
    public EditText m_etAccessCode;
    public InputMethodManager m_imManager;
    /**
     * Message codes posted to handler; each case in handleMessage maps one code to one UI action.
     */
    public final int MSG_OPEN_CANVAS = 1;
    public final int MSG_AUTH_SUCCESS = 2;
    public final int MSG_WRONG_PASSWORD = 3;
    public final int MSG_SERVER_ERROR = 4;
    public final int MSG_SHOW_AUTHKEY_DIALOG = 5;
    /**
     * The no-argument Handler binds to the looper of the thread that builds it, which is the main
     * thread here because fields are set up as the activity is constructed, so every case below
     * may touch views.
     */
    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler()
    {
        @SuppressLint("HandlerLeak")
        public void handleMessage(Message message)
        {
            switch(message.what)
            {
                case MSG_OPEN_CANVAS:
                {
                    Intent captureIntent = new Intent(AuthenticationActivity.this, VncCanvasActivity.class);
                    startActivity(captureIntent);
                    break;
                }
                case MSG_AUTH_SUCCESS:
                {
                    // Hides the soft keyboard opened for the access-code field before the canvas
                    // activity takes over the screen.
                    hideKeyboard();
                    Intent captureIntent = new Intent(AuthenticationActivity.this, VncCanvasActivity.class);
                    startActivity(captureIntent);
                    break;
                }
                case MSG_WRONG_PASSWORD :
                {
                    Toast.makeText(AuthenticationActivity.this, getResources().getString(R.string.error_fail_password), Toast.LENGTH_LONG).show();
                    finishActivity();
                    break;
                }
                case MSG_SERVER_ERROR :
                {
                    Toast.makeText(AuthenticationActivity.this, getResources().getString(R.string.error_fail_server), Toast.LENGTH_LONG).show();
                    finishActivity();
                    break;
                }
                case MSG_SHOW_AUTHKEY_DIALOG:
                {
                    showAuthKeyDialog();
                    break;
                }
                default :
                {
                    super.handleMessage(message);
                    break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_authentication_key);
        // Lets blocking calls on this thread run without StrictMode flagging them.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        m_etAccessCode = findViewById(R.id.edittext_accesscode);
        m_imManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Reuses the RfbClient created before this screen; AuthTask calls authenticate on this
        // reference.
        m_clRfbClient = RfbClient.existingInstance();
        // With no network, the server-error message is queued and the activity finishes at once;
        // the handler still shows the toast once the main loop reaches the message.
        if(!NetworkChecker.isNetworkAvailable(this))
        {
            handler.sendEmptyMessage(MSG_SERVER_ERROR);
            finish();
            return;
        }
        findViewById(R.id.button_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.equals(findViewById(R.id.button_connect)))
                {
                    String code = m_etAccessCode.getText().toString();
                    // An empty field never reaches the server; it only opens the dialog asking for
                    // the key.
                    if(code.length()==0)
                    {
                        handler.sendEmptyMessage(MSG_SHOW_AUTHKEY_DIALOG);
                    }
                    else
                    {
                        // The code travels to doInBackground as strings[0], keeping the
                        // authenticate call off the main thread.
                        new AuthTask().execute(code);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Sockets are closed only on a real exit, not when the system destroys the activity to
        // recreate it, because the RfbClient outlives this screen.
        if (isFinishing()) {
            if (RfbClient.existingInstance() != null) {
                RfbClient conn = RfbClient.existingInstance();
                conn.closeSockets();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onRestart() {
        // Coming back to this screen, for example from the canvas, closes it; since isFinishing is
        // then true, onDestroy also closes the sockets.
        finish();
        super.onRestart();
    }

    public void showAuthKeyDialog()
    {
        String msg = getResources().getString(R.string.message_input_authkey);
        AuthKeyDialog authKeyDialog = new AuthKeyDialog(AuthenticationActivity.this, msg);
        if (!authKeyDialog.isShowing())
            authKeyDialog.show();
    }

    /**
     * Returns authenticate's integer result to onPostExecute, which runs on the main thread.
     */
    public class AuthTask extends AsyncTask<String, Void, Integer> {
        //여기서 auth진행
        @Override
        public Integer doInBackground(String... strings) {
            String code = strings[0];
            int result;
            try
            {
                result = m_clRfbClient.authenticate(code);
            }
            catch(Exception e)
            {
                Log.v("PCAny", String.format("[Viewer->Server] authentication failed [error : %s]", e.toString()));
                // Any exception from authenticate is folded into -1, which onPostExecute reports as a
                // server error.
                result = -1;
            }
            return result;
        }

        @Override
        public void onPostExecute(Integer result) {
            // 0 (success), 1 (wrong code) and -1 (an exception) send a message; any other value
            // changes nothing on screen, and the user can press connect again.
            if(result == 0)
                handler.sendEmptyMessage(MSG_AUTH_SUCCESS);
            else if (result == 1)
                handler.sendEmptyMessage(MSG_WRONG_PASSWORD);
            else if (result == -1)
                handler.sendEmptyMessage(MSG_SERVER_ERROR);
            super.onPostExecute(result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
    }
    public final void hideKeyboard()
    {
        // Uses the access-code field's window token, so the keyboard is hidden for the window
        // holding that field.
        m_imManager.hideSoftInputFromWindow(m_etAccessCode.getWindowToken(), 0);
    }

    public final void finishActivity()
    {
        finish();
    }
}
