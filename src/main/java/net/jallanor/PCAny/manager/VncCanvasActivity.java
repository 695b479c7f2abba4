/*
 * Runs one remote-desktop session. onCreate lays out the canvas and text box, routes touches
 * through a GestureDetector into clicks, pans and flings, and starts the canvas's connect thread
 * with two callbacks: after, which computes fitScale once connected, and finishConnecting, which
 * applies it. The activity is also the file transfer's ProgressReporter: the transfer side calls
 * startProgress, setCurrentFile, setPercent, endProgress and onResult from any thread, and each of
 * them moves to the UI thread before touching dialogs. File lists come back through onNewIntent,
 * and the options menu sends key, monitor, resolution, option and transfer requests through
 * vncCanvas.
 */
package net.jallanor.PCAny.manager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;

import net.jallanor.PCAny.R;
import net.jallanor.PCAny.UI.RemoteListActivity;
import net.jallanor.PCAny.fileTransfer.FileData;
import net.jallanor.PCAny.fileTransfer.FileTransferActivity;
import net.jallanor.PCAny.fileTransfer.PCFileData;
import net.jallanor.PCAny.jallanor.EditTextBox;
import net.jallanor.PCAny.jallanor.JallanorWakeLock;
import net.jallanor.PCAny.jallanor.Jallanor_KeyListner;
import net.jallanor.PCAny.jallanor.Jallanor_defineKeyEvent;
import net.jallanor.PCAny.jallanor.ResolutionData;
import net.jallanor.PCAny.jallanor.configurationBean;

import unnamed.ColorModel;
import unnamed.ConnectionParams;
import unnamed.DialogLauncher;
import unnamed.FileTransferController;
import unnamed.FileTransferManager;
import unnamed.FlingRunnable;
import unnamed.ProgressReporter;

/**
 * The screen of a connected session: the remote desktop in a VncCanvas, an EditTextBox for the
 * soft keyboard, and a menu that reaches the canvas's own calls.
 */
public class VncCanvasActivity extends AppCompatActivity implements ProgressReporter {

	/**
	 * The scale that fits the remote screen into this one; VncCanvas writes it on a new
	 * framebuffer size.
	 */
	public static float fitScale = 1.0f;

	public VncCanvas vncCanvas;
	public EditTextBox textBox;
	public configurationBean configuration;
	public GestureDetector gestureDetector;
	public FlingRunnable flinger;
	/**
	 * Counts the runs of openFileTransfer and is reset to 0 each time the menu item is chosen. The
	 * first run is posted at once and each miss reposts after 500 ms, so the 20th run, about 9.5 s
	 * later, gives up with a toast.
	 */
	public int transferWaits;

	/** Special keys of the menu, in the order of R.array.screen_special_keys: keysym, modifiers. */
	public static final int[][] SPECIAL_KEYS = {
			{ Jallanor_defineKeyEvent.VK_DELETE, Jallanor_defineKeyEvent.CTRL_MASK | Jallanor_defineKeyEvent.ALT_MASK },
			{ Jallanor_defineKeyEvent.VK_ESCAPE, 0 },
			{ Jallanor_defineKeyEvent.VK_TAB, 0 },
			{ Jallanor_defineKeyEvent.VK_TAB, Jallanor_defineKeyEvent.ALT_MASK },
			{ Jallanor_defineKeyEvent.VK_LWIN, 0 },
			{ Jallanor_defineKeyEvent.VK_HOME, 0 },
			{ Jallanor_defineKeyEvent.VK_END, 0 },
			{ Jallanor_defineKeyEvent.VK_PAGE_UP, 0 },
			{ Jallanor_defineKeyEvent.VK_PAGE_DOWN, 0 },
			{ Jallanor_defineKeyEvent.VK_INSERT, 0 },
			{ Jallanor_defineKeyEvent.VK_DELETE, 0 },
			{ Jallanor_defineKeyEvent.VK_F1, 0 }, { Jallanor_defineKeyEvent.VK_F2, 0 },
			{ Jallanor_defineKeyEvent.VK_F3, 0 }, { Jallanor_defineKeyEvent.VK_F4, 0 },
			{ Jallanor_defineKeyEvent.VK_F5, 0 }, { Jallanor_defineKeyEvent.VK_F6, 0 },
			{ Jallanor_defineKeyEvent.VK_F7, 0 }, { Jallanor_defineKeyEvent.VK_F8, 0 },
			{ Jallanor_defineKeyEvent.VK_F9, 0 }, { Jallanor_defineKeyEvent.VK_F10, 0 },
			{ Jallanor_defineKeyEvent.VK_F11, 0 }, { Jallanor_defineKeyEvent.VK_F12, 0 } };
	/**
	 * Created on the main thread and bound to its looper, so messages run on the UI thread.
	 * textBox and flinger both get this handler, and what 1002 hides the soft keyboard.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1002) {
				hideKeyboard();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The canvas writes pointer and key events from the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// The layout must be set before findViewById, which otherwise returns null.
		setContentView(R.layout.activity_vnc_canvas);
		vncCanvas = (VncCanvas) findViewById(R.id.vnc_canvas);
		textBox = (EditTextBox) findViewById(R.id.vnc_text_box);

		// One listener takes both the typed text and the taps on the box, and is built around
		// vncCanvas.
		Jallanor_KeyListner keyListener = new Jallanor_KeyListner(vncCanvas);
		textBox.addTextChangedListener(keyListener);
		textBox.setOnClickListener(keyListener);
		textBox.setHandler(handler);

		flinger = new FlingRunnable(this, handler);
		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Any new touch stops a running fling. Returning true makes onTouch report the
				// down as consumed, so the view keeps getting the rest of the gesture.
				flinger.stop();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Fires only once the double-tap timeout has passed, so a left click is a tap that
				// was not part of a double tap.
				click(e, false);
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// A long press is sent as a right click.
				click(e, true);
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX and distanceY are the last position minus the new one, truncated to
				// whole pixels; pan's result tells the detector whether the scroll was taken.
				return vncCanvas.pan((int) distanceX, (int) distanceY);
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// velocity in pixels per second, the fling moves by pixels per 20 ms
				flinger.start(-velocityX / 50, -velocityY / 50, null);
				return true;
			}
		});
		// the fit needs the canvas's size: build it again whenever that size changes
		vncCanvas.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				// Skipped before the connection has a frameUpdater, and on layouts that only move
				// the canvas without resizing it.
				if (vncCanvas.frameUpdater != null
						&& (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop))
					finishConnecting.run();
			}
		});
		vncCanvas.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch on the canvas goes through the detector, whose result says whether
				// the event was used.
				return gestureDetector.onTouchEvent(event);
			}
		});

		configuration = configurationBean.getInstance();
		// fitScale is static, so the zoomer starts at whatever value it last held, 1.0 at first.
		vncCanvas.zoomer = new DialogLauncher(fitScale);
		// The canvas must be initialized with both callbacks before its connect thread starts.
		vncCanvas.initializeCanvas(new ConnectionParams(configuration), finishConnecting, after);
		vncCanvas.startConnectThread();
		JallanorWakeLock.acquireFullWakeLock(this);
		((FileTransferApplication) getApplication()).setProgressReporter(this);
	}

	@Override
	public void onDestroy() {
		JallanorWakeLock.releaseCpuLock();
		// leaving the session closes the transfer sockets
		if (vncCanvas.fileTransfer != null) {
			// onDisconnect runs before FileTransferManager.release, and both run only when a
			// transfer was opened.
			vncCanvas.fileTransfer.onDisconnect();
			FileTransferManager.release();
		}
		super.onDestroy();
	}

	/** The file lists' requests: 17 receives the PC entries of "fileList", 0 sends the phone's. */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The request is -1 when the intent carries none, which matches neither branch.
		int request = intent.getIntExtra("request", -1);
		if (request == 17) {
			ArrayList<PCFileData> files = intent.getParcelableArrayListExtra("fileList");
			// The count passed is the number of entries picked.
			transferController().onReceiveRequest(17, files, files.size());
		} else if (request == 0) {
			ArrayList<FileData> files = intent.getParcelableArrayListExtra("fileList");
			// a checked folder goes with every folder and file under it, each right after its folder
			for (int i = 0; i < files.size(); i++) {
				File[] inside = new File(files.get(i).getPath()).listFiles();
				for (int j = 0; inside != null && j < inside.length; j++) {
					FileData entry = new FileData();
					entry.setName(inside[j].getName());
					entry.setPath(inside[j].getPath());
					entry.setSize(inside[j].length());
					// The parent's info is the prefix, and folders get a trailing slash so their
					// own children append cleanly.
					entry.setInfo(files.get(i).getInfo() + inside[j].getName() + (inside[j].isDirectory() ? "/" : ""));
					files.add(i + 1 + j, entry);
				}
			}
			transferController().onSendRequest(0, files);
		}
	}

	public FileTransferController transferController() {
		return ((FileTransferApplication) getApplication()).getTransferController();
	}

	/** The transfer's progress: file name, count and percent, with cancel and pause/resume. */
	public ProgressDialog progressDialog;

	@Override
	public void startProgress() {
		// Posted to the UI thread, since reporter calls may come from other threads.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A second start while a dialog is showing keeps that dialog.
				if (progressDialog != null && progressDialog.isShowing())
					return;
				progressDialog = new ProgressDialog(VncCanvasActivity.this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// Max is 100, so setPercent values map directly onto the bar.
				progressDialog.setMax(100);
				progressDialog.setMessage("");
				// Not cancelable: Back leaves the dialog open, and only the buttons or endProgress
				// close it.
				progressDialog.setCancelable(false);
				progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								transferController().onAbort();
							}
						});
				progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.transfer_pause),
						(DialogInterface.OnClickListener) null);
				progressDialog.show();
				// pause and resume leave the dialog open
				final Button pause = progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
				pause.setOnClickListener(new View.OnClickListener() {
					// Starts false for each new dialog; each click toggles it and swaps the label.
					boolean paused;

					@Override
					public void onClick(View v) {
						paused = !paused;
						if (paused)
							transferController().onPause(0);
						else
							transferController().onResume(0);
						pause.setText(paused ? R.string.transfer_resume : R.string.transfer_pause);
					}
				});
			}
		});
	}

	@Override
	public void setCurrentFile(final String name, final int count, final int total) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Calls made before startProgress or after endProgress are dropped.
				if (progressDialog != null) {
					progressDialog.setTitle(name);
					progressDialog.setMessage(count + " / " + total);
				}
			}
		});
	}

	@Override
	public void setPercent(final int percent) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null)
					progressDialog.setProgress(percent);
			}
		});
	}

	@Override
	public void endProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					// Cleared, so the next startProgress builds a new dialog and late updates are
					// dropped.
					progressDialog = null;
				}
			}
		});
	}

	/**
	 * 18 asks resume, overwrite or skip (and whether for all), 1 reports a file that can't be had,
	 * 1001 and 1002 the end of a send and a receive, 2000 to 2007 errors.
	 */
	@Override
	public void onResult(final int type, final String param) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (type == 18) {
					// Resume, overwrite and skip answer 19, 20 and 21, each with the check box's
					// state at click time.
					CheckBox applyAll = new CheckBox(VncCanvasActivity.this);
					applyAll.setText(R.string.transfer_apply_all);
					new AlertDialog.Builder(VncCanvasActivity.this)
							.setMessage(getString(R.string.transfer_exist, param)).setView(applyAll)
							.setCancelable(false)
							.setPositiveButton(R.string.transfer_resume, existAnswer(19, applyAll))
							.setNeutralButton(R.string.transfer_overwrite, existAnswer(20, applyAll))
							.setNegativeButton(R.string.transfer_skip, existAnswer(21, applyAll)).show();
				} else if (type == 1) {
					new AlertDialog.Builder(VncCanvasActivity.this)
							.setMessage(getString(R.string.transfer_unavailable, param)).setCancelable(false)
							.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Acknowledging an unavailable file answers onExistChoice(1).
									transferController().onExistChoice(1);
								}
							}).show();
				} else if (type == 1001 || type == 1002) {
					Toast.makeText(VncCanvasActivity.this, type == 1001 ? R.string.transfer_upload_done
							: R.string.transfer_download_done, Toast.LENGTH_LONG).show();
				} else if (type >= 2000 && type <= 2007) {
					// type - 2000 indexes transfer_errors: 2000 gives entry 0 and 2007 entry 7, so
					// the array needs at least eight items.
					Toast.makeText(VncCanvasActivity.this,
							getResources().getStringArray(R.array.transfer_errors)[type - 2000], Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	public DialogInterface.OnClickListener existAnswer(final int answer, final CheckBox applyAll) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				transferController().onExistAnswer(answer, applyAll.isChecked());
			}
		};
	}

	/** Shows the remote screen at fitScale; posted when the display starts and on a new size. */
	public Runnable finishConnecting = new Runnable() {
		@Override
		public void run() {
			// Rebuilt with the current fitScale, so zooming starts from the fitted scale.
			vncCanvas.zoomer = new DialogLauncher(fitScale);
			Matrix matrix = new Matrix();
			// Centres the image before scaling, and postScale then scales this offset too. E.g. a
			// view width of 1080 and an image width of 1920 give -420, which a fitScale of 0.5
			// turns into -210.
			matrix.setTranslate((vncCanvas.getWidth() - vncCanvas.getImageWidth()) / 2.0f,
					(vncCanvas.getHeight() - vncCanvas.getImageHeight()) / 2.0f);
			matrix.postScale(fitScale, fitScale);
			vncCanvas.setImageMatrix(matrix);
			vncCanvas.centerView();
			vncCanvas.requestRedraw();
		}
	};

	/** Once connected: the first fit of the PC's screen into this one. */
	public Runnable after = new Runnable() {
		@Override
		public void run() {
			// Takes the smaller of the two ratios, so the whole framebuffer fits both ways; e.g.
			// 1280/1920 = 0.667 against 720/1200 = 0.6 gives 0.6.
			float scale = (float) vncCanvas.remoteWidth / vncCanvas.rfb.fbWidth;
			if (scale > (float) vncCanvas.remoteHeight / vncCanvas.rfb.fbHeight)
				scale = (float) vncCanvas.remoteHeight / vncCanvas.rfb.fbHeight;
			fitScale = scale;
			finishConnecting.run();
		}
	};

	/** A press and a release at the tapped point of the remote screen. */
	public void click(MotionEvent e, boolean right) {
		// obtain copies the event, so translating never changes the one the detector holds; the
		// translated event is recycled once both calls are done.
		MotionEvent event = vncCanvas.translateEvent(MotionEvent.obtain(e));
		// A press with the left button for a tap or the right for a long press, then a release
		// with no buttons.
		vncCanvas.handleTouchEvent(event, event.getMetaState(), !right, right);
		vncCanvas.handleTouchEvent(event, event.getMetaState(), false, false);
		event.recycle();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The menu key and ACTION_MULTIPLE events skip the canvas and go to the normal dispatch,
		// which opens the menu or delivers text. All other keys go to the canvas first and fall
		// through only when it returns false.
		if (event.getKeyCode() != KeyEvent.KEYCODE_MENU && event.getAction() != KeyEvent.ACTION_MULTIPLE
				&& vncCanvas.handleLocalKey(event.getKeyCode(), event))
			return true;
		return super.dispatchKeyEvent(event);
	}

	public void showKeyboard() {
		// Focuses the box first, since the input method is shown only for the focused view.
		textBox.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(textBox, 0);
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(textBox.getWindowToken(), 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.vnc_canvas, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The monitor item appears only when the configuration's monitor total is more than one.
		menu.findItem(R.id.menu_monitor).setVisible(configuration.getTotalMonotor() > 1);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_keyboard) {
			showKeyboard();
		} else if (id == R.id.menu_special_keys) {
			showSpecialKeys();
		} else if (id == R.id.menu_monitor) {
			showMonitors();
		} else if (id == R.id.menu_resolution) {
			// Requests the list for the selected monitor, then shows whatever
			// vncCanvas.resolutions holds 500 ms later.
			vncCanvas.sendResolutionInfo(configuration.getSelectMonotor());
			// the PC's list arrives on the canvas's command thread
			handler.postDelayed(showResolutions, 500);
		} else if (id == R.id.menu_options) {
			showOptions();
		} else if (id == R.id.menu_language) {
			vncCanvas.changeLanguage();
		} else if (id == R.id.menu_refresh) {
			vncCanvas.requestFrameUpdate();
		} else if (id == R.id.menu_file_transfer) {
			// Flushes the canvas's output, then polls with openFileTransfer from a fresh count.
			vncCanvas.flushOutput();
			transferWaits = 0;
			handler.post(openFileTransfer);
		} else if (id == R.id.menu_exit) {
			vncCanvas.disconnect();
			Intent intent = new Intent(this, RemoteListActivity.class);
			// CLEAR_TOP with SINGLE_TOP returns to an existing RemoteListActivity and closes the
			// activities above it, instead of starting another.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void showSpecialKeys() {
		new AlertDialog.Builder(this).setTitle(R.string.screen_menu_special_keys)
				.setItems(R.array.screen_special_keys, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the row index; e.g. row 0 sends Delete with Ctrl and Alt.
						int[] key = SPECIAL_KEYS[which];
						// A press, then a release with the same modifiers, as a single keystroke.
						vncCanvas.sendKey(key[0], key[1], Jallanor_defineKeyEvent.KEY_PRESSE);
						vncCanvas.sendKey(key[0], key[1], Jallanor_defineKeyEvent.KEY_RELEASE);
					}
				}).show();
	}

	public void showMonitors() {
		String[] monitors = new String[configuration.getTotalMonotor()];
		for (int i = 0; i < monitors.length; i++)
			monitors[i] = getString(R.string.screen_monitor_item, i + 1);
		new AlertDialog.Builder(this).setTitle(R.string.screen_menu_monitor)
				.setSingleChoiceItems(monitors, configuration.getSelectMonotor(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						configuration.setSelectMonotor(which);
						vncCanvas.sendMonitorChange(which);
						dialog.dismiss();
					}
				}).show();
	}

	public Runnable showResolutions = new Runnable() {
		@Override
		public void run() {
			// Copied to an array, so the choice indexes the same entries that were shown.
			final ResolutionData[] list = vncCanvas.resolutions.toArray(new ResolutionData[0]);
			String[] items = new String[list.length];
			for (int i = 0; i < list.length; i++)
				items[i] = list[i].getWidth() + " x " + list[i].getHeight();
			new AlertDialog.Builder(VncCanvasActivity.this).setTitle(R.string.screen_menu_resolution)
					.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							vncCanvas.sendResolutionChange(configuration.getSelectMonotor(),
									list[which].getWidth(), list[which].getHeight());
						}
					}).show();
		}
	};

	public void showOptions() {
		// The three rows, in R.array.screen_options order: full colour (any mode but "256"),
		// shared background and locked PC.
		final boolean[] checked = { !"256".equals(configuration.getColorMode()),
				configuration.IsShareBackground(), configuration.IsLockRemotePC() };
		new AlertDialog.Builder(this).setTitle(R.string.screen_menu_options)
				.setMultiChoiceItems(R.array.screen_options, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// Only the local array changes; nothing is applied until OK, and Cancel
						// drops the edits.
						checked[which] = isChecked;
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The colour box maps back to "24bit" or "256". The change is stored, then
						// the colour model is rebuilt from it and the options are sent.
						configuration.setValues(checked[0] ? "24bit" : "256", checked[1], checked[2]);
						configuration.setChanged(true);
						vncCanvas.setColorModel(ColorModel.valueOf(new ConnectionParams(configuration).getColorModelName()));
						vncCanvas.sendOptionChange(configuration);
					}
				})
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Opens the file transfer once the PC has agreed to the request that flushOutput sent and the
	 * transfer's command socket is connected.
	 */
	public Runnable openFileTransfer = new Runnable() {
		@Override
		public void run() {
			// Runs on the UI thread through handler; connected is polled, not waited on.
			if (vncCanvas.fileTransfer != null && vncCanvas.fileTransfer.connected) {
				startActivity(new Intent(VncCanvasActivity.this, FileTransferActivity.class));
			} else if (++transferWaits < 20) {
				handler.postDelayed(this, 500);
			} else {
				Toast.makeText(VncCanvasActivity.this, R.string.screen_file_transfer_refused, Toast.LENGTH_LONG).show();
			}
		}
	};
}
