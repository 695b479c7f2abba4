/*
 * A titleless dialog from the dialog_notice layout that records whether OK closed it; the caller
 * shows it and reads isConfirmed once it has been dismissed.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import net.jallanor.PCAny.R;

/** A message with OK and cancel; both close it, and isConfirmed tells whether OK was pressed. */
public class NoticeDialog extends Dialog {
    private boolean confirmed = false;

    public NoticeDialog(Context context, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_notice);
        ((TextView) findViewById(R.id.dialog_notice_message)).setText(message);
        findViewById(R.id.dialog_notice_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before dismiss, so any dismiss handler already sees true.
                confirmed = true;
                dismiss();
            }
        });
        findViewById(R.id.dialog_notice_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Stays false when the dialog closes by cancel, back or an outside tap.
     */
    public boolean isConfirmed() {
        return confirmed;
    }
}
