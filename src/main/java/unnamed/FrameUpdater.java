/*
 * Base of the frame buffers the canvas draws from. A subclass picks the buffer size; the
 * constructor allocates an int pixel array and a bitmap of that size. Decoders write into
 * bitmapPixels at offset(x, y), and redraw shows the result through FrameDrawable, which copies
 * the array into the bitmap on each draw. requestUpdate asks RfbClient for the kept rectangle, and
 * dispose must come last because it recycles the bitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.io.IOException;

import net.jallanor.PCAny.manager.VncCanvas;

/**
 * Holds the pixels (0xRRGGBB, no alpha) of the part of the remote screen that the canvas keeps,
 * from (left, top) at the bitmap's size, shows them on the canvas and asks the PC for updates of
 * that part. bitmapWidth and bitmapHeight are the size of the image that the canvas shows.
 */
public abstract class FrameUpdater {
	public RfbClient rfb;
	public VncCanvas canvas;
	public int bitmapWidth;
	public int bitmapHeight;
	public int[] bitmapPixels;
	public Bitmap bitmap;
	public int left = 0;
	public int top = 0;
	public boolean shown = false;
	/** A new buffer holds nothing yet, so its first request asks for the whole part. */
	public boolean fresh = true;

	public FrameUpdater(RfbClient rfb, VncCanvas canvas, int width, int height) {
		this.rfb = rfb;
		this.canvas = canvas;
		// These hold the remote screen's size, not the buffer's, so the drawable reports the full
		// screen and the buffer can be a smaller window into it.
		bitmapWidth = rfb.fbWidth;
		bitmapHeight = rfb.fbHeight;
		bitmapPixels = new int[width * height];
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// the pixels carry no alpha byte
		bitmap.setHasAlpha(false);
	}

	public void redraw(VncCanvas c) {
		// The first call installs the drawable; later calls only invalidate, so the same drawable
		// keeps reading the current left and top.
		if (shown) {
			c.invalidate();
		} else {
			c.setImageDrawable(new FrameDrawable());
			shown = true;
		}
	}

	public void requestUpdate(boolean incremental) throws IOException {
		rfb.requestFramebufferUpdate(left, top, bitmap.getWidth(), bitmap.getHeight(), incremental && !fresh);
		fresh = false;
	}

	public boolean isRectVisible(int x, int y, int w, int h) {
		// True only if the whole rectangle lies inside the kept part: with left 100 and width 800,
		// x 100 with w 800 fits, but x 101 ends at 901 and does not.
		return x >= left && y >= top && x + w <= left + bitmap.getWidth() && y + h <= top + bitmap.getHeight();
	}

	public int offset(int x, int y) {
		// Row-major index: with left 100, top 50 and width 800, point (110, 52) gives 2*800 + 10 =
		// 1610; points outside the kept part give wrong or negative indexes, so check
		// isRectVisible first.
		return (y - top) * bitmap.getWidth() + (x - left);
	}

	// Each draw copies all the kept pixels and no local cursor is drawn, so these have nothing to do.
	public void invalidateCursor() {
	}

	public void updateRect(int x, int y, int w, int h) {
	}

	public void onMessageReceived() {
	}

	public void beforeRead() {
	}

	public void scrollChanged(int x, int y) {
	}

	public void dispose() {
		bitmap.recycle();
	}

	/** Draws the kept pixels at their place in an image of the whole remote screen's size. */
	public class FrameDrawable extends Drawable {
		@Override
		public void draw(Canvas c) {
			// The whole array is copied on every draw, so pixels written into bitmapPixels appear
			// at the next invalidate.
			bitmap.setPixels(bitmapPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
			c.drawBitmap(bitmap, left, top, null);
		}

		@Override
		public int getIntrinsicWidth() {
			return bitmapWidth;
		}

		@Override
		public int getIntrinsicHeight() {
			return bitmapHeight;
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.OPAQUE;
		}
	}
}
