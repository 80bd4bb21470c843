/*
 * Each test starts with no Shizuku binder and no capture listeners, because both are static.
 * tearDown destroys every activity that main() opened. Delays handled on the main looper, such as
 * the 4 s status check and the 3 s foreground countdown, are driven by advancing its clock. Work
 * done on background threads is awaited with idleUntil.
 */
package com.android.perfmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.DeviceRule.idleUntil;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import capture.CaptureControl;
import perf.monitor.ActivityParser;
import perf.monitor.RootShell;
import rikka.shizuku.Shizuku;
import server.BuiltInShizukuService;
import testing.DeviceRule;

/** Shell backends, the Shizuku grant through the stand-in service, and foreground detection. */
@RunWith(RobolectricTestRunner.class)
public class ShellAndGrantTest {
    private static final String PKG = "com.example.game";
    /**
     * Any uid other than this process's, so the grant request looks as if another app made it.
     */
    private static final int OTHER_UID = 10999;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller main() creates, so tearDown can pause, stop and destroy each one.
     */
    private final List<ActivityController<MainActivity>> opened = new ArrayList<>();
    @Rule
    public final DeviceRule device = new DeviceRule();

    /** Shizuku keeps its binder in static fields: each test starts and ends without one. */
    @Before
    public void setUp() {
        Shizuku.onBinderReceived(null, null);
        CaptureControl.listeners.clear();
    }

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> c : opened) c.pause().stop().destroy();
        Shizuku.onBinderReceived(null, null);
    }

    private MainActivity main() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(c);
        return c.get();
    }

    /** The stand-in service handed in as the provider would. */
    private BuiltInShizukuService handIn() {
        BuiltInShizukuService s = new BuiltInShizukuService(app);
        Shizuku.onBinderReceived(s, app.getPackageName());
        return s;
    }

    /** The grant screen the service started for the request, answering for uid when given. */
    private ShizukuGrantActivity grantScreen(Integer uid) {
        // Read from the application's shadow; this pops the intent, so the next call sees only a
        // newer one.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(ShizukuGrantActivity.class.getName(), i.getComponent().getClassName());
        // The request must carry the caller's own uid before the test overrides it.
        assertEquals(Process.myUid(), i.getIntExtra("uid", -1));
        // Replacing the extra makes the screen act for another app; null keeps this app's uid.
        if (uid != null) i.putExtra("uid", uid);
        return Robolectric.buildActivity(ShizukuGrantActivity.class, i).setup().get();
    }

    /** Taps a button of the allow/deny dialog; the dialog calls its listener from the looper. */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(CharSequence s) {
        return s.toString();
    }



    /**
     * Advances the main looper's clock, running every delayed message that falls due within the
     * given seconds.
     */
    private static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void statusFollowsGrantOfThisApp() {
        MainActivity a = main();
        // Before any binder is handed in, the status begins with the not-running text, and the
        // enabled grant button opens the activation guide.
        assertTrue(text(a.statusText.getText()).startsWith("Shizuku: 未运行"));
        assertTrue(a.grantButton.isEnabled());
        a.grantButton.performClick();
        assertEquals(ActivationGuideActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        BuiltInShizukuService s = handIn();
        // Called directly so the status reflects the binder registered just above.
        a.updateStatus();
        assertTrue(text(a.statusText.getText()).startsWith("Shizuku: 未授权"));
        a.grantButton.performClick();
        // For this app's own uid the grant screen grants at once and finishes.
        assertTrue(grantScreen(null).isFinishing());
        // Exactly one uid, this process's, is recorded as granted.
        assertEquals(Collections.singleton(Process.myUid()), s.granted);
        // refreshed by the permission listener (setup idles the main looper), not by the 4 s check
        assertTrue(text(a.statusText.getText()).startsWith("Shizuku: 已授权   |   采集后端: Shizuku"));
        // The grant button turns off once permission is held.
        assertFalse(a.grantButton.isEnabled());
        advance(4);
        // The 4 s check shows no diagnostic dialog while permission is held.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With permission held, another tap only shows a toast and starts no screen.
        a.grantButton.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Shizuku "));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anotherAppIsAskedAndGuideFollowsWhileThisAppLacksIt() {
        MainActivity a = main();
        BuiltInShizukuService s = handIn();
        a.grantButton.performClick();
        // For another uid the screen stays open and asks through an allow/deny dialog.
        ShizukuGrantActivity g = grantScreen(OTHER_UID);
        assertFalse(g.isFinishing());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(g.isFinishing());
        // Denying finishes the screen and grants nothing.
        assertTrue(s.granted.isEmpty());

        a.grantButton.performClick();
        grantScreen(OTHER_UID);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Allowing grants only the other uid; this app still lacks the permission.
        assertEquals(Collections.singleton(OTHER_UID), s.granted);

        advance(4);
        String msg = text(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The 4 s check shows a dialog reporting the binder as connected but checkSelfPermission
        // as -1, which is PackageManager.PERMISSION_DENIED.
        assertTrue(msg, msg.contains("binder=已连接") && msg.contains("checkSelfPermission=-1"));
        assertTrue(text(a.statusText.getText()).startsWith("Shizuku: 未授权"));
    }

    @Test
    public void detectLocksNewestOtherAppFromRecents() throws Exception {
        MainActivity a = main();
        // Without root allowed, detection refuses with a toast mentioning Root.
        a.detectButton.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Root"));

        a.allowRootSwitch.setChecked(true);
        // Canned recents holding a home task, this app, systemui and PKG; the test expects PKG to
        // be the one locked.
        device.dumpsys("activity_recents", "  * Recent #0: Task{a1 #1 type=home A=10050:com.android.launcher3 U=0 visible=false}\n"
                + "  * Recent #1: Task{b2 #7 type=standard A=" + Process.myUid() + ":" + a.getPackageName() + " U=0}\n"
                + "  * Recent #2: Task{c3 #3 type=standard A=10020:com.android.systemui U=0}\n"
                + "  * Recent #3: Task{d4 #42 type=standard A=10123:" + PKG + " U=0 visible=true}\n");
        a.detectButton.performClick();
        // Detection runs off the main thread, so the test polls until the field is filled.
        idleUntil(() -> PKG.equals(text(a.targetPackageInput.getText())));
        assertEquals("已锁定前台: " + PKG, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void countdownReadsResumedActivityOrFindsNone() throws Exception {
        MainActivity a = main();
        a.allowRootSwitch.setChecked(true);
        a.detectButton.performClick();
        // Without recents output the button counts down, starting at 3 with a toast.
        idleUntil(() -> "识别 3".equals(text(a.detectButton.getText())));
        assertEquals("请在 3 秒内切到目标应用", ShadowToast.getTextOfLatestToast());
        // After 2 s the label shows 1; one more second ends the countdown and the label returns to
        // its resting text.
        advance(2);
        assertEquals("识别 1", text(a.detectButton.getText()));
        advance(1);
        assertEquals("前台", text(a.detectButton.getText()));
        // With no resumed activity in the dump nothing is found, and a toast says so.
        idleUntil(() -> "未识别到前台应用".equals(ShadowToast.getTextOfLatestToast()));

        // A mResumedActivity line naming PKG, read when the countdown ends.
        device.dumpsys("activity_activities", "  mResumedActivity: ActivityRecord{1a2b u0 " + PKG + "/.Main t42}\n");
        a.detectButton.performClick();
        idleUntil(() -> "识别 3".equals(text(a.detectButton.getText())));
        advance(3);
        idleUntil(() -> PKG.equals(text(a.targetPackageInput.getText())));
        assertEquals("已锁定前台: " + PKG, ShadowToast.getTextOfLatestToast());

        // A rotation mid-countdown ends it with the old screen.
        a.detectButton.performClick();
        idleUntil(() -> "识别 3".equals(text(a.detectButton.getText())));
        // Recreates the screen mid-countdown; the following 3 s must pass without the countdown
        // throwing.
        opened.get(0).recreate();
        advance(3);
    }

    @Test
    public void runOnEachBackend() {
        // Backends 1 and 3 run the command and return its output, including the trailing newline.
        assertEquals("hi\n", RootShell.run(1, "echo hi"));
        assertEquals("hi\n", RootShell.run(3, "echo hi"));
        // Backend 2 goes through Shizuku, so with no binder it returns null.
        assertNull(RootShell.run(2, "echo hi"));
        // Registers BuiltInShizukuService and grants this uid directly, bypassing the grant
        // screen.
        handIn().granted.add(Process.myUid());
        assertTrue(RootShell.hasShizukuPermission());
        assertEquals("hi\n", RootShell.run(2, "echo hi"));
    }

    @Test
    public void recentTaskPatternReadsTypeAndPackage() {
        // Group 2 is the task type and group 3 the package that follows the uid and colon.
        Matcher m = ActivityParser.recentTaskPattern.matcher(
                "  * Recent #0: Task{1a2b3c #42 type=standard A=10123:com.example.game U=0 visible=true}");
        assertTrue(m.find());
        assertEquals("standard", m.group(2));
        assertEquals("com.example.game", m.group(3));
        m = ActivityParser.recentTaskPattern.matcher(
                "  * Recent #1: Task{4d5e6f #1 type=home A=10050:com.android.launcher3 U=0 visible=false}");
        assertTrue(m.find());
        assertEquals("home", m.group(2));
        assertEquals("com.android.launcher3", m.group(3));
    }
}
