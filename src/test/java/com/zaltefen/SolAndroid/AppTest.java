/*
 * Base class for end-to-end Robolectric tests that start NewHomeActivity through AndroidHost next
 * to a Purifier and drive its screens. Each test first clears the static instance fields of
 * SolEntity and SolBuffer so no state carries over, then calls launch or launchConnected. The
 * helpers click, press and drag advance the clock with AndroidHost.run after acting, so broadcasts
 * and timers settle before the next assertion.
 */
package com.zaltefen.SolAndroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltefen.SolAndroid.Activity.NewHomeActivity;
import com.zaltefen.SolAndroid.Helpers.SolBuffer;
import com.zaltefen.SolAndroid.Helpers.SolEntity;
import com.zaltefen.SolAndroid.host.AndroidHost;
import com.zaltefen.SolAndroid.host.Purifier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app started as its user starts it, against the purifier stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Purifier purifier = new Purifier();
    protected ActivityController<NewHomeActivity> controller;
    protected NewHomeActivity app;
    private Thread.UncaughtExceptionHandler previousHandler;

    @Before
    public void freshSingletons() throws Exception {
        // Saved here and put back after the test, since code run during the test may replace the
        // default handler.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        for (Class<?> c : new Class<?>[]{SolEntity.class, SolBuffer.class}) {
            // Reflection sets the private static "instance" to null, so the next getInstance
            // builds a fresh object.
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    protected void launch() {
        controller = AndroidHost.launch();
        app = controller.get();
        purifier.start();
        // Half a second of simulated time lets the app and the purifier process their first
        // events.
        run(500);
    }

    protected void launchConnected() {
        launch();
        untilConnected();
    }

    protected void untilConnected() {
        // Waits at most 40 × 500 ms = 20 s of simulated time for the connected-device button to
        // show, then runs 1 s more.
        for (int i = 0; i < 40 && !view(R.id.connectedDeviceButton).isShown(); i++)
            run(500);
        run(1000);
    }

    protected static void run(long millis) {
        AndroidHost.run(millis);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) app.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void click(int id) {
        view(id).performClick();
        run(1000);
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        run(1000);
    }

    /** A touch on a round slider at the given share of its circle, clockwise from the top. */
    protected static void drag(View slider, double share) {
        double a = Math.toRadians(share * 360);
        // Touch point at a third of the slider's size from its centre, clockwise from the top like
        // CircularSeekBar.moveTo. Share 0.25 puts x at width/2 + width/3 and y at height/2, which
        // reads back as 90 degrees, a quarter of max.
        float x = (float) (slider.getWidth() / 2.0 + Math.sin(a) * slider.getWidth() / 3.0);
        float y = (float) (slider.getHeight() / 2.0 - Math.cos(a) * slider.getHeight() / 3.0);
        long t = SystemClock.uptimeMillis();
        // Only DOWN and UP are sent, so the slider jumps to the point without MOVE events.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            slider.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        run(1000);
    }

    /** The device options screen, opened from the connected-device button. */
    protected ListView openOptions() {
        click(R.id.connectedDeviceButton);
        click(R.id.optionsButton);
        return view(R.id.knownDevicesList);
    }

    /** A control of the first known device's row. */
    protected static View row(ListView list, int id) {
        // Child 0 is the first row currently laid out.
        return list.getChildAt(0).findViewById(id);
    }

    protected static boolean scanning() {
        // True while any LE scan callback is registered with the shadow adapter.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }
}
