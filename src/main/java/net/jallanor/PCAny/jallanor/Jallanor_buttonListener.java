/*
 * Carries press, toggle and lock flags and a click count; onClick itself does nothing.
 */
package net.jallanor.PCAny.jallanor;

import android.view.View;

public class Jallanor_buttonListener implements View.OnClickListener {

	public boolean pressed = false;
	public boolean toggled = false;
	public boolean locked  = false;

	public int clickCount = 0;

	@Override
	public void onClick(View v) {
	}
}
