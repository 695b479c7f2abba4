/*
 * Carries the session options the canvas reads: the colour model name is the configured colour
 * mode with "C" in front, and the other values are fixed defaults read through getters.
 */
package unnamed;

import net.jallanor.PCAny.jallanor.configurationBean;

/**
 * What the canvas needs to open a session, taken from the session options. The access code has
 * already been answered before the canvas opens, so the password is empty.
 */
public class ConnectionParams {
	public String colorModelName;
	public String password = "";
	public boolean forceFull = false;
	public boolean keepCursorVisible = false;

	public ConnectionParams(configurationBean configuration) {
		// A colour mode of 256 gives C256, the name of a ColorModel constant.
		colorModelName = "C" + configuration.getColorMode();
	}

	public String getColorModelName() {
		return colorModelName;
	}

	public String getPassword() {
		return password;
	}

	public boolean getForceFull() {
		return forceFull;
	}

	public boolean isKeepCursorVisible() {
		return keepCursorVisible;
	}
}
