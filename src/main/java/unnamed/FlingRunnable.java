/*
 * Animates a fling by panning the activity's canvas on a handler loop. start stores the velocity
 * and posts the first frame 50 ms later. Each run then pans by the velocity scaled to the elapsed
 * time and reposts itself 50 ms later. The MotionStep may change velocity in place and ends the
 * loop by returning false, and the loop also ends when pan returns false. stop removes any pending
 * post of this runnable.
 */
package unnamed;

import android.graphics.PointF;
import android.os.Handler;
import android.os.SystemClock;

import net.jallanor.PCAny.manager.VncCanvas;
import net.jallanor.PCAny.manager.VncCanvasActivity;

public class FlingRunnable implements Runnable {
    public interface MotionStep {
        // elapsedMs: time since the previous tick; return false to stop
        boolean step(PointF velocity, long elapsedMs);
    }

    public VncCanvasActivity activity;
    public Handler handler;
    public PointF velocity;
    public MotionStep stepper;
    public long lastFrameTime;

    public FlingRunnable(VncCanvasActivity act, Handler h) {
        activity = act;
        velocity = new PointF();
        handler = h;
    }

    // Starts scrolling with the given velocity
    public void start(float velX, float velY, MotionStep stepperObj) {
        // A null stepper falls back to AlwaysContinueStep, so the fling then runs until pan
        // returns false.
        if (stepperObj == null)
            stepper = AlwaysContinueStep.INSTANCE;
        else
            stepper = stepperObj;
        velocity.x = velX;
        velocity.y = velY;
        lastFrameTime = SystemClock.uptimeMillis();
        handler.postDelayed(this, 50);
    }

    @Override
    public void run() {
        long frameTime = SystemClock.uptimeMillis();
        long delta = frameTime - lastFrameTime;
        // This is the same as setting lastFrameTime to frameTime, so the next delta is measured
        // from this frame.
        lastFrameTime += delta;
        // Velocity is taken as units per 20 ms: after 50 ms, velocity.x 10 pans by 25, and the int
        // cast drops any fraction.
        double movFrameStepFine = delta / 20.0;

        VncCanvas vnc = activity.vncCanvas;
        if (vnc.pan((int) (velocity.x * movFrameStepFine),
                (int) (velocity.y * movFrameStepFine))) {
            // The stepper sees the same velocity object, so any decay it applies takes effect on
            // the next frame.
            if (stepper.step(velocity, delta))
                handler.postDelayed(this, 50);
            else
                stop();
        } else {
            stop();
        }
    }

    // Stop the fling
    public void stop() {
        handler.removeCallbacks(this);
    }

    public static class AlwaysContinueStep implements MotionStep {
        public static AlwaysContinueStep INSTANCE = new AlwaysContinueStep();

        @Override
        public boolean step(PointF velocity, long elapsedMs) {
            return true;
        }
    }
}
