/*
 * Runs VncCanvasActivity under Robolectric against a RelayServer on loopback serving desktop 7.
 * setUp starts the relay and runs the connect, version and auth steps on the client from
 * RfbClient.getInstance before any activity exists. open then builds the activity and polls the
 * main looper until the canvas bitmap equals the relay's desktop pixel for pixel. Tests act
 * through menus, touches and keys, and read what reached the PC from the desktop's commands,
 * pointer and keys queues.
 */
package net.jallanor.PCAny.manager;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.jallanor.PCAny.R;
import net.jallanor.PCAny.UI.RemoteListActivity;
import net.jallanor.PCAny.jallanor.JallanorWakeLock;
import net.jallanor.PCAny.jallanor.configurationBean;

import stubs.RelayServer;
import unnamed.FrameUpdater;
import unnamed.RfbClient;

/** The remote screen against the stand-in PC (stubs.RelayServer) on loopback. */
@RunWith(RobolectricTestRunner.class)
public class VncCanvasActivityTest {
    /**
     * The PC number: the relay's desktop is looked up by it, and every connect passes it.
     */
    private static final int PC = 7;

    private RelayServer relay;
    private RelayServer.Desktop desktop;
    private ActivityController<VncCanvasActivity> controller;
    private VncCanvasActivity activity;
    private VncCanvas canvas;

    @Before
    public void setUp() throws Exception {
        // Both fields are static and outlive a test in the same JVM, so clearing them keeps a
        // client or colour mode from an earlier test out of this one.
        RfbClient.instance = null;
        configurationBean.instance = null;
        relay = new RelayServer(new HashMap<>(), null);
        int port = relay.start();
        desktop = relay.desktop(PC);
        // what the connect step of the host list does before it opens the screen
        RfbClient rfb = RfbClient.getInstance("127.0.0.1", port);
        rfb.connect("127.0.0.1", (short) port, PC);
        rfb.negotiateVersion();
        rfb.sendVersionHandshake();
        // The handshake must end with an auth result of 1 here, so a failed login stops the test
        // in setup rather than showing up later as a blank screen.
        assertEquals(1, rfb.readAuthResult());
    }

    @After
    public void tearDown() throws InterruptedException {
        // Closing the relay first cuts the connection, which is what ends the session threads;
        // otherwise each join below would wait its full 10 seconds.
        relay.close();
        if (canvas != null)
            awaitSessionEnd(canvas);
    }

    /** Waits for the session's threads, which end on a lost connection, and runs their last reports now, not in the next test. */
    public static void awaitSessionEnd(VncCanvas canvas) throws InterruptedException {
        // A thread that was never started is null and skipped, and one still running after its 10
        // seconds is left running.
        for (Thread t : new Thread[] { canvas.connectThread, canvas.eventThread, canvas.displayThread })
            if (t != null)
                t.join(10000);
        // Work the threads posted to the main thread last, such as a disconnect toast, runs here
        // rather than leaking into the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(String colorMode) throws Exception {
        // Set before the activity is built; only "256" makes the wait below compare through the
        // palette.
        configurationBean.getInstance().setColorMode(colorMode);
        controller = Robolectric.buildActivity(VncCanvasActivity.class).setup();
        activity = controller.get();
        canvas = activity.vncCanvas;
        waitFor("the desktop", () -> showsDesktop(colorMode.equals("256")));
    }

    /**
     * Idles the main looper and then checks, every 20 ms for 20 seconds of wall time; the check
     * always runs at least once, and the assertion fails only after a check past the deadline has
     * come back false.
     */
    private void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Skips earlier commands until one equals command; the 10-second limit applies to each poll,
     * so a steady stream of other commands keeps it waiting.
     */
    private void awaitCommand(String command) throws InterruptedException {
        String got;
        do {
            got = desktop.commands.poll(10, SECONDS);
            assertNotNull("the PC got no " + command, got);
        } while (!got.equals(command));
    }

    /** whether the canvas shows the PC's whole desktop, through the 256-colour palette if asked */
    private boolean showsDesktop(boolean palette) {
        FrameUpdater f = canvas.frameUpdater;
        // Size is checked before pixels: the frame updater is null until the first update, and the
        // row-major index y * width + x only lines up once the bitmap already has the desktop's
        // width and height.
        if (f == null || canvas.getDrawable() == null || canvas.getDrawable().getIntrinsicWidth() != desktop.width
                || f.bitmapWidth != desktop.width || f.bitmapHeight != desktop.height)
            return false;
        for (int y = 0; y < desktop.height; y++)
            for (int x = 0; x < desktop.width; x++)
                if (f.bitmapPixels[y * desktop.width + x] != expected(desktop.rgb(x, y), palette))
                    return false;
        return true;
    }

    /** the colour as sent: 3 bits red, 3 green, 2 blue in 256-colour mode */
    private static int expected(int c, boolean palette) {
        if (!palette)
            return c;
        // The + 127 rounds to the nearest step. For example, red 200 gives (1400 + 127) / 255 = 5
        // of 7 steps and then 5 * 255 / 7 = 182; blue 100 gives 427 / 255 = 1 of 3 steps and then
        // 85.
        int r = ((c >> 16 & 255) * 7 + 127) / 255 * 255 / 7;
        int g = ((c >> 8 & 255) * 7 + 127) / 255 * 255 / 7;
        int b = ((c & 255) * 3 + 127) / 255 * 255 / 3;
        return r << 16 | g << 8 | b;
    }

    private AlertDialog menuDialog(int item) {
        shadowOf(activity).clickMenuItem(item);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void drawsTheDesktopInBothColourModelsAndEncodings() throws Exception {
        open("256");
        assertEquals(6, canvas.rfb.rectEncoding); // ZLIB
        assertNotNull(JallanorWakeLock.wakeLock);

        // options: full colour; the PC takes the options and the next update comes in 32 bits
        AlertDialog options = menuDialog(R.id.menu_options);
        // Item 0 is picked and then OK is pressed; the idle runs what the click posted before the
        // PC's command queue is read.
        shadowOf(options).clickOnItem(0);
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        awaitCommand("options 0 0");
        waitFor("the full-colour desktop", () -> showsDesktop(false));

        // The wait passes only when rfb.rectEncoding reads 0 and the refreshed picture still
        // matches the desktop.
        canvas.setPreferredEncoding(0);
        canvas.setEncodings(false);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor("a RAW update", () -> canvas.rfb.rectEncoding == 0 && showsDesktop(false));
    }

    @Test
    public void tapsLongPressesDragsAndKeysReachThePc() throws Exception {
        open("24bit");
        float s = canvas.getScale();
        // The desktop point under view point (100, 60) is the view offset plus the view distance
        // divided by the scale, truncated; for example, scale 0.5 and offset (0, 0) give (200,
        // 120).
        int x = (int) (canvas.viewOffsetX + 100 / s), y = (int) (canvas.viewOffsetY + 60 / s);

        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 60, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 60, 0));
        // Advancing past the double-tap timeout rules out a second tap, after which the PC must
        // get a press with mask 1 and a release with 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
        assertArrayEquals(new int[] { x, y, 1 }, desktop.pointer.poll(10, SECONDS));
        assertArrayEquals(new int[] { x, y, 0 }, desktop.pointer.poll(10, SECONDS));
        waitFor("the PC's mark of the click", () -> showsDesktop(false));

        t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 60, 0));
        // Holding past the long-press timeout before lifting turns the touch into a press with
        // mask 4 instead of 1, again followed by a release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 60, 0));
        assertArrayEquals(new int[] { x, y, 4 }, desktop.pointer.poll(10, SECONDS));
        assertArrayEquals(new int[] { x, y, 0 }, desktop.pointer.poll(10, SECONDS));

        // a drag over the picture that fits the screen leaves it where it is
        int ox = canvas.viewOffsetX, oy = canvas.viewOffsetY, sx = canvas.getScrollX(), sy = canvas.getScrollY();
        t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 300, 0));
        for (int i = 1; i <= 6; i++)
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 150, 300 - 20 * i, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 140, MotionEvent.ACTION_UP, 150, 180, 0));
        // Six 20-pixel moves go 120 pixels up in 140 ms; the 500 ms idle lets any motion they
        // started finish before the offsets and scroll are compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertArrayEquals(new int[] { ox, oy, sx, sy },
                new int[] { canvas.viewOffsetX, canvas.viewOffsetY, canvas.getScrollX(), canvas.getScrollY() });

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        assertArrayEquals(new int[] { 'a', 1 }, desktop.keys.poll(10, SECONDS));
        assertArrayEquals(new int[] { 'a', 0 }, desktop.keys.poll(10, SECONDS));

        // the soft keyboard's text goes out as the same key events
        controller.windowFocusChanged(true);
        activity.showKeyboard();
        // The connection is taken from the text box as an input method would; each committed
        // character must become a down and an up, and nothing may stay in the box.
        InputConnection input = activity.textBox.onCreateInputConnection(new EditorInfo());
        input.commitText("h", 1);
        input.commitText("i", 1);
        shadowOf(Looper.getMainLooper()).idle();
        for (int[] key : new int[][] { { 'h', 1 }, { 'h', 0 }, { 'i', 1 }, { 'i', 0 } })
            assertArrayEquals(key, desktop.keys.poll(10, SECONDS));
        assertEquals("", activity.textBox.getText().toString());

        // Ctrl+Alt+Del: the modifiers go down before the key and up after it
        shadowOf(menuDialog(R.id.menu_special_keys)).clickOnItem(0);
        // Both modifiers go down, the key goes down and up, and the modifiers then come up in the
        // order they went down.
        int[][] sequence = { { 0xffe3, 1 }, { 0xffe9, 1 }, { 0xffff, 1 }, { 0xffff, 0 }, { 0xffe3, 0 }, { 0xffe9, 0 } };
        for (int[] key : sequence)
            assertArrayEquals(key, desktop.keys.poll(10, SECONDS));
    }

    @Test
    public void resolutionChangeResizesTheScreenAndExitEndsTheSession() throws Exception {
        open("24bit");
        shadowOf(activity).clickMenuItem(R.id.menu_resolution);
        // The list is filled from the PC and must reach RelayServer.MODES in length; the 600 ms
        // idle lets delayed main-thread work run before the latest dialog is read.
        waitFor("the resolution list", () -> canvas.resolutions.size() == RelayServer.MODES.length);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        AlertDialog resolutions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("1024 x 768", resolutions.getListView().getAdapter().getItem(2));
        shadowOf(resolutions).clickOnItem(2);
        awaitCommand("resolution 0 1024 768");
        waitFor("the new size", () -> canvas.rfb.fbWidth == 1024 && showsDesktop(false));
        // The fit scale is the smaller ratio, so the whole new screen fits; for example, 480 x 800
        // gives min(0.469, 1.042) = 0.469, and the canvas must already be drawn at it.
        assertEquals(Math.min(canvas.remoteWidth / 1024f, canvas.remoteHeight / 768f), VncCanvasActivity.fitScale, 1e-6);
        assertEquals(VncCanvasActivity.fitScale, canvas.getScale(), 1e-6);

        // Exit must send "exit", finish the screen and start the host list; the session then
        // closes its client, reports the disconnect, and destroy releases the wake lock.
        shadowOf(activity).clickMenuItem(R.id.menu_exit);
        awaitCommand("exit");
        assertTrue(activity.isFinishing());
        assertEquals(RemoteListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        String disconnected = activity.getString(R.string.error_disconnect);
        waitFor("the session's end", () -> canvas.rfb.closed && disconnected.equals(ShadowToast.getTextOfLatestToast()));
        controller.destroy();
        assertNull(JallanorWakeLock.wakeLock);
    }

    @Test
    public void aLostRelayIsReportedAndAKeyBeforeTheConnectionIsLeftAlone() throws Exception {
        open("24bit");
        relay.close();
        String lost = activity.getString(R.string.error_connect_fail);
        waitFor("the report of the lost screen", () -> ShadowToast.showedToast(lost));

        // Binding port 0 and closing the socket leaves a port with nothing listening, so connect
        // must throw an IOException.
        ServerSocket gone = new ServerSocket(0);
        gone.close();
        RfbClient unreachable = new RfbClient("127.0.0.1", gone.getLocalPort());
        assertThrows(IOException.class, () -> unreachable.connect("127.0.0.1", (short) gone.getLocalPort(), PC));

        // With no client instance the screen opens unconnected; a key pressed before any
        // connection must not throw and leaves rfb null, and the screen's threads are still
        // awaited.
        RfbClient.instance = null;
        VncCanvasActivity unconnected = Robolectric.buildActivity(VncCanvasActivity.class).setup().get();
        unconnected.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertNull(unconnected.vncCanvas.rfb);
        awaitSessionEnd(unconnected.vncCanvas);
    }
}
