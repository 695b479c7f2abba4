package net.jallanor.PCAny.jallanor;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class EditTextBox extends EditText {

	public Context		context;
	public Handler		handler;
	public String		tag	= "EditTextBox";

	public EditTextBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public EditTextBox(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * This sees Back before the input method consumes it, so the handler is told even while the
	 * soft keyboard is open. It fires on key down only, then passes the event on unchanged.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {

		Log.i(tag, "onKeyDown keyCode" + keyCode);
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(tag, "keycode_back");
			if (handler != null) {
				handler.sendEmptyMessage(1002);
			}
		}

		return super.onKeyPreIme(keyCode, event);
	}

	/**
	 * The input method types into no text here: what it commits goes out as key events, which the
	 * activity sends on to the PC as it does hardware keys.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		return new BaseInputConnection(this, false);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

}
