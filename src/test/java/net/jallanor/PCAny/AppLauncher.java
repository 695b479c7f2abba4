/*
 * Drives the app under Robolectric from IntroActivity for twenty seconds. It grants the media
 * permissions first, idles the main looper, and builds each activity the current one starts from
 * its Intent. At the end it prints the visible text of the last activity's view tree.
 */
package net.jallanor.PCAny;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.jallanor.PCAny.UI.IntroActivity;

/**
 * The README's start command (not one of the tests): runs the app from its launcher activity under
 * Robolectric against the stand-in servers that stubs.StubServers started, follows each screen it
 * opens, and prints the screen that it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        // Granting before setup lets the activity's permission checks pass from its first
        // callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(IntroActivity.mediaPermissions);
        Activity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Runs posted main-thread work, including results that background threads handed back,
            // before looking for a started activity.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Only the newest activity is followed; the previous one is never finished or
            // destroyed here.
            if (next != null)
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            else
                Thread.sleep(100);
        }
        System.out.println("Screen reached: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden or gone view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A text view with no text is printed by its hint in brackets, or skipped if it has no
            // hint either.
            if (text.length() > 0 || text.getHint() != null)
                System.out.println("  " + view.getClass().getSimpleName() + ": " + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
