/*
 * Picks one of two fixed pixel formats by bytes per pixel: setPixelFormat sends the matching
 * format to the PC through RfbClient, and getPalette builds once, on first call, the 0xRRGGBB
 * table that turns an 8-bit pixel into a colour.
 */
package unnamed;

import java.io.IOException;

/**
 * The pixel formats the canvas asks the PC for: C256 is 8 bits per pixel through a 256-colour
 * palette (3 bits red, 3 green, 2 blue); C24bit is 32 bits per pixel, blue in the low byte.
 */
public enum ColorModel {
	C256(1), C24bit(4);

	private final int bytes;
	private int[] palette;

	ColorModel(int bytes) {
		this.bytes = bytes;
	}

	public void setPixelFormat(RfbClient rfb) throws IOException {
		if (bytes == 1)
			rfb.writeSetPixelFormat(8, 8, false, true, 7, 7, 3, 0, 3, 6, false);
		else
			rfb.writeSetPixelFormat(32, 24, false, true, 255, 255, 255, 16, 8, 0, false);
	}

	public int bytesPerPixel() {
		return bytes;
	}

	public int[] getPalette() {
		// The 4-byte model never builds a table, so getPalette returns null for C24bit.
		if (bytes == 1 && palette == null) {
			palette = new int[256];
			for (int i = 0; i < 256; i++) {
				// Each channel is scaled to 0–255: index 5 gives red 5*255/7 = 182, so palette[5]
				// is 0xB60000, and index 255 gives 0xFFFFFF.
				int r = (i & 7) * 255 / 7;
				int g = ((i >> 3) & 7) * 255 / 7;
				int b = ((i >> 6) & 3) * 255 / 3;
				palette[i] = (r << 16) | (g << 8) | b;
			}
		}
		return palette;
	}
}
