// Stand-in for Android's part of starting the app, which Robolectric, the host, leaves out.
package com.zaltefen.SolAndroid.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zaltefen.SolAndroid.Activity.NewHomeActivity;
import com.zaltefen.SolAndroid.Communication.BLEConnection;
import com.zaltefen.SolAndroid.Communication.SolAPI;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

/**
 * Android's part that Robolectric, the host, leaves to its user: the app's services are created
 * for bindService, the permissions the app asks for are allowed as a user tapping Allow would, and
 * the main looper runs for a while at a time.
 */
public final class AndroidHost {
    private AndroidHost() {
    }

    /** Starts the app as its launcher icon would. */
    public static ActivityController<NewHomeActivity> launch() {
        bindable(BLEConnection.class);
        bindable(SolAPI.class);
        ActivityController<NewHomeActivity> app = Robolectric.buildActivity(NewHomeActivity.class).setup();
        run(500);
        allowPermissions(app.get());
        return app;
    }

    /** Creates a service, ready for the app's bindService. */
    public static <T extends Service> T bindable(Class<T> service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, service);
        T created = Robolectric.buildService(service, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service), created.onBind(intent));
        return created;
    }

    public static void allowPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null)
            return;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Runs the main looper for the given time, as the app would live through it. */
    public static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
