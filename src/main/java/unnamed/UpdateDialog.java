/*
 * Builds a titleless dialog from the dialog_update layout; because the content view is set in the
 * constructor, setOnUpdateClickListener can attach the update action any time after construction.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import net.jallanor.PCAny.R;

/** Tells that a newer version is out; its update button runs the listener set here. */
public class UpdateDialog extends Dialog {
    public UpdateDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_update);
    }

    public void setOnUpdateClickListener(View.OnClickListener listener) {
        findViewById(R.id.dialog_update_button).setOnClickListener(listener);
    }
}
