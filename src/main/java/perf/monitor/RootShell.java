package perf.monitor;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import rikka.shizuku.Shizuku;

/** Runs shell commands on a backend: 1 the app itself, 2 Shizuku (shell), 3 root through su. */
public final class RootShell {
    public static final String[] TRACE_DIRS = {"/data/misc/perfetto-traces", "/data/local/tmp"};
    /** Main class of the built-in Shizuku server inside the app's APK. */
    public static final String SERVER_CLASS = "rikka.shizuku.server.ShizukuService";

    private RootShell() {
    }

    /** The command's standard output, or null when it could not run. */
    public static String run(int privilege, String cmd) {
        try {
            Process process;
            if (privilege == 2) {
                Method newProcess = Shizuku.class.getDeclaredMethod("newProcess", String[].class, String[].class, String.class);
                newProcess.setAccessible(true);
                process = (Process) newProcess.invoke(null, new String[]{"sh", "-c", cmd}, null, null);
            } else if (privilege == 3) {
                process = Runtime.getRuntime().exec(new String[]{"su", "-c", cmd});
            } else {
                process = Runtime.getRuntime().exec(new String[]{"sh", "-c", cmd});
            }
            process.getOutputStream().close();
            String out = readAll(process.getInputStream());
            process.waitFor();
            process.destroy();
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        in.close();
        return buf.toString(StandardCharsets.UTF_8.name());
    }

    /** Binder alive and permission granted; any failure counts as not granted. */
    public static boolean hasShizukuPermission() {
        try {
            return Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) {
            return false;
        }
    }

    public static File scriptFile(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(new File(base, "shizuku"), "start.sh");
    }

    /** Writes the start script of the built-in service: app_process runs it from the app's APK. */
    public static void init(Context context) throws IOException {
        File script = scriptFile(context);
        script.getParentFile().mkdirs();
        String apk = context.getApplicationInfo().sourceDir;
        String text = "#!/system/bin/sh\n"
                + "CLASSPATH='" + apk + "' exec app_process /system/bin --nice-name=perfmonitor_server "
                + SERVER_CLASS + " >/dev/null 2>&1 &\n"
                + "echo started\n";
        try (FileOutputStream out = new FileOutputStream(script)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static String rootCommand(Context context) {
        return "su -c sh " + scriptFile(context).getAbsolutePath();
    }

    public static boolean isDenied(String text) {
        if (text == null) return false;
        String lower = text.toLowerCase(java.util.Locale.ROOT);
        return lower.contains("permission denied") || lower.contains("operation not permitted");
    }
}
