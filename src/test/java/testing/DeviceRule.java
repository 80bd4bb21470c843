/*
 * A JUnit rule that writes dumpsys output as files named after the arguments and deletes them
 * after each test. It also offers idleUntil, which waits for background work while running the
 * Robolectric main looper.
 */
package testing;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;

/** Plays the device's part in a test: the output stubs/bin/dumpsys prints, removed afterwards. */
public final class DeviceRule extends ExternalResource {
    private final List<File> written = new ArrayList<>();

    /** The text dumpsys prints for these arguments (joined by "_" or spaces). */
    public void dumpsys(String args, String text) throws IOException {
        // DUMPSYS_DIR chooses the folder when it is set; otherwise /tmp/dumpsys is used.
        File dir = new File(System.getenv().getOrDefault("DUMPSYS_DIR", "/tmp/dumpsys"));
        dir.mkdirs();
        // Every character other than letters, digits, dot and dash becomes "_". So "SurfaceFlinger
        // --list" and "SurfaceFlinger_--list" name the same file, and "a/b#0" becomes "a_b_0".
        File f = new File(dir, args.replaceAll("[^A-Za-z0-9.-]", "_"));
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        written.add(f);
    }

    @Override
    protected void after() {
        // Deleting the files keeps one test's output from reaching the next.
        for (File f : written) f.delete();
    }

    /** Idles the main looper until the condition holds (background executors work meanwhile). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of a 10 ms sleep plus a main-looper idle, about 10 seconds, run
        // before the final assert fails the test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }
}
