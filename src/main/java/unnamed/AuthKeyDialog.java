/*
 * Builds a titleless dialog from the dialog_authkey layout, shows the caller's message in it and
 * closes itself when OK is tapped; the caller only constructs and shows it.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import net.jallanor.PCAny.R;

/** Asks for the access key: a message and an OK button that closes it. */
public class AuthKeyDialog extends Dialog {
    public AuthKeyDialog(Context context, String message) {
        super(context);
        // Window features can only be requested before setContentView; Android throws if the order
        // is reversed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_authkey);
        ((TextView) findViewById(R.id.dialog_authkey_message)).setText(message);
        findViewById(R.id.dialog_authkey_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
