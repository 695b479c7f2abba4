/*
 * Runs the login screen: it restores the saved ID, password and business checkbox from shared
 * preferences, then on the login button starts LoginTask, which connects the KmsClient singleton
 * and calls Login off the UI thread. onPostExecute maps the returned protocol code to a message
 * code, and the Handler turns that code into navigation or an error. The "saveid" and "checkBiz"
 * preferences are written both by saveCredentials after a successful login and by onDestroy.
 * onStart and onDestroy drop the shared KmsClient, so each login attempt builds its connection
 * again.
 */
package net.jallanor.PCAny.UI;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;

import net.jallanor.PCAny.R;
import net.jallanor.PCAny.jallanor.Jallanor_Protocol;

import unnamed.KmsClient;
import unnamed.LoadingDialog;
import unnamed.NetworkChecker;
import unnamed.ServerInfo;

public class LoginActivity extends Activity {
    /** ui */
    private CheckBox idCheckBox;
    private CheckBox bizCheckBox;
    private TextInputEditText idEditText;
    private TextInputEditText passwordEditText;

    /** 로그인 상태창 텍스트 뷰 */
    private TextView messageText;

    /** 아이디/비밀번호 찾기 */
    private TextView findIdPwText;

    /** 회원가입 */
    private TextView signupText;

    /** 접속 정보 </br>
     * 메인 or 서브 */
    private ServerInfo serverInfo;

    /**
     * Set from the KmsClient singleton inside LoginTask on the background thread, then read in
     * onPostExecute to set the business or expired flag on that same instance.
     */
    private KmsClient connection;

    /** 다이얼로그 */
    LoadingDialog progressDialog;

    /**
     * 메세지 코드
     */
    private final int whatRemoteList = 1;   // 로그인 성공 -> 원격접속 목록
    private final int whatIdError = 2;      // 아이디 불일치 -> 토스트
    private final int whatServerError = 3;  // 서버 접속 실패
    /**
     * Used when the server answers with the business-auth code, and leads to SecondLoginActivity
     * rather than the remote list.
     */
    private final int whatBizLogin = 4;

    /**
     * Every outcome of a login attempt ends here, so the dialog dismissal and UI changes run
     * through one switch on msg.what.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case whatRemoteList:
                    messageText.setVisibility(View.INVISIBLE);
                    // ID, password and business flag are read again from the widgets at this
                    // moment, not taken from the LoginTask, so edits made while the task ran go to
                    // the next screen.
                    Intent remoteList = new Intent(LoginActivity.this, RemoteListActivity.class);
                    remoteList.putExtra("id", idEditText.getText().toString());
                    remoteList.putExtra("pw", passwordEditText.getText().toString());
                    remoteList.putExtra("isBiz", bizCheckBox.isChecked());

                    startActivity(remoteList);
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    break;

                case whatIdError:
                    messageText.setText(getResources().getString(R.string.error_fail_id));
                    messageText.setVisibility(View.VISIBLE);
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.error_fail_id)
                            , Toast.LENGTH_LONG).show();

                    if (progressDialog != null)
                        progressDialog.dismiss();

                    // After a failed login the singleton is dropped so the next attempt gets a
                    // fresh instance rather than a half-used connection.
                    if(KmsClient.getInstance() != null)
                        KmsClient.getInstance().remove();

                    break;

                case whatServerError:
                    messageText.setText(getResources().getString(R.string.error_fail_server));
                    messageText.setVisibility(View.VISIBLE);
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.error_fail_server)
                            , Toast.LENGTH_LONG).show();

                    if (progressDialog != null)
                        progressDialog.dismiss();

                    if(KmsClient.getInstance() != null)
                        KmsClient.getInstance().remove();

                    break;

                case whatBizLogin:
                    messageText.setVisibility(View.INVISIBLE);
                    Log.i("LoginActivity", "login biz!!!!");

                    Intent secondLogin = new Intent(LoginActivity.this, SecondLoginActivity.class);

                    secondLogin.putExtra("id", idEditText.getText().toString());
                    secondLogin.putExtra("pw", passwordEditText.getText().toString());
                    secondLogin.putExtra("isBiz", bizCheckBox.isChecked());

                    startActivity(secondLogin);
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    break;
                default:
                    messageText.setVisibility(View.INVISIBLE);
            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_login);

        // Only a reference is taken here; LoginTask loads its data lazily when getData() is still
        // null.
        serverInfo = ServerInfo.getInstance();

        idEditText = (TextInputEditText) findViewById(R.id.edittext_id);
        passwordEditText = (TextInputEditText) findViewById(R.id.edittext_password);
        idCheckBox = (CheckBox) findViewById(R.id.checkbox_id);
        bizCheckBox = findViewById(R.id.checkBiz);
        messageText = (TextView) findViewById(R.id.text_login_message);

        findIdPwText = findViewById(R.id.screen_login_find_idpw);

        findIdPwText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 아이디/비밀번호 찾기 화면으로 이동
                Uri uri = Uri.parse("https://www.remote-service.example/login/id_find.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        signupText = findViewById(R.id.screen_login_signup);

        signupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 회원가입 약관 화면으로 이동
                Uri uri = Uri.parse("https://www.remote-service.example/free/free_agree.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        // 아이디, 비밀번호 저장
        SharedPreferences pref = getSharedPreferences("saveid", 0);
        String idString = pref.getString("id", "");
        String pwString = pref.getString("password", "");
        // With no stored values these default to empty strings and false, so a first launch leaves
        // both fields blank and the box unchecked.
        boolean isCheck = pref.getBoolean("check_id", false);

        if (isCheck) {
            idCheckBox.setChecked(true);
            idEditText.setText(idString);
            passwordEditText.setText(pwString);
        }

        // Biz 체크
        SharedPreferences bizPref = getSharedPreferences("checkBiz", 0);
        boolean isBizCheck = bizPref.getBoolean("checkBiz", false);

        if (isBizCheck)
        {
            bizCheckBox.setChecked(true);
        }

        // 인터넷 상태
        if (!NetworkChecker.isNetworkAvailable(this))
        {
            // With no network the error message is queued and the activity finishes at once, so
            // the login button is never wired up for this instance.
            handler.sendEmptyMessage(whatServerError);
            finish();
        }

        // 로그인 시도중 창
        progressDialog = new LoadingDialog(this, getResources().getString(R.string.message_login_server), 8);

        findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before the task starts and is dismissed in every Handler
                // branch except the default one.
                progressDialog.show();
                String ID = idEditText.getText().toString();
                String PW = passwordEditText.getText().toString();
                boolean isBiz = bizCheckBox.isChecked();

                // ID, password and business flag are captured here, so the task works on a
                // snapshot of the fields taken when the button is tapped.
                new LoginTask(ID, PW, isBiz).execute();
            }
        });
    }

    /**
     * Returns the short result code from KmsClient.Login, or -1 when connecting fails or an
     * exception is thrown before Login returns; -1 reaches the default branch of onPostExecute and
     * shows the server error.
     */
    private class LoginTask extends AsyncTask<Void, Void, Short> {
        String id, password;
        boolean isBiz;

        LoginTask(String id, String password, boolean isBiz) {
            this.id = id;
            this.password = password;
            this.isBiz = isBiz;
        }

        /** 서버 접속, 로그인 */
        @Override
        protected Short doInBackground(Void... params) {
            short nError = -1;

            try {
                // Loads server information on the worker thread only when nothing is loaded yet;
                // the boolean passed to load is kept as it stands.
                if (serverInfo.getData() == null)
                    serverInfo.load(LoginActivity.this, false);

                connection = KmsClient.getInstance();
                String ip = serverInfo.getLoginHost();
                int port = serverInfo.getLoginPort();

                // Business login changes only the host; the port stays the one from
                // getLoginPort().
                if (isBiz)
                {
                    ip = serverInfo.getBizLoginHost();
                }

                // With no existing instance, the two-argument getInstance is given the host and
                // port and Connect is not called; an existing instance is told to Connect to the
                // chosen address.
                if (connection == null)
                {
                    connection = KmsClient.getInstance(ip, port);
                }
                else
                {
                    boolean isConnectionSuccess = connection.Connect(ip, port);
                    if (!isConnectionSuccess) {
                        Log.v("LoginActivity", "[Viewer->Server] connect to Server failed");
                        return -1;
                    }
                }

                // Reached only after a connection was obtained; whatever code Login returns is
                // passed to onPostExecute without change.
                nError = connection.Login(id, password);
            } catch (Exception e) {
                // The exception is only logged; nError keeps -1 unless Login had already returned,
                // so a throw before login reports a server error.
                Log.v("LoginActivity", String.format("[Viewer->Server] connect to Server failed [error : %s]", e.toString()));
            }

            return nError;
        }

        /** UI 업데이트 */
        @Override
        protected void onPostExecute(Short result) {
            super.onPostExecute(result);
            // The result is always a boxed short from doInBackground, so unboxing in this switch
            // cannot meet null.
            switch (result) {
                case Jallanor_Protocol.NMS_C_LOGIN_AUTH_BUSINESS_OK:
                    connection.setBusiness(true);
                    // The flag passed is the inverse of the checkbox: unchecked means clean, which
                    // stores empty strings and check_id false.
                    saveCredentials(id, password, !idCheckBox.isChecked());   // Preference 에 아이디, 비밀번호 저장
                    handler.sendEmptyMessage(whatBizLogin);
                    break;
                case Jallanor_Protocol.NMS_C_LOGIN_AUTH_EXPIRED:   // 기간 만료된 아이디 -> 원격 접속 목록 화면으로 접속
                    connection.setExpired(true);
                    saveCredentials(id, password, !idCheckBox.isChecked());   // Preference 에 아이디, 비밀번호 저장
                    handler.sendEmptyMessage(whatRemoteList);
                    break;
                case Jallanor_Protocol.NMS_C_LOGIN_AUTH_OK:
                    saveCredentials(id, password, !idCheckBox.isChecked());   // Preference 에 아이디, 비밀번호 저장
                    handler.sendEmptyMessage(whatRemoteList);
                    break;

                // Only this explicit auth-error code shows the wrong-ID message; any other unknown
                // code is treated as a server failure.
                case Jallanor_Protocol.NMS_C_LOGIN_AUTH_ERROR:
                    handler.sendEmptyMessage(whatIdError);
                    break;

                default:
                    handler.sendEmptyMessage(whatServerError);
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The singleton is removed only when the activity is really finishing, not when it is
        // destroyed for a configuration change.
        if (isFinishing() && KmsClient.getInstance() != null)
            KmsClient.getInstance().remove();

        // 아이디, 비밀번호 저장
        SharedPreferences pref = getSharedPreferences("saveid", 0);
        SharedPreferences.Editor editor = pref.edit();

        // Writes the same keys as saveCredentials from the current field contents, so the last
        // state of the checkbox wins over what was saved at login.
        if (idCheckBox.isChecked()) {
            editor.putString("id", idEditText.getText().toString());
            editor.putString("password", passwordEditText.getText().toString());
            editor.putBoolean("check_id", true);
        } else {
            editor.putString("id", "");
            editor.putString("password", "");
            editor.putBoolean("check_id", false);
        }
        // commit writes synchronously, so the values are on disk before super.onDestroy runs.
        editor.commit();

        // Biz 체크
        SharedPreferences pref2 = getSharedPreferences("checkBiz", 0);
        SharedPreferences.Editor editor2 = pref2.edit();

        editor2.putBoolean("checkBiz", bizCheckBox.isChecked());
        editor2.commit();

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // Coming back to this screen, for example from the remote list, drops any connection still
        // held, so a returning user must log in again.
        if (KmsClient.getInstance() != null)
            KmsClient.getInstance().remove();
        super.onStart();
    }

    /**
     * clean true stores empty ID and password with check_id false; clean false stores the given
     * values with check_id true, which onCreate uses to refill the fields.
     */
    private void saveCredentials(String id, String password, boolean clean) {
        SharedPreferences saveId = getSharedPreferences("saveid", 0);
        SharedPreferences.Editor editor = saveId.edit();

        if (clean) {
            editor.putString("id", "");
            editor.putString("password", "");
            editor.putBoolean("check_id", false);
        } else {
            editor.putString("id", id);
            editor.putString("password", password);
            editor.putBoolean("check_id", true);
        }
        editor.commit();
    }
}
