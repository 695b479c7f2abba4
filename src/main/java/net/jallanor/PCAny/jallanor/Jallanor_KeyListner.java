/*
 * Takes a VncCanvas at construction and implements the text-change and click callbacks, each with
 * an empty body, so attaching it as a TextWatcher or click listener has no effect on input or
 * clicks.
 */
package net.jallanor.PCAny.jallanor;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import net.jallanor.PCAny.manager.VncCanvas;

public class Jallanor_KeyListner implements TextWatcher, View.OnClickListener {

	public boolean		flag	= false;
	public VncCanvas	vncCanvas;

	public Jallanor_KeyListner(VncCanvas canvas) {
		vncCanvas = canvas;
	}

	@Override
	public void afterTextChanged(Editable arg0) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

}
