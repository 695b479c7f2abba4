/*
 * Gives FrameUpdater a buffer of the full remote framebuffer size, so the base class's empty
 * scrollChanged can leave the kept part at its origin.
 */
package unnamed;

import net.jallanor.PCAny.manager.VncCanvas;

/**
 * Keeps the pixels of the whole remote screen.
 */
public class BufferedFrameUpdater extends FrameUpdater {

	public BufferedFrameUpdater(RfbClient rfb, VncCanvas canvas, int displayWidth, int displayHeight, int capacity) {
		super(rfb, canvas, rfb.fbWidth, rfb.fbHeight);
	}
}
