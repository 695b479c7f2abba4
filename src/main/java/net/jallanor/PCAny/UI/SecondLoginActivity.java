/*
 * Checks a second access code for the current session and, on success, opens the host list. The
 * check runs on the main thread inside the click handler, which the permissive thread policy set
 * in onCreate allows. The "id" and "isBiz" extras are passed on unchanged. The "pw" extra passed
 * on holds the access code entered here, not the password received.
 */
package net.jallanor.PCAny.UI;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;

import net.jallanor.PCAny.R;

import unnamed.LoadingDialog;
import unnamed.KmsClient;

public class SecondLoginActivity extends AppCompatActivity {

	private LoadingDialog loginDialog;
	private KmsClient session;
	private String userId, password;
	private boolean isBusiness;
	private EditText accessCodeInput;
	private final String logTag = "SecondLoginActivity";

	private boolean authenticated = false;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle); 
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_authentication_key);

		// Allows all operations on the main thread, including the network call in secondLogin
		// below.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		loginDialog = new LoadingDialog(this, getResources().getString(R.string.message_login_server), 8);
		session = KmsClient.getInstance();
		Intent intent = getIntent();

		// The intent must carry extras, since getExtras is used without a null check.
		userId = intent.getExtras().getString("id");
		password = intent.getExtras().getString("pw");
		isBusiness = intent.getExtras().getBoolean("isBiz");

		((TextView) findViewById(R.id.tv_pwinfo)).setText(getResources().getString(R.string.secondPW_info));
		((TextView) findViewById(R.id.tv_pw)).setText(getResources().getString(R.string.secondPW));

		accessCodeInput = (EditText) findViewById(R.id.edittext_accesscode);

		((ImageButton) findViewById(R.id.button_connect))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String accessCode = accessCodeInput.getText().toString();
						// The loading dialog is shown before the blocking call, and it is
						// dismissed on both success and failure.
						try {
							loginDialog.show();
							// Kept in a field so the last result stays available after the click.
							authenticated = session.secondLogin(accessCode);
							if (authenticated) {
								Intent toListIntent = new Intent(SecondLoginActivity.this, RemoteListActivity.class);
								toListIntent.putExtra("id", userId);
								toListIntent.putExtra("pw", accessCode);
								toListIntent.putExtra("isBiz", isBusiness);
								startActivity(toListIntent);

								if (loginDialog != null) {
									loginDialog.dismiss();
								}
							} else {
								// 로그인 실패
								if (loginDialog != null) {
									loginDialog.dismiss();
								}

								Toast.makeText(SecondLoginActivity.this, R.string.toast_login_fail, Toast.LENGTH_LONG).show();
							}

						} catch (UnsupportedEncodingException e) {
							Log.e(logTag, e.toString());
						}
					}
				});
	}

}
