package perf.monitor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads recent tasks and the resumed activity from dumpsys output. */
public final class ActivityParser {
    /** Group 1 the task id, 2 the activity type, 3 the package. */
    public static final Pattern recentTaskPattern =
            Pattern.compile("\\* Recent #\\d+: Task\\{\\S+ #(\\d+) type=(\\S+) A=\\d+:([^\\s}]+)");
    public static final Pattern resumedPattern =
            Pattern.compile("(?:mResumedActivity|topResumedActivity|ResumedActivity)[:=] *ActivityRecord\\{\\S+ u\\d+ ([^/\\s]+)/");

    private ActivityParser() {
    }

    /** The package of the resumed activity; null for none or for this app. */
    public static String findForegroundPackage(int privilege, String ownPackage) {
        String out = RootShell.run(privilege, "dumpsys activity activities 2>/dev/null");
        if (out == null) return null;
        Matcher m = resumedPattern.matcher(out);
        if (!m.find()) return null;
        String pkg = m.group(1);
        return pkg.equals(ownPackage) ? null : pkg;
    }
}
