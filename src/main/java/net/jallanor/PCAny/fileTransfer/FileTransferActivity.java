/*
 * Shows a two-tab screen: a PC tab hosting FileListActivityPC and a mobile tab hosting
 * FileListActivityMobile, each started as a child activity from its own Intent. onCreate builds
 * both tab indicators with createTabView, gives every tab the unselected background and a fixed
 * height, and makes tab 0 current. The activity is its own tab-change listener, and onTabChanged
 * repaints the row so only the current tab has the selected background.
 */
package net.jallanor.PCAny.fileTransfer;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import net.jallanor.PCAny.R;

public class FileTransferActivity extends TabActivity implements
		TabHost.OnTabChangeListener {

	public TabHost tabHost;

	public String tag = "FileTransferAcitivity";

	/**
	 * Inflates one tab indicator without a parent and fills in its label and icon; it joins the
	 * tab widget only when addTab places it.
	 */
	public static View createTabView(final Context context, final String text,
			Drawable drawable) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.tab_file_transfer_widget, null);
		TextView tv = (TextView) view
				.findViewById(R.id.tab_file_transfer_widget_text);
		tv.setText(text);

		ImageView iv = (ImageView) view
				.findViewById(R.id.tab_file_transfer_widget_icon);
		iv.setImageDrawable(drawable);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The cutout mode is written to the window before super.onCreate, so the first layout
		// already avoids any display cutout; the field exists only from API 28, hence the version
		// check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
			getWindow().setAttributes(lp);
		}

		super.onCreate(savedInstanceState);
		// Lets this thread do disk and network work without StrictMode penalties.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		Log.i(tag, "onCreate()");

		tabHost = getTabHost();

		tabHost.setOnTabChangedListener(this);

		Intent serverLIstIntent = new Intent(this, FileListActivityPC.class);
		serverLIstIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Intent clientListIntent = new Intent(this, FileListActivityMobile.class);
		clientListIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		View tabPC = createTabView(tabHost.getContext(), "PC",
				getResources().getDrawable(R.drawable.ic_windows_logo));
		tabHost.addTab(tabHost.newTabSpec("pc").setIndicator(tabPC)
				.setContent(serverLIstIntent));

		View tabMobile = createTabView(tabHost.getContext(), "MOBILE",
				getResources().getDrawable(R.drawable.ic_android_mobile));

		tabHost.addTab(tabHost.newTabSpec("mobile").setIndicator(tabMobile)
				.setContent(clientListIntent));

		// Density turns the 48 dp tab height into pixels, so density 2.0 gives 96 px; the
		// indicators already have layout params to change because addTab has added them to the
		// widget.
		final float scale = getResources().getDisplayMetrics().density;

		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			tabHost.getTabWidget().getChildAt(i)
					.setBackgroundColor(Color.parseColor("#A3AFC9"));
			tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = (int) (48 * scale);

		}

		// Tab 0 is the PC tab, added first; its background is set here because the loop gave every
		// tab the unselected color.
		tabHost.getTabWidget().setCurrentTab(0);

		tabHost.getTabWidget().getChildAt(0)
				.setBackgroundColor(Color.parseColor("#edf1f4"));
	}

	@Override
	public void onTabChanged(String tabId) {
		// Resetting every tab first removes the old highlight without tracking which tab had it.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			tabHost.getTabWidget().getChildAt(i)
					.setBackgroundColor(Color.parseColor("#A3AFC9"));
		}
		tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab())
				.setBackgroundColor(Color.parseColor("#edf1f4"));
	}
}
