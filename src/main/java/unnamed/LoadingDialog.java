/*
 * Builds a titleless dialog from the dialog_loading layout, sets the title line's visibility and
 * the message, and leaves showing and dismissing to the caller.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import net.jallanor.PCAny.R;

/**
 * A spinner with a message, shown while a task runs. titleVisibility is the visibility of the
 * title line (View.GONE, 8, hides it).
 */
public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context, String message, int titleVisibility) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        // Back and outside taps cannot close it, so whoever shows it must dismiss it when the task
        // ends.
        setCancelable(false);
        findViewById(R.id.dialog_loading_title).setVisibility(titleVisibility);
        ((TextView) findViewById(R.id.dialog_loading_message)).setText(message);
    }
}
