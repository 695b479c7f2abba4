/*
 * Renders a remote desktop received over an RFB-style connection into an ImageView, and forwards
 * local keys, touches and pointer moves back to the server. initializeCanvas builds three threads.
 * The connect thread, started by startConnectThread, opens the client and runs initConnection,
 * which picks a frame updater and pixel format, and then starts the event thread
 * (processServerMessages on the command channel) and the display thread (processDisplayMessages on
 * the view channel). Decoded pixels go into the frame updater's bitmapPixels and are drawn through
 * redrawTask, posted on uiHandler. Cursor, view offsets and the running flag are shared between
 * the worker threads and the UI thread, and disconnect stops both read loops at their next
 * message.
 */
package net.jallanor.PCAny.manager;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Toast;

import com.antlersoft.android.bc.BCFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.Inflater;

import net.jallanor.PCAny.R;
import net.jallanor.PCAny.jallanor.Jallanor_defineKeyEvent;
import net.jallanor.PCAny.jallanor.ResolutionData;
import net.jallanor.PCAny.jallanor.configurationBean;

import unnamed.ColorModel;
import unnamed.BufferedFrameUpdater;
import unnamed.ByteUtils;
import unnamed.ConnectionParams;
import unnamed.ContextUtils;
import unnamed.DialogLauncher;
import unnamed.DirectFrameUpdater;
import unnamed.FileTransferManager;
import unnamed.FrameUpdater;
import unnamed.NetworkChecker;
import unnamed.RfbClient;

public class VncCanvas extends ImageView {
	
	public Context context;

	public RfbClient rfb;
	public FrameUpdater frameUpdater;
	/**
	 * Volatile because both read loops poll it while disconnect clears it from another thread; the
	 * loops only test it between messages, so a blocked read continues until data arrives or the
	 * socket closes.
	 */
	public volatile boolean running = true;
	/**
	 * Makes the first redraw show the desktop name once; redrawTask clears it.
	 */
	public boolean notifyPending = true;
	/**
	 * Gates requestRedraw; it is cleared while a new framebuffer size is applied and set again by
	 * createFrameUpdater.
	 */
	public boolean updatesEnabled = true;
	/**
	 * While the camera key is held, handleMotionEvent turns motion events into right-button
	 * events.
	 */
	public boolean cameraKeyDown = false;
	
	/**
	 * Pending model: non-null means setPixelFormat still has to send it. setPixelFormat moves it
	 * into lastColorModel and sets it back to null.
	 */
	public ColorModel colorModel = ColorModel.C256;
	public ColorModel lastColorModel = null;
	/**
	 * Bytes per pixel of the applied model, passed to the rect decoders; 1 selects the palette
	 * path and any other value the 4-byte path.
	 */
	public int pixelBytes = 0; 
	/**
	 * Indexed by the unsigned value of a 1-byte pixel.
	 */
	public int[] colorPalette = null;
	
	public Paint paint;
	

	public KeyRepeatTask keyRepeater;
	public KeepAliveTask pointerRepeater;
	public Handler uiHandler = new Handler();
	public boolean pendingRefresh = false;
	/**
	 * -1 means no encoding chosen yet; setEncodings then uses 6.
	 */
	public int preferredEncoding = (-1);
	public boolean supportsRichCursor = false;
	public boolean supportsPseudoEncoding = false;
	/**
	 * For this field and jpegQuality, -1 keeps the matching pseudo-encoding out of the list that
	 * setEncodings builds.
	 */
	public int compressLevel = (-1);
	public int jpegQuality = (-1);
	/**
	 * The last list sent and its length, so that setEncodings can skip sending an identical list
	 * again.
	 */
	public int[] lastEncodings = new int[20];
	public int lastEncodingCount = 0;
	public boolean monitorInitialized = false;
	public boolean resizePending = false;
	/**
	 * Refilled from scratch by each resolution message (type 45).
	 */
	public ArrayList<ResolutionData> resolutions = new ArrayList<>();
	public boolean refreshRequested = false;
	public Thread connectThread = null;
	public Thread eventThread = null;
	public Thread displayThread = null;
	
	public FileTransferApplication fileTransferApp;
	public FileTransferManager fileTransfer;

	public ConnectionParams connectionParams;
	public DialogLauncher zoomer;
	/**
	 * Top-left corner of the visible area in framebuffer pixels, used by translateEvent, pan,
	 * panToCursor and centerView.
	 */
	public int viewOffsetX = 0;
	public int viewOffsetY = 0;
	
	/**
	 * Lets processServerMessages send the initial encodings only once.
	 */
	public boolean firstRun = true;
	public int rectCount = 0;
	public int idleCounter = 0;
	public configurationBean configuration;
	/**
	 * Set to the local screen size by the connect thread, then used as the frame updater size and
	 * to compute fitScale.
	 */
	public int remoteWidth;
	public int remoteHeight;
	/**
	 * 0 when the connection forces a full buffer, otherwise the device memory class in megabytes.
	 */
	public int memoryCapacity;
	/**
	 * In screen pixels; pan divides it by the scale and adds it to the lower scroll limit.
	 */
	public double keyboardHeight;

	static {
	try {
	System.loadLibrary("crypyo");
	} catch (Exception | UnsatisfiedLinkError e) {
	}
	}

	/**
	 * While a volume key is held, each run sends a press with repeatMask and then a release at the
	 * current cursor, and schedules itself again interval milliseconds later. handleLocalKey
	 * removes it on key-up; an IOException ends the cycle because no new post is made.
	 */
	public class KeyRepeatTask implements Runnable {
	public int interval = 100;
	public int repeatMask = 0;

	@Override
	public void run() {
	try {
	rfb.writePointerEvent(cursorX, cursorY, 0, repeatMask);
	rfb.writePointerEvent(cursorX, cursorY, 0, 0);
	uiHandler.postDelayed(this, interval);
	} catch (IOException io) {
	}
	}
	}

	/**
	 * Each run only schedules itself again on uiHandler after interval milliseconds; it sends
	 * nothing.
	 */
	public class KeepAliveTask implements Runnable {
	public int interval = 5;

	@Override
	public void run() {
	uiHandler.postDelayed(this, interval);
	}
	}

	/**
	 * Runs on the UI thread. The first run shows the desktop name, and every run asks the current
	 * frame updater to draw.
	 */
	public Runnable redrawTask = new Runnable() {
	@Override
	public void run() {
		if (notifyPending) {
			notifyPending = false;
			showDesktopName();
		}

		// Copied into a local because releaseUpdater may null the field between the check and the
		// call.
		FrameUpdater frameUpdater = VncCanvas.this.frameUpdater;
		if (frameUpdater != null)
			frameUpdater.redraw(VncCanvas.this);
		}
	};
	public int touchCount = 0;

	/**
	 * The application context is cast to FileTransferApplication, so the app must use that
	 * Application class or construction throws ClassCastException.
	 */
	public VncCanvas(Context context, AttributeSet sets) {
		super(context, sets);
		this.context = context;
		keyRepeater = new KeyRepeatTask();
		pointerRepeater = new KeepAliveTask();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		
		fileTransferApp = (FileTransferApplication) this.context
				.getApplicationContext();
	}

	/**
	 * Returns the applied model, which stays null until setPixelFormat has run once.
	 */
	public Enum getColorModel() {
		return lastColorModel;
	}

	/**
	 * Maps numeric RFB encoding ids to names; any unlisted value, including the unset -1, gives an
	 * empty string.
	 */
	private String getEncoding() {
		String encoding = "";
		switch (preferredEncoding) {
		case 0:
			encoding = "RAW";
			break;
		case 2:
			encoding = "RRE";
			break;
		case 4:
			encoding = "CoRRE";
			break;
		case 5:
			encoding = "HEXTILE";
			break;
		case 16:
			encoding = "ZRLE";
			break;
		case 6:
			encoding = "ZLIB";
			break;
		case 7:
			encoding = "TIGHT";
			break;
		}

		return encoding;
	}

	public int getImageHeight() {
		return frameUpdater.bitmapHeight;
	}

	public int getImageWidth() {
		return frameUpdater.bitmapWidth;
	}

	public int getPreferredEncoding() {
		return preferredEncoding;
	}

	/**
	 * View height in framebuffer pixels, rounded to nearest by adding 0.5 before truncating; 800
	 * px at scale 1.5 gives 533.33 + 0.5, so 533.
	 */
	public int getVisibleHeight() {
		return (int) (getHeight() / getScale() + 0.5d);
	}

	public int getVisibleWidth() {
		return (int) ((double) getWidth() / getScale() + 0.5d);
	}

	public DialogLauncher getZoomer() {
		return zoomer;
	}

	/**
	 * The menu key is consumed without being sent. The camera key records its state and then goes
	 * on to the generic key path. Volume keys become scroll-wheel presses with auto-repeat, and
	 * other keys are mapped to key symbols and sent. Returns false when not connected, so the
	 * caller can handle the key.
	 */
	public boolean handleLocalKey(int keyCode, KeyEvent event) {
		Log.d("PCAny", "processLocalKeyEvent keyCode " + keyCode);

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			if (event.getAction() == KeyEvent.ACTION_UP)
				cameraKeyDown = false;
			else
				cameraKeyDown = true;
		} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) && null != rfb) {
			Log.d("PCAny", "lsc, volume key click" + keyCode);
			int key = (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ? Jallanor_defineKeyEvent.MOUSE_BUTTON_SCROLL_DOWN
					: Jallanor_defineKeyEvent.MOUSE_BUTTON_SCROLL_UP;
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Android repeats ACTION_DOWN while a key is held; this guard makes only the first
				// one post keyRepeater, 200 ms later, so holding volume-down never stacks several
				// repeaters.
				if (keyRepeater.repeatMask != key) {
					buttonMask |= key;
					keyRepeater.repeatMask = key;
					uiHandler.postDelayed(keyRepeater, 200);
				}
			} else {
				// Release cancels a pending or running repeat and clears only this key's bit from
				// buttonMask.
				uiHandler.removeCallbacks(keyRepeater);
				keyRepeater.repeatMask = 0;
				buttonMask &= ~key;
			}

			// Sends the new mask at once, so a press scrolls one step before the 200 ms repeat
			// begins.
			try {
				rfb.writePointerEvent(cursorX, cursorY, event.getMetaState(),
						buttonMask);
			} catch (IOException ex) {
				Log.e("PCAny", "[ERRO] Exception = " + ex.toString());
			}
			return true;
		}

		if (null != rfb && rfb.initialized) {
			boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
			int meta = event.getMetaState();
			int key = 0;

			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				key = Jallanor_defineKeyEvent.VK_UP;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				key = Jallanor_defineKeyEvent.VK_DOWN;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				key = Jallanor_defineKeyEvent.VK_RIGHT;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				key = Jallanor_defineKeyEvent.VK_LEFT;
				break;
			case KeyEvent.KEYCODE_DEL:
				key = Jallanor_defineKeyEvent.VK_BACK_SPACE;
				Log.d("PCAny", "key " + key);
				break;
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				key = Jallanor_defineKeyEvent.VK_ENTER;
				break;
			case KeyEvent.KEYCODE_BACK:
				key = Jallanor_defineKeyEvent.VK_ESCAPE;
				break;
			default:
				// Printable keys are sent as their Unicode character, and meta is cleared because
				// shift is already reflected in that character.
				key = event.getUnicodeChar();
				Log.d("PCAny", "key " + key);
				meta = 0;
				break;
			}

			try {
				// When set, the next key-up is dropped unless it matches the last key sent down;
				// the flag lasts for one event either way.
				if (pendingKeyUp) {
					pendingKeyUp = false;
					if (!down && key != lastKeyCode) {
						return true;
					}
				}
				if (down) {
					lastKeyCode = key;
				}
				rfb.sendKeyWithModifiers(key, meta, down);

			} catch (Exception e) {
				Log.e("PCAny", "processLocalKeyEvent " + e.toString());
				e.printStackTrace();
			}
			return true;
		}

		return false;
	}

	/**
	 * Cursor position in framebuffer pixels, shared by the pointer, key-repeat and panning code.
	 */
	public int cursorX;
	public int cursorY;
	public int buttonMask;
	public int metaState;
	/**
	 * Holds the latest compressed zlib payload read by handleZlibRect.
	 */
	public byte[] zlibData;
	public byte[] rowBuffer = new byte[128];
	public Inflater inflater;
	/**
	 * Left takes precedence over right when building the mask. Coordinates are clamped into the
	 * framebuffer, so x = -3 becomes 0 and x = 1024 with fbWidth 1024 becomes 1023. The event is
	 * sent even when a redraw is pending, and false means there is no updater or connection yet.
	 */
	public boolean handlePointerEvent(int x, int y, int action, int modifiers,
			boolean leftButton, boolean rightButton) {
		metaState = modifiers;
		if (frameUpdater != null && rfb != null && rfb.initialized) {
			if (leftButton)
				buttonMask = Jallanor_defineKeyEvent.MOUSE_BUTTON_LEFT;
			else if (rightButton)
				buttonMask = Jallanor_defineKeyEvent.MOUSE_BUTTON_RIGHT;
			else
				buttonMask = Jallanor_defineKeyEvent.MOUSE_BUTTON_NONE;

			cursorX = x;
			cursorY = y;
			if (x < 0)
				cursorX = 0;
			else if (x >= rfb.fbWidth)
				cursorX = rfb.fbWidth - 1;

			if (y < 0)
				cursorY = 0;
			else if (y >= rfb.fbHeight)
				cursorY = rfb.fbHeight - 1;
			frameUpdater.invalidateCursor();

			// A pressed button starts pointerRepeater 5 ms later.
			if (buttonMask > 0)
				uiHandler.postDelayed(pointerRepeater, 5);
			requestRedraw();

			try {
				rfb.writePointerEvent(cursorX, cursorY, modifiers, buttonMask);
			} catch (Exception ex) {
				Log.e("PCAny", "processPointerEvent " + ex.toString());
				ex.printStackTrace();
			}

			// The view follows the cursor only while no button is held.
			if (buttonMask < 1) {
				panToCursor();
			}
			return true;
		} else {
			return false;
		}
	}

	public boolean repaintNeeded = false;
	public boolean handlePointerMotion(MotionEvent event, boolean leftButton,
			boolean rightButton) {
		return handlePointerEvent((int) event.getX(), (int) event.getY(),
				event.getAction(), event.getMetaState(), leftButton,
				rightButton);
	}

	public boolean handleMotionEvent(MotionEvent event, boolean leftButton) {
		// Holding the camera key turns the event into a right-button event.
		return handlePointerMotion(event, leftButton, cameraKeyDown);
	}

	public boolean handleTouchEvent(MotionEvent event, int modifiers,
			boolean leftButton, boolean rightButton) {
		return handlePointerEvent((int) event.getX(), (int) event.getY(),
				event.getAction(), modifiers, leftButton, rightButton);
	}

	/**
	 * Only queues a model that differs from the applied one; asking for the current model leaves
	 * colorModel as it is, so no format change is sent.
	 */
	public void setColorModel(ColorModel the_model) {
		if (lastColorModel == null || !lastColorModel.equals(the_model))
			colorModel = the_model;
	}

	/**
	 * Posts to the UI thread, so worker threads may call it; it does nothing while updates are
	 * disabled.
	 */
	public final void requestRedraw() {
		if (updatesEnabled)
			uiHandler.post(redrawTask);
	}

	public void requestFrameUpdate() {
		Log.w("PCAny", "requestFrameUpdate ");
		try {
			if (frameUpdater != null) {
				frameUpdater.requestUpdate(false);
			}
		} catch (Exception e) {
			Log.e("PCAny", "requestFrameUpdate " + e.toString());
		}
	}
	
	public void requestLanguage() {
		try {
			if (rfb != null) {
				rfb.requestServerInfo();
			}
		} catch (Exception e) {
			Log.e("PCAny", "requestLanguage " + e.toString());
		}
	}

	/**
	 * Builds the SetEncodings list with two leapfrogging indexes: an optional entry is always
	 * written at the current slot, but the count only moves past it when the entry applies, so the
	 * next value overwrites an absent one. Defaults give {6, -224, -223}, a count of 3. With
	 * compressLevel 6, jpegQuality 5 and rich cursor without pseudo support, the list is {pref,
	 * -250, -27, -240, -239, -232, -224, -223}, a count of 8.
	 */
	public void setEncodings(boolean changingColorModel) {
		Log.d("PCAny", "setEncodings");
		if (rfb != null && rfb.initialized) {
			// An unset encoding becomes 6 even on a color-model call. Otherwise a color-model call
			// returns without sending, so the first call from processServerMessages sends nothing
			// when an encoding was chosen earlier.
			if (this.preferredEncoding == (-1)) {
				this.preferredEncoding = 6; // ZLIB
			} else {
				if (changingColorModel)
					return;
			}

			int[] encodings = new int[20];
			int i = 0;
			int i1 = i + 1;
			encodings[i] = preferredEncoding;

			// RFB compression-level pseudo-encodings start at -256, so level 6 gives -250; quality
			// levels start at -32, so quality 5 gives -27.
			int compressLevel = (-256) + this.compressLevel;
			// a level below 0 (the default -1) is left out: the next value takes its place
			i = this.compressLevel >= 0 ? i1 + 1 : i1;
			encodings[i1] = compressLevel;

			int quality = (-32) + this.jpegQuality;
			i1 = this.jpegQuality >= 0 ? i + 1 : i;
			encodings[i] = quality;
			if (supportsRichCursor) {
				i = i1 + 1;
				encodings[i1] = -240; // X cursor
				i1 = i + 1;
				encodings[i] = -239; // rich cursor
				if (!supportsPseudoEncoding) {
					i = i1 + 1;
					encodings[i1] = -232; // cursor position
				} else {
					i = i1;
				}

			} else {
				i = i1;
			}

			i1 = i + 1;
			encodings[i] = -224; // last rect

			i = i1 + 1;
			encodings[i1] = -223; // new framebuffer size
			Log.d("PCAny", "EncodingNewFBSize");

			// A list is resent only if its length or any entry differs. The new array itself
			// becomes lastEncodings.
			boolean encodingsUpdated = false;
			if (i != lastEncodingCount) {
				encodingsUpdated = true;
			} else {
				for (int j = 0; j < i; j++)
					if (encodings[j] != lastEncodings[j]) {
						encodingsUpdated = true;
						break;
					}
			}
			if (encodingsUpdated) {
				try {
					rfb.writeSetEncodings(encodings, i);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				lastEncodings = encodings;
				lastEncodingCount = i;
			}

			return;
		}
	}

	public void setIsRefresh(boolean flag) {
		refreshRequested = flag;
	}

	public void setKeyboardHeight(double h){
		keyboardHeight = h;
		Log.d("VncCanvas","setKeyboardHeight"+h);
	}

	public void setPreferredEncoding(int encoding) {
		preferredEncoding = encoding;
	}

	/**
	 * Requires a pending colorModel: sends its format, records bytes per pixel and palette, and
	 * nulls colorModel so the next framebuffer update does not resend it.
	 */
	public void setPixelFormat() throws IOException {
		colorModel.setPixelFormat(rfb);
		pixelBytes = colorModel.bytesPerPixel();
		colorPalette = colorModel.getPalette();
		lastColorModel = colorModel;
		colorModel = null;
	}

	/**
	 * Shows a toast, so it must run on the UI thread; redrawTask calls it there.
	 */
	public void showDesktopName() {
		String str = "PC : " + rfb.desktopName;
		Toast.makeText(getContext(), str, Toast.LENGTH_LONG).show();
	}
	

	/**
	 * Reads h rows of w pixels from the view stream even when the rect is off screen, which keeps
	 * the stream aligned. 1-byte pixels go through the palette. Any other size is read as 4 bytes
	 * and built from bytes 2, 1 and 0, so {0x10, 0x20, 0x30, 0xFF} becomes 0x302010 and byte 3 is
	 * dropped.
	 */
	public void drawRawRect(int x, int y, int w, int h, boolean flush,
			int bytesPerPixel) throws IOException {
		boolean isVisible = frameUpdater.isRectVisible(x, y, w, h);
		int[] destinationBuffer = frameUpdater.bitmapPixels;

		if (bytesPerPixel == 1) {
			// Reallocated only when the width changes, so rects of the same width reuse one
			// buffer.
			if (w != rowBuffer.length) {
				rowBuffer = new byte[w];
			}

			for (int dy = y; dy < y + h; dy++) {
				rfb.readViewFully(rowBuffer, 0, w * bytesPerPixel);

				if (isVisible) {
					// offset turns a framebuffer point into an index into bitmapPixels.
					int j = frameUpdater.offset(x, dy);
					for (int i = 0; i < w; i++) {
						destinationBuffer[j + i] = colorPalette[rowBuffer[i] & 0xFF];
					}
					if (flush)
						requestRedraw();
				}
			}
		} else {
			int depthBytes = w * 4;
			if (depthBytes != rowBuffer.length) {
				rowBuffer = new byte[depthBytes];
			}
			// just draw it directly
			for (int dy = y; dy < y + h; dy++) {
				rfb.readViewFully(rowBuffer, 0, depthBytes);

				if (isVisible) {
					int j = frameUpdater.offset(x, dy);

					for (int i = 0; i < w; i++) {
						int b = i * 4;
						destinationBuffer[j + i] = ((rowBuffer[(b + 2)] & 0xFF) << 16)
								| ((rowBuffer[(b + 1)] & 0xFF) << 8)
								| ((rowBuffer[b] & 0xFF));
					}

					frameUpdater.updateRect(x, y, w, h);
					if (flush)
						requestRedraw();
				}
			}
		}
	}

	public void drawRawRectFlush(int x, int y, int w, int h,
			int bytesPerPixel) throws IOException {
		drawRawRect(x, y, w, h, true, bytesPerPixel);
	}

	public byte[] inflateRowBuffer = new byte[128];

	/**
	 * Reads a 4-byte length, then that many compressed bytes from viewSocket, and inflates them
	 * row by row into bitmapPixels. The data is consumed even for invisible rects. Exceptions are
	 * logged and rethrown, which ends the display loop.
	 */
	public void handleZlibRect(int x, int y, int w, int h, int bytesPerPixel)
			throws Exception {
		try{
			boolean isVisible = frameUpdater.isRectVisible(x, y, w, h);
			byte[] lengthData = new byte[4];
			rfb.readFullyFromView(lengthData);
			int nBytes = ByteUtils.toInt(lengthData);
	
			// Only payloads above 2000 bytes are logged.
			if(nBytes > 2000){
				Log.d("PCAny","lsc, handleZlibRect nBytes : "+nBytes);
			}
			
			zlibData = RfbClient.readBytes(rfb.viewSocket, nBytes);

			if(nBytes > 2000){
				Log.d("PCAny","lsc, handleZlibRect2 nBytes : "+nBytes);
			}
			
			// Created once and never reset, so each rect's data continues the same zlib stream as
			// the one before it.
			if (inflater == null)
				inflater = new Inflater();

			inflater.setInput(zlibData, 0, nBytes);
			int[] destinationBuffer = frameUpdater.bitmapPixels;
			if (bytesPerPixel == 1) {
				// The 1-byte path allocates a fresh w-byte row for each rect, while the 4-byte
				// path below only grows its buffer.
				inflateRowBuffer = new byte[w];
	
				for (int j = y; j < y + h; j++) {
					inflater.inflate(inflateRowBuffer, 0, w);
	
					if (isVisible) {
						int k = frameUpdater.offset(x, j);
						for (int l = 0; l < w; l++) {
							destinationBuffer[k + l] = colorPalette[inflateRowBuffer[l] & 0xFF];
						}
					}
				}
			} else {
				int depth = w * 4;
				if (depth > inflateRowBuffer.length) {
					inflateRowBuffer = new byte[depth];
				}
	
				for (int j = y; j < y + h; j++) {
					inflater.inflate(inflateRowBuffer, 0, depth);
					if (isVisible) {
						int k = frameUpdater.offset(x, j);
	
						for (int l = 0; l < w; l++) {
							int b = l * 4;
							destinationBuffer[k + l] = ((inflateRowBuffer[(b + 2)] & 0xFF) << 16)
									| ((inflateRowBuffer[(b + 1)] & 0xFF) << 8)
									| ((inflateRowBuffer[b] & 0xFF));
						}
					}
				}
			}
	
			// Invisible rects have consumed their data but skip the update and redraw.
			if (!isVisible)
				return;
				
			frameUpdater.updateRect(x, y, w, h);
			requestRedraw();
		}catch(Exception e){
			Log.e("PCAny","handleZlibRect "+e.toString());
			throw e;
		}
	}

	public void flushOutput() {
		if (rfb != null) {
			rfb.requestCommandSocket();
		}
	}

	/**
	 * Discards count bytes from the command channel in chunks of at most 4096, with the last chunk
	 * sized to what is left; 10000 reads 4096, 4096 and then 1808. Zero reads nothing, and a
	 * negative count throws NegativeArraySizeException when the first buffer is allocated.
	 */
	private void skipCommandBytes(int count) throws Exception {
		byte[] buf = new byte[Math.min(count, 4096)];
		while (count > 0) {
			if (count < buf.length)
				buf = new byte[count];
			rfb.readCommandFully(buf);
			count -= buf.length;
		}
	}
	
	
	/**
	 * The first run forces rectEncoding to 6 and sends the encodings. Each loop pass then reads
	 * one type byte from the command channel and that message's payload. Any exception ends the
	 * loop, and the finally block always closes the connection and sockets and posts the
	 * disconnect error, even after a normal disconnect.
	 */
	public void processServerMessages(Context context)
			throws Exception {
		try {

			if (firstRun) {
				Log.d("PCAny", "encoding bFirst");
				rfb.rectEncoding = 6; // ZLIB

				setEncodings(true);
				firstRun = false;
			}
			
			while (running) {
				frameUpdater.beforeRead();

				// Read a message from the server
				byte msgTypeData[] = new byte[1];
				rfb.readCommandFully(msgTypeData);
				// The signed byte keeps its sign, so a type byte of 0xC8 arrives as -56, which is
				// why that case is negative.
				short msgType = (short) msgTypeData[0];
				
				// Handle the message depending on its type.
				frameUpdater.onMessageReceived();

				switch (msgType) {

				// The layout is a 1-byte subtype, 2 more bytes, a 4-byte length and then the
				// payload. For subtype 3, the first payload byte is the agreement flag and the
				// rest is skipped. A flag of 1 builds a FileTransferManager from the application's
				// server address, port and number.
				case -56: // mobile extension
				{
					byte[] extensionHeader = new byte[1];
					rfb.readCommandFully(extensionHeader);
					byte el_type = extensionHeader[0];

					byte[] el_tail = new byte[2];
					rfb.readCommandFully(el_tail);

					byte[] el_length = new byte[4];
					rfb.readCommandFully(el_length);
					int length = ByteUtils.getInt(el_length, 0);
					Log.i("file_T", "mobile extension - length : " + length);						

					// only the download agreement payload is read here, any other is skipped
					if (el_type == 3) {
						// Checked because a length below 1 would make the skip count negative; the
						// exception ends the loop through the outer catch.
						if (length < 1)
							throw new IOException("Invalid extension length " + length);
						byte[] el_file_data = new byte[1];
						rfb.readCommandFully(el_file_data);
						skipCommandBytes(length - 1);

						byte el_fi_name_agree = el_file_data[0];

						if (el_fi_name_agree == 1) {
							Log.i("file_T", "mobile extension - agree : " + el_fi_name_agree);
							fileTransfer = FileTransferManager.getInstance(fileTransferApp.getServerAddress(),
									fileTransferApp.getServerPort(), fileTransferApp.getServerNum(), this.context);
						}
					} else {
						skipCommandBytes(length);
					}

				}
					break;

			case 49: // language info
				byte[] lang = new byte[1];
				rfb.readCommandFully(lang);
				Log.d("PCAny", "lsc, Lang Info : " + lang[0]);
			break;

			case 40: // monitor info
				// Three bytes: the monitor count, the primary monitor index and a third byte that
				// nothing reads.
				byte[] monitorData = new byte[3];
				rfb.readCommandBytes(monitorData);

				byte monitorNum = monitorData[0];
				configuration.setTotalMonotor(monitorNum);

				Log.i("PCAny", "monitorNum " + monitorNum + " primaryMonitorIndex " +monitorData[1]);
				
				// Only the first monitor message selects the primary monitor (when there is more
				// than one), resets the cursor to 512, 384 and requests a full update; later ones
				// only update the count.
				if (!monitorInitialized) {
					if (monitorNum > 1) {
						byte primaryMonitorIndex = monitorData[1];
						configuration.setSelectMonotor(primaryMonitorIndex);
						rfb.sendDesktopSize(primaryMonitorIndex);
					}
					cursorX = 512;
					cursorY = 384;
					monitorInitialized = true;
					frameUpdater.requestUpdate(false);
				} 			
				break;

			case 45: // resolutions the server offers
				byte[] numResBuff = new byte[1];
				rfb.readCommandData(numResBuff);
				// The count is a signed byte, so a value above 127 is negative, the loop does not
				// run and the list stays empty. Each entry is 8 bytes: width at offset 0 and
				// height at offset 4.
				byte count = numResBuff[0];
				int resBlockSize = 8;
                byte[] resolutionBuff = new byte[resBlockSize];
                resolutions.clear();

                for (int i = 0; i < count; i++) {
                        rfb.readCommandBytes(resolutionBuff);
                        int width =  ByteUtils.getInt(resolutionBuff, 0);
                        int height = ByteUtils.getInt(resolutionBuff, 4);

                        ResolutionData resolution = new ResolutionData(width, height);
                        resolutions.add(resolution);
                }
			break;

			case 7: // drive map mode
				byte[] moreFlag = new byte[1];
				rfb.readCommandFully(moreFlag);
				// Any nonzero byte turns drive mode on.
				boolean isPossibleFile = moreFlag[0] != 0;
				configuration.setDriverMode(isPossibleFile);
				
				break;

			case 11:
				rfb.skipPaddingBytes();
				break;
			
			case 2:
				break;

			case 3:
				rfb.readString();
				break;

			case 39:
				rfb.readOptionalString();
				break;

			// An unknown type is only logged; no payload bytes are read for it.
			default:
				Log.e("PCAny", "Unknown RFB message type " + msgType);
				break;
			}

		}
		} catch (Exception e) {
			Log.e("PCAny", "processEventProtocol " + e.toString());
			e.printStackTrace();
		} finally {
			rfb.closeConnection();
			rfb.closeSockets();
			showError(getResources().getString(
					R.string.error_disconnect));
}
}

	/**
	 * Clears running before sending the exit request, so both loops stop at their next message
	 * boundary.
	 */
	public void disconnect() {
		running = false;
		exitClient();
	}

	public void changeLanguage() {
		try {
			if(rfb != null){
				rfb.sendRequestMsg();	
			}
		} catch (Exception ex) {
			Log.e("PCAny","changeLanguage "+ex.toString());
		}
	}
	
	public void showError(final String errorMessage) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void sendKey(int key, int metaState, boolean down) {
		try {
			if (rfb != null) {
				rfb.sendKeyWithModifiers(key, metaState, down);
			}
		} catch (IOException e) {
			Log.e("PCAny", "sendKey " + e.toString());
		}
	}

	public void sendOptionChange(configurationBean conf) {
		try {
			if (rfb != null) {
				rfb.sendConfig(conf);
			}
		} catch (Exception ex) {
			Log.e("PCAny", "sendOptionChangeMsg" + ex.toString());
		}
	}

	/**
	 * Takes the shared client from RfbClient.existingInstance.
	 */
	public void openConnection(String password) throws Exception {
		rfb = RfbClient.existingInstance();
	}

	/**
	 * Posts finishConnecting first, then reads one type byte at a time from the view channel. Type
	 * 0 is a framebuffer update, whose rects are read and decoded in order. Exceptions are logged
	 * and rethrown to the display thread.
	 */
	public void processDisplayMessages(Context context, final Runnable finishConnecting)
			throws Exception {
		try {

			uiHandler.post(finishConnecting);

			while (running == true) {
				byte[] msgTypeData = new byte[1];
				rfb.readMessageFromView(msgTypeData);
				short msgType = (short) msgTypeData[0];

				frameUpdater.onMessageReceived();

				switch (msgType) {

				case 0: // framebuffer update
					rfb.readFramebufferUpdate();

					for (int i = 0; i < rfb.rectCount; i++) {
						rfb.readFramebufferUpdateRectHdr();
						int rectX = rfb.rectX;
						int rectY = rfb.rectY;
						int rectWidth = rfb.rectWidth;
						int rectHeight = rfb.rectHeight;
						int bytesPerRow = pixelBytes;

						// Disables redraws, resizes, and builds a new buffered updater that
						// enables them again. fitScale is the smaller of the two ratios: a
						// 1080x1920 screen against a 1920x1080 desktop gives 0.5625 rather than
						// 1.78. The break leaves the rect loop, so any later rects in this update
						// are not read.
						if (rfb.rectEncoding == -223) { // new framebuffer size
							Log.d("PCAny", "lsc, EncodingNewFBSize");
							disableUpdates();
							rfb.setFramebufferSize(rectWidth, rectHeight);
							createFrameUpdater();
						
							float scale = (float)remoteWidth / (float)rectWidth;
							if(scale > (float)remoteHeight / (float)rectHeight)
								scale = (float)remoteHeight / (float)rectHeight;
							VncCanvasActivity.fitScale = scale;
							
							uiHandler.post(finishConnecting);
							break;
						}
						else if (rfb.rectEncoding == -224) { // last rect
							Log.d("PCAny", "lsc, EncodingLastRect");
							break;
						} else if (rfb.rectEncoding == -240
								|| rfb.rectEncoding == -239) {
							Log.d("PCAny", "lsc, EncodingXCursor or EncodingRichCursor");
						} else if (rfb.rectEncoding == -232) { // cursor position
							Log.w("PCAny", "This never actually happens");
							cursorX = rectX;
							cursorY = rectY;
						} else {
                            // The sample brackets the decoding of each pixel rect.
                            rfb.beginBandwidthSample();
							switch (rfb.rectEncoding) {

							case 0: // RAW
								drawRawRectFlush(rectX, rectY, rectWidth,
										rectHeight, bytesPerRow);
								break;

							case 6: // ZLIB
								handleZlibRect(rectX, rectY, rectWidth, rectHeight,
										bytesPerRow);
								break;

							default:
								Log.e("PCAny", "Unknown RFB rectangle encoding "
										+ rfb.rectEncoding + " (0x"
										+ Integer.toHexString(rfb.rectEncoding) + ")");
							}
							
							rfb.endBandwidthSample();

							// A pending refresh triggers one extra redraw and is then cleared.
							rectCount++;
							if (refreshRequested){
								requestRedraw();
								refreshRequested = false;
							}
						}
					}

					// a pixel format change needs a full, non-incremental update
					boolean incremental = true;
					if (colorModel != null) {
						setPixelFormat();
						incremental = false;
					}

					// Asks for the next update, so the server keeps sending frames for as long as
					// the loop runs.
					frameUpdater.requestUpdate(incremental); 
					break;

				case 39:
					rfb.readOptionalString();
					break;
				default:

					Log.e("PCAny", "Unknown RFB message type " + msgType);
					break;
				}
			}
		} catch (Exception e) {
			Log.e("PCAny", "processDisplayProtocol " + e.toString());
			throw e;
		} finally {
			Log.i("PCAny", "Closing processDisplayProtocol Connection");
		}
	}

	public void sendMonitorChange(int id) {
		try {
			if (rfb != null) {
				rfb.sendDesktopSize(id);
			}
		} catch (Exception ex) {
			Log.e("PCAny", "sendMonitorChangeMsg " + ex.toString());
		}
	}

	public void sendResolutionChange(int id, int width, int height) {
		try {
			if (rfb != null) {
				rfb.sendClientCommand(id, width, height);
			}
		} catch (Exception ex) {
			Log.e("PCAny", "sendChangeDiplayResolutionMsg " + ex.toString());
		}
	}

	public void sendResolutionInfo(int id) {
		try {
			if (rfb != null) {
				rfb.requestResolutionInfo(id);
			}
		} catch (Exception ex) {
			Log.e("PCAny", "sendResolutionInfoMsg " + ex.toString());
		}
	}
		
	/**
	 * Scrolls so the cursor stays at least 5 pixels inside the visible area, clamped to the image.
	 * With vw 400, offset 0 and cursor x 398, the test 398 >= 395 sets isx to 398 - 400 + 5 = 3,
	 * which stays 3 if iw is 1024. A zoomer with panning off stops this, but a null zoomer does
	 * not.
	 */
	public void panToCursor() {
		if (zoomer != null && !zoomer.isPanEnabled()) {
			return;
		}

		int cx = cursorX;
		int cy = cursorY;

		int vw = getVisibleWidth();
		int vh = getVisibleHeight();

		int iw = getImageWidth();
		int ih = getImageHeight();

		int isx = viewOffsetX;
		int isy = viewOffsetY;
		boolean isScrolled = false;

		if (cx - viewOffsetX >= vw - 5) {
			isx = cx - vw + 5;
			if (isx + vw > iw)
				isx = iw - vw;
		} else if (cx < viewOffsetX + 5) {
			isx = cx - 5; // offset left side
			if (isx < 0)
				isx = 0;
		}
		if (isx != viewOffsetX) {
			viewOffsetX = isx;
			isScrolled = true;
		}

		if (cy - viewOffsetY >= vh - 5) {
			isy = cy - vh + 5;
			if (isy + vh > ih)
				isy = ih - vh;
		} else if (cy < viewOffsetY + 5) {
			isy = cy - 5; // offset top
			if (isy < 0)
				isy = 0;
		}
		if (isy != viewOffsetY) {
			viewOffsetY = isy;
			isScrolled = true;
		}

		if (isScrolled) {
			centerView();
		}
	}

	/**
	 * Without a zoomer the scale is 1.
	 */
	public float getScale() {
		if (zoomer == null)
			return 1.0f;
		else
			return zoomer.getCurrentScale();
	}

	public float getInitScale() {
		if (zoomer == null)
			return 1.0f;
		else
			return zoomer.getInitialScale();
	}

	/**
	 * Turns the offsets into a scroll position: the offset plus half of (view size - image size),
	 * times the scale. A 1080-wide view, a 1920-wide image, offset 100 and scale 1 give 100 - 420
	 * = -320. Integer halving rounds toward zero, so -5 becomes -2.
	 */
	public void centerView() {
		float s = getScale();
		// negative offsets are halved before centering
		if (viewOffsetY < 0)
			viewOffsetY = viewOffsetY / 2;
		if (viewOffsetX < 0)
			viewOffsetX = viewOffsetX / 2;
		int nx = (int) ((viewOffsetX + ((float) getWidth() - getImageWidth()) / 2.0f) * s);
		int ny = (int) ((viewOffsetY + ((float) getHeight() - getImageHeight()) / 2.0f) * s);
		scrollTo(nx, ny);
	}

	/**
	 * Invalidates the cursor area both before and after the move, so the old and new positions are
	 * both repainted, then sends a move with no buttons.
	 */
	public void moveCursorTo(int x, int y) {
		frameUpdater.invalidateCursor();
		cursorX = x;
		cursorY = y;
		frameUpdater.invalidateCursor();
		try {
			rfb.writePointerEvent(x, y, 0, 0);
		} catch (IOException io) {
			Log.w("PCAny", io);
		}

	}

	public void exitClient() {
		 try {
             if (rfb != null) {
                 rfb.requestExitClient();
             }
         } catch (Exception e) {
             Log.e("PCAny", "exitClientMsg " + e.toString());
         }
	}

	/**
	 * Half the difference between bitmap and view size; negative when the view is larger than the
	 * bitmap.
	 */
	public int getCenteredXOffset() {
		if (frameUpdater == null)
			return 0;
		else
			return (frameUpdater.bitmapWidth - getWidth()) / 2;
	}

	public int getCenteredYOffset() {
		if (frameUpdater == null)
			return 0;
		else
			return (frameUpdater.bitmapHeight - getHeight()) / 2;
	}
	
	/**
	 * Converts a screen delta to framebuffer units by dividing by the scale, so scale 2 and dx 30
	 * give 15. It clamps the move to the image, with the bottom extended by the keyboard, then
	 * applies it. The compound assignment truncates the fraction, so offset 10 plus 2.7 gives 12.
	 * Returns true only if the view moved.
	 */
	public boolean pan(int dx, int dy){
		
		double scale = getScale();
		Log.e("VncCanvas",  "getScale " + getScale() );

		double dX = dx / scale;
		double dy_ = dy / scale;

		if (viewOffsetX + getVisibleWidth() + dX > getImageWidth())
			dX = getImageWidth() - getVisibleWidth() - viewOffsetX;

		// the soft keyboard height extends the scrollable area at the bottom
		if (viewOffsetY + getVisibleHeight() + dy_ > getImageHeight() + keyboardHeight/getScale())
			dy_ = getImageHeight() - getVisibleHeight() - viewOffsetY + keyboardHeight/getScale();
		// The low-side clamps run last, so when the image is smaller than the view the offset ends
		// up at 0 rather than negative.
		if ((viewOffsetX + dX) < 0)
			dX = -viewOffsetX;
		if ((viewOffsetY + dy_) < 0)
			dy_ = -viewOffsetY;
		
		viewOffsetX += dX;
		viewOffsetY += dy_;

		if (dX != 0 || dy_ != 0) {
			centerView();
			return true;
		}
		
		return false;
		
	}
	/**
	 * Disposes and drops the updater; redrawTask copies the field to a local because of this.
	 */
	public void releaseUpdater() {
		if (frameUpdater != null)
			frameUpdater.dispose();
		frameUpdater = null;
	}

	/**
	 * Creates each thread only if it is not already set, and starts none of them.
	 * ColorModel.valueOf throws IllegalArgumentException for an unknown model name. The connect
	 * thread starts the other two after initConnection, so starting either one twice would throw
	 * IllegalThreadStateException.
	 */
	public void initializeCanvas(ConnectionParams parameters,
			final Runnable finishConnecting, final Runnable after) {

		Log.i("PCAny", "initializeVncCanvas");
		configuration = configurationBean.getInstance();
		connectionParams = parameters;
		colorModel = ColorModel.valueOf(parameters.getColorModelName());
		final Point screen = NetworkChecker.getScreenSize(context);
		
		if (connectThread == null) {
			connectThread = new Thread() {
				@Override
				public void run() {
					try {
						String pw = connectionParams.getPassword();
						openConnection(pw);

						// The remote size used for the updater is the local screen size, not the
						// server's framebuffer.
						remoteWidth = screen.x;
						remoteHeight = screen.y;
						initConnection(remoteWidth, remoteHeight);
						eventThread.start();
						displayThread.start();
						
						uiHandler.post(after);

					} catch (Exception e) {
						Log.e("PCAny", "processEventProtocol " + e.toString());
						e.printStackTrace();
						// A message containing "authentication" chooses error_exception, and any
						// other failure chooses error_disconnect; showError posts its own toast.
						final String str;
						if (e.getMessage() != null
								&& e.getMessage().indexOf("authentication") > -1)
							str = getResources().getString(
									R.string.error_exception);
						else
							str = getResources().getString(
									R.string.error_disconnect);
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								showError(str);
							}
						});
					}
				}
			};
		}
		if(eventThread == null){
			eventThread = new Thread() {
				@Override
				public void run() {
					try {
						processServerMessages(getContext());
					} catch (Throwable e) {
						if (running) {
							Log.e("PCAny","thread_event maintainConnection " + e.toString());
							if (e instanceof OutOfMemoryError) {
								// Ignore
							} else {
								final String str;
								if (e.getMessage() != null
										&& e.getMessage().indexOf(
												"authentication") > -1)
									str = getResources().getString(
											R.string.error_exception);
								else
									str = getResources().getString(
											R.string.error_disconnect);

								uiHandler.post(new Runnable() {
									@Override
									public void run() {
											showError(str);
									}
								});
							}
						}
					}
				}
			};
		}
				
		if(displayThread == null){
			displayThread = new Thread() {
				@Override
				public void run() {
					try {
						processDisplayMessages(getContext(), finishConnecting);
					} catch (Throwable e) {
						Log.e("PCAny","lsc, processDisplayProtocol Throwable");
						if (running) {
							if (e instanceof OutOfMemoryError) {
							// Ignore
							} else {
								final String str;
								if (e.getMessage() != null
										&& e.getMessage().indexOf(
												"authentication") > -1)
									str = getResources().getString(
											R.string.error_exception);
								else 
									str = getResources().getString(
											R.string.error_connect_fail);
								
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										showError(str);
									
									}
								});
							}
						}
					}
				}
			};
		}
	}
	
	public void startConnectThread() {
		if (connectThread != null) {
			connectThread.start();
		}
	}

	/**
	 * Order matters: server init fills fbWidth and fbHeight, which the updater choice and the
	 * centered cursor use. setPixelFormat needs the colorModel set by initializeCanvas. Monitor
	 * and resolution requests go last.
	 */
	public void initConnection(int newWidth, int newHeight) throws IOException {
		rfb.sendClientInit();
		if (rfb.isNewSecurity() && configuration.IsOptimize()) {
			Log.w("PCAny", "Check Support && IsOptimize()");
			rfb.sendKeepAliveMsg();
		}

		rfb.readServerInit();

		Log.w("PCAny", "framebufferWidth " + rfb.fbWidth
				+ " framebufferHeight " + rfb.fbHeight);

		memoryCapacity = 0;
		if (connectionParams.getForceFull()) {
			frameUpdater = new BufferedFrameUpdater(rfb, this, newWidth,
					newHeight, memoryCapacity);
		} else {
			memoryCapacity = BCFactory.getInstance().getBCActivityManager().getMemoryClass(ContextUtils.getActivityManager(getContext()));
			boolean useXTiling = false;
			Log.i("PCAny", "capacity " + memoryCapacity);
			// fall back to the direct updater when the full buffer would not fit in the memory class
			if (rfb.fbWidth * rfb.fbHeight * 7 > memoryCapacity * 1024 * 1024) {
				useXTiling = true;
			}

			if (useXTiling) {
				frameUpdater = new DirectFrameUpdater(rfb, this, newWidth,
						newHeight, memoryCapacity);
			} else {
				frameUpdater = new BufferedFrameUpdater(rfb, this, newWidth,
						newHeight, memoryCapacity);
			}
		}
		
		if(rfb.isNewSecurity()) {
			cursorX = rfb.fbWidth/2;
			cursorY = rfb.fbHeight/2;
		}
		
		setPixelFormat();
		
		rfb.requestMonitorInfo();
		
		if(rfb.isNewSecurity()) {
			rfb.requestResolutionInfo(0);
		}
		
	}

	/**
	 * Always builds a buffered updater at the remote size, whatever the memory check chose before,
	 * and re-enables redraws.
	 */
	public void createFrameUpdater() {
		frameUpdater = new BufferedFrameUpdater(rfb, this, remoteWidth, remoteHeight, memoryCapacity);
		enableUpdates();
	}
	public boolean isCurrentColorModel(ColorModel cm) {
		if (lastColorModel != null && lastColorModel.equals(cm))
			return true;
		else
			return false;
	}

	/**
	 * Changes the given event in place: it first shifts the event by the view's top, then divides
	 * by the scale and adds the offsets. At scale 2 with offset (100, 50), a point at (300, 400)
	 * becomes (250, 250).
	 */
	public MotionEvent translateEvent(MotionEvent e) {
		// Translate a touch screen event into framebuffer coordinates.
		float s = getScale();

		e.offsetLocation(0, getTop() * -1);

		e.setLocation(viewOffsetX + (float) (e.getX() / s), viewOffsetY
				+ (float) (e.getY() / s));

		return e;
	}

	public void disableUpdates() {
		updatesEnabled = false;
	}

	public void enableUpdates() {
		updatesEnabled = true;
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Assumes frameUpdater is already set, so it must not be reached before initConnection.
		frameUpdater.scrollChanged(viewOffsetX, viewOffsetY);
		keepCursorVisible();
	}

	/**
	 * With the option on and panning enabled, a cursor outside the visible area jumps to its
	 * center: offset (0, 0), a 400x300 view and cursor (500, 100) give (200, 150). zoomer must be
	 * set whenever the option is on.
	 */
	public final void keepCursorVisible() {
		if (connectionParams.isKeepCursorVisible() && zoomer.isPanEnabled()) {
			int ox = viewOffsetX;
			int oy = viewOffsetY;
			int w = getVisibleWidth();
			int h = getVisibleHeight();

			int cx = cursorX;
			int cy = cursorY;

			if (cx < ox || cx >= ox + w || cy < oy || cy >= oy + h) {
				moveCursorTo(ox + w / 2, oy + h / 2);
			}
		}
	}

	/**
	 * Read and cleared by handleLocalKey to drop a stray key-up; lastKeyCode is the last key sent
	 * down.
	 */
	public boolean pendingKeyUp;
	public int lastKeyCode;

}
