/*
 * Robolectric tests of the export on the main screen. Samples put in SampleStore become one CSV
 * and one XLSX under the app's exports folder, plus a summary dialog, while an empty store gives
 * only a toast. The export work runs on the activity's background executor, and its dialog or
 * toast shows only once the main looper runs, so export() waits for both before any check.
 * FileExporter.median is tested directly.
 */
package export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import com.android.perfmonitor.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import capture.CaptureControl;
import capture.SampleStore;
import perf.monitor.MetricsSnapshot;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // Capture state and the store are static, so each test resets them before the activity is
        // built.
        CaptureControl.state = 1;
        SampleStore.INSTANCE.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Clicks export, then lets the worker and the main looper finish. */
    private void export() throws Exception {
        // This button is the one that triggers the export.
        activity.guideButton.performClick();
        // Waiting on an empty task returns once the tasks queued before it are done, provided the
        // executor runs tasks in submission order. Idling the main looper then shows the dialog or
        // toast.
        activity.backgroundExecutor.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
    }

    private File exported(String ext) {
        File[] files = new File(activity.getExternalFilesDir(null), "exports").listFiles((d, n) -> n.endsWith(ext));
        // Exactly one file per extension is expected, so a file left by an earlier export in the
        // same folder fails the check.
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void exportButtonWritesCsvAndXlsxAndShowsSummary() throws Exception {
        MetricsSnapshot a = new MetricsSnapshot();
        a.fps = 59.5;
        a.jankCount = 2;
        a.powerMw = 1500;
        a.coreFrequencies = new int[]{1800, 2400};
        a.coreLoads = new double[]{12.5, 40};
        MetricsSnapshot b = new MetricsSnapshot();
        b.fps = 60;
        b.gpuLoad = 33;
        SampleStore.INSTANCE.add(a);
        SampleStore.INSTANCE.add(b);
        SampleStore.INSTANCE.append(new double[]{16, 30, 17, 18});
        export();

        File csv = exported(".csv");
        List<String> lines = Files.readAllLines(csv.toPath());
        // The six lines are the header, two sample rows, a blank line, then the frame-time average
        // and median.
        assertEquals(6, lines.size());
        assertTrue(lines.get(0).startsWith("#,FPS,FrameTime ms,Jank,"));
        // Unset metrics leave empty fields, and whole numbers print without a decimal part. Power
        // is the 12th field, and per-core frequencies and loads are the 17th and 18th, each
        // written as "cN=value" joined by spaces.
        assertEquals("1,59.5,,2,0,,,,,,,1500,,,,,c0=1800 c1=2400,c0=12.5 c1=40,,,", lines.get(1));
        assertEquals("2,60,,0,0,,,,,,,,,,,,,,,33,", lines.get(2));
        assertEquals("", lines.get(3));
        // The appended frame times 16, 30, 17 and 18 average 81 / 4 = 20.25. Sorted as 16, 17, 18,
        // 30, their median is (17 + 18) / 2 = 17.5.
        assertEquals("FrameTime avg ms,20.25", lines.get(4));
        assertEquals("FrameTime median ms,17.5", lines.get(5));

        File xlsx = exported(".xlsx");
        String sheet;
        try (ZipFile zip = new ZipFile(xlsx)) {
            // These are the parts a minimal workbook package needs. parse throws on a part that is
            // not well-formed XML, and a missing part gives a null entry, which also fails.
            for (String part : new String[]{"[Content_Types].xml", "_rels/.rels", "xl/workbook.xml",
                    "xl/_rels/workbook.xml.rels", "xl/worksheets/sheet1.xml"}) {
                // Each part is there and is well-formed XML.
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zip.getInputStream(zip.getEntry(part)));
            }
            sheet = new String(zip.getInputStream(zip.getEntry("xl/worksheets/sheet1.xml")).readAllBytes(), "UTF-8");
        }
        // Cell columns follow the CSV fields (L is the 12th, T the 20th) and rows follow the CSV
        // lines, so the stats land on rows 5 and 6. Text is written as inline strings, numbers as
        // values, and an empty field as no cell at all, hence no C2.
        assertTrue(sheet.contains("<c r=\"A1\" t=\"inlineStr\"><is><t>#</t></is></c>"));
        assertTrue(sheet.contains("<c r=\"B2\"><v>59.5</v></c><c r=\"D2\"><v>2</v></c>"));
        assertTrue(sheet.contains("<c r=\"L2\"><v>1500</v></c>"));
        assertTrue(sheet.contains("<c r=\"Q2\" t=\"inlineStr\"><is><t>c0=1800 c1=2400</t></is></c>"));
        assertTrue(sheet.contains("<c r=\"R2\" t=\"inlineStr\"><is><t>c0=12.5 c1=40</t></is></c>"));
        assertTrue(sheet.contains("<c r=\"T3\"><v>33</v></c>"));
        assertTrue(sheet.contains("<c r=\"B5\"><v>20.25</v></c>"));
        assertTrue(sheet.contains("<c r=\"B6\"><v>17.5</v></c>"));
        assertTrue(!sheet.contains("r=\"C2\""));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        String message = shadowOf(dialog).getMessage().toString();
        // The summary counts the two samples and names both files under the public Download path
        // as well as the app's exports folder.
        assertTrue(message.startsWith("已导出 2 个采样点"));
        assertTrue(message.contains("Download/ZenneLio/" + csv.getName()));
        assertTrue(message.contains("Download/ZenneLio/" + xlsx.getName()));
        assertTrue(message.contains(csv.getParent()));
        assertEquals("复制路径", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("分享", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("关闭", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // The positive button copies the exports folder path to the clipboard.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(csv.getParent(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void emptyStoreOnlyToasts() throws Exception {
        export();
        assertEquals("\u8fd8\u6ca1\u6709\u91c7\u6837\u6570\u636e\uff0c\u5148\u70b9\u3010\u5f00\u59cb\u91c7\u6837\u3011\u6216\u542f\u52a8\u60ac\u6d6e\u7a97",
                ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The exports folder is never created, so listFiles gives null.
        assertNull(new File(activity.getExternalFilesDir(null), "exports").listFiles());
    }

    @Test
    public void medianOfOddAndEvenCounts() {
        // For an odd count, the middle of the sorted 1, 3, 5 is 3. For an even count, the mean of
        // 2 and 3 from the sorted 1, 2, 3, 4 is 2.5. Input order does not matter.
        assertEquals(3.0, FileExporter.median(new double[]{5, 1, 3}), 0);
        assertEquals(2.5, FileExporter.median(new double[]{4, 1, 3, 2}), 0);
    }
}
