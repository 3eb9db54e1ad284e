// The start: runs the app under Robolectric against the purifier stand-in (not a test).
package com.zaltefen.SolAndroid.host;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltefen.SolAndroid.Activity.NewHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start (not a test): launches NewHomeActivity under Robolectric, brings up the purifier
 * stand-in, runs the app until it has connected, then prints what the screen shows and writes
 * a screenshot to target/screenshot.png. Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        NewHomeActivity app = AndroidHost.launch().get();
        Purifier purifier = new Purifier().start();
        View connected = app.findViewById(com.zaltefen.SolAndroid.R.id.connectedDeviceButton);
        for (int i = 0; i < 60 && !connected.isShown(); i++)
            AndroidHost.run(500);
        AndroidHost.run(3000);

        System.out.println("---- The screen ----");
        View root = app.getWindow().getDecorView();
        print(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("---- Dialog ----");
            print(dialog.getWindow().getDecorView());
        }
        System.out.println("---- The purifier received ----\n" + purifier.commands);

        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static void print(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
