/*
 * Fills a MetricsSnapshot from Android SDK sources alone: battery current from BatteryManager,
 * voltage and temperature from the sticky battery-changed broadcast, power derived from those two,
 * and memory totals from ActivityManager. Each figure is written only when its source gives a
 * usable value, so any other field keeps whatever the snapshot already held.
 */
package M;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import perf.monitor.MetricsSnapshot;

/** SDK figures that need no shell: battery current, voltage, power, temperature and memory. */
public final class SampleResultTask {
    public final Context context;

    public SampleResultTask(Context context) {
        // Keeps the application context when there is one, so a sampler kept across rounds holds
        // no shorter-lived activity or service context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public final void populate(MetricsSnapshot s) {
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        if (bm != null) {
            // Microamperes; the sign (charging or not) differs between devices, so the size counts.
            int currentUa = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
            // getIntProperty gives Integer.MIN_VALUE when the property is unsupported, and zero is
            // skipped too; for example -450000 µA becomes 450.0 mA.
            if (currentUa != Integer.MIN_VALUE && currentUa != 0) {
                s.currentMa = Math.abs(currentUa) / 1000.0;
            }
        }
        // A null receiver only reads the last sticky battery Intent, so nothing stays registered.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int voltage = battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            if (voltage > 0) s.voltageMv = voltage;
            // A raw value of 312 yields 31.2 °C below; the MIN_VALUE default marks a missing
            // extra.
            int temperature = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
            // Tenths of a degree.
            if (temperature != Integer.MIN_VALUE) s.batteryTempC = temperature / 10.0;
        }
        // Power needs both figures, e.g. 450 mA × 3900 mV / 1000 = 1755 mW; if either is still
        // NaN, powerMw is left alone.
        if (!Double.isNaN(s.currentMa) && !Double.isNaN(s.voltageMv)) {
            s.powerMw = s.currentMa * s.voltageMv / 1000.0;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            if (info.totalMem > 0) {
                // 1048576 is bytes per MiB; used memory is the total minus what the system reports
                // as available.
                s.totalMemMb = info.totalMem / 1048576.0;
                s.usedMemMb = (info.totalMem - info.availMem) / 1048576.0;
            }
        }
    }
}
