/*
 * Sizes the kept buffer to the smaller of the display and the remote framebuffer, then on each
 * scroll clamps the kept part inside the remote screen and asks the PC for that area.
 */
package unnamed;

import android.util.Log;

import net.jallanor.PCAny.manager.VncCanvas;

/**
 * For screens too large for the memory class: keeps the pixels of a part of the display's size
 * only, the part of the remote screen in view, and moves it with the canvas's scroll.
 */
public class DirectFrameUpdater extends FrameUpdater {

	public DirectFrameUpdater(RfbClient rfb, VncCanvas canvas, int displayWidth, int displayHeight, int capacity) {
		super(rfb, canvas, Math.min(displayWidth, rfb.fbWidth), Math.min(displayHeight, rfb.fbHeight));
	}

	@Override
	public void scrollChanged(int x, int y) {
		// With a 1920-wide screen and a 1080-wide buffer, x = 1000 clamps to 840, and a negative x
		// becomes 0.
		int newLeft = Math.max(0, Math.min(x, bitmapWidth - bitmap.getWidth()));
		int newTop = Math.max(0, Math.min(y, bitmapHeight - bitmap.getHeight()));
		// Skips the round trip when the clamped position has not moved.
		if (newLeft == left && newTop == top)
			return;
		left = newLeft;
		top = newTop;
		try {
			// The request is full, not incremental, because the kept pixels still belong to the
			// old origin.
			requestUpdate(false);
		} catch (Exception e) {
			Log.e("PCAny", "scrollChanged " + e.toString());
		}
	}
}
