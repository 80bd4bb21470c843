/*
 * Opens MainActivity once and reports what it shows instead of asserting anything. It prints the
 * status line and saves the whole decor view to target/start.png for inspection. Native graphics
 * mode lets root.draw paint real pixels into the bitmap.
 */
package com.android.perfmonitor;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import rikka.shizuku.Shizuku;
import server.BuiltInShizukuService;

/**
 * The start: Robolectric hosts the app, the stand-in Shizuku service is handed in as the provider
 * would, MainActivity opens from the manifest; its status is printed and the window saved as PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The binder is registered before the activity is built, so the status computed on open
        // can reflect it.
        Shizuku.onBinderReceived(new BuiltInShizukuService(app), app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs everything posted to the main looper during setup before the status text is read.
        ShadowLooper.idleMainLooper();
        System.out.println("STATUS: " + activity.statusText.getText());
        View root = activity.getWindow().getDecorView().getRootView();
        // The size comes from the decor view after setup has laid it out; a zero width or height
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path resolved against the test run's working directory. The target directory
        // must already exist, or FileOutputStream throws.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREENSHOT: " + png.getAbsolutePath());
    }
}
