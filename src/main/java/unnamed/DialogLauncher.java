/*
 * Keeps the starting and current zoom scales, both set to the given scale at construction; panning
 * is always reported as enabled.
 */
package unnamed;

/**
 * The canvas's zoom state: the scale the remote screen is shown at.
 */
public class DialogLauncher {
	public float initialScale;
	public float currentScale;

	public DialogLauncher(float scale) {
		initialScale = scale;
		currentScale = scale;
	}

	public float getCurrentScale() {
		return currentScale;
	}

	public float getInitialScale() {
		return initialScale;
	}

	public boolean isPanEnabled() {
		return true;
	}
}
