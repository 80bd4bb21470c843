/*
 * Drives ActivationGuideActivity through ActivationClickListener, whose int selects which button
 * action runs, and checks each action's side effect: the started intent, the clipboard text or the
 * toast count. The first test covers the navigation and copy actions. The second replaces the root
 * start script with one that writes a file. It then waits for the listener's background work to
 * finish before reading that file.
 */
package com.android.perfmonitor;

import static org.junit.Assert.assertEquals;
import static testing.DeviceRule.idleUntil;

import android.content.ClipboardManager;
import android.content.Intent;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import app.listeners.ActivationClickListener;
import perf.monitor.RootShell;

@RunWith(RobolectricTestRunner.class)
public class ActivationGuideTest {

    @Test
    public void buttonsOpenScreensAndCopyCommands() {
        ActivationGuideActivity activity = Robolectric.buildActivity(ActivationGuideActivity.class).setup().get();
        // Index 0 opens the wireless activation screen; the view argument is passed as null.
        new ActivationClickListener(activity, 0).onClick(null);
        // getNextStartedActivity removes the intent it returns, so the overlay check later sees
        // only the intent started after this one.
        Intent wireless = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(WirelessActivateActivity.class.getName(), wireless.getComponent().getClassName());

        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        new ActivationClickListener(activity, 1).onClick(null);
        // Index 1 puts the activity's adb command on the primary clip. Index 2 below replaces it
        // with the root command, so each check reads the clip straight after its own click.
        assertEquals(activity.getAdbCommand(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        new ActivationClickListener(activity, 2).onClick(null);
        assertEquals(RootShell.rootCommand(activity), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Two toasts, one per copy action; the navigation click before them showed none.
        assertEquals(2, ShadowToast.shownToastCount());

        new ActivationClickListener(activity, 4).onClick(null);
        Intent overlay = Shadows.shadowOf(activity).getNextStartedActivity();
        // Index 4 requests the overlay permission through settings, passing the app's own package
        // as a package: data Uri.
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", overlay.getAction());
        assertEquals("package:" + activity.getPackageName(), overlay.getDataString());
    }

    @Test
    public void rootButtonRunsStartScriptThroughSu() throws Exception {
        ActivationGuideActivity activity = Robolectric.buildActivity(ActivationGuideActivity.class).setup().get();
        // the start script written on open is replaced by one that leaves a mark
        File mark = new File(activity.getCacheDir(), "ran");
        // Written after setup, so it overwrites the script the activity wrote on open; FileWriter
        // replaces the whole file.
        try (FileWriter out = new FileWriter(RootShell.scriptFile(activity))) {
            out.write("echo root > " + mark.getAbsolutePath() + "\n");
        }
        new ActivationClickListener(activity, 3).onClick(null);
        // The click shows one toast at once, before the background work has run.
        assertEquals(1, ShadowToast.shownToastCount());
        // the worker waits ~2.5 s after the script, then toasts the ping result on the UI thread
        idleUntil(() -> ShadowToast.shownToastCount() == 2);
        // The mark file can hold "root" only if the replacement script really ran.
        assertEquals("root", new String(Files.readAllBytes(mark.toPath())).trim());
    }
}
