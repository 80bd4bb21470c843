/*
 * Keeps a fixed-size ring buffer of samples for one chart card, with one float array per named
 * cluster. The first addSample call sets the cluster labels, buffers and colors. Every later call
 * writes values by position into the shared cursor slot. addSample and addGap both move cursor
 * forward modulo CAPACITY and grow sampleCount up to CAPACITY, so a reader walks back from cursor
 * by sampleCount slots.
 */
package zennelio.chart;

import java.util.ArrayList;
import java.util.Arrays;

public final class MetricSeries {

    /** 环形缓冲容量 = 曲线横轴采样点数 */
    public static final int CAPACITY = 80;
    /**
     * Cluster n gets color n modulo 8, so a ninth cluster repeats the first color.
     */
    public static final int[] SERIES_COLORS = {
            0xFF4CD964, 0xFF2196F3, 0xFFFFB300, 0xFFE91E63,
            0xFF00BCD4, 0xFFAB47BC, 0xFFFF7043, 0xFF9CCC65
    };

    /** 卡片标题 */
    public final String title;
    public final String unit;
    /** 固定图表上限(如 CPU/GPU 使用率 100%); Float.NaN 表示自适应(FPS/频率类) */
    public final float fixedAxisMax;
    public final ArrayList<String> labels = new ArrayList<>();
    /** history.get(n)[slot] = 第 n 个簇在环形槽位 slot 的数值; NaN = 缺失 */
    public final ArrayList<float[]> history = new ArrayList<>();
    public final ArrayList<Integer> colors = new ArrayList<>();
    /** 下一个写入槽位(环形, 0..CAPACITY-1) */
    public int cursor = 0;
    /** 已记录的采样批次数(上限 CAPACITY) */
    public int sampleCount = 0;
    /**
     * Running peak of all non-NaN values; addSample only ever raises it, so an adaptive axis keeps
     * a peak even after it leaves the buffer.
     */
    public float maxValue = 1f;
    /** 是否已收到过至少一个有效(非 NaN)数值; 从未采到数据的卡片整体不绘制 */
    public boolean hasData = false;

    public MetricSeries(String title, String unit, float fixedAxisMax) {
        this.title = title;
        this.unit = unit;
        this.fixedAxisMax = fixedAxisMax;
    }

    /** 记录一个采样批次; 某簇本批无读数时对应值传 Float.NaN(留空槽, 不断线不外推) */
    public final void addSample(String[] names, float[] values) {
        if (names.length != values.length) {
            return;
        }
        if (labels.isEmpty()) {
            for (int i = 0; i < names.length; i++) {
                labels.add(names[i]);
                float[] buffer = new float[CAPACITY];
                Arrays.fill(buffer, Float.NaN);
                history.add(buffer);
                colors.add(SERIES_COLORS[i % SERIES_COLORS.length]);
            }
        }
        // Names after the first call are ignored, and extra values beyond the cluster count are
        // dropped.
        int count = Math.min(values.length, history.size());
        for (int i = 0; i < count; i++) {
            float v = values[i];
            history.get(i)[cursor] = v;
            if (!Float.isNaN(v)) {
                hasData = true;
                if (v > maxValue) {
                    maxValue = v;
                }
            }
        }
        cursor = (cursor + 1) % CAPACITY;
        if (sampleCount < CAPACITY) {
            sampleCount++;
        }
    }

    /** 周期内本序列无任何读数: 推进一个空槽(各簇都留 NaN = 自然断线) */
    public final void addGap() {
        // Puts NaN in every cluster's slot so the line breaks there; before the first addSample
        // the history is empty, so only cursor and sampleCount move.
        for (float[] h : history) {
            h[cursor] = Float.NaN;
        }
        cursor = (cursor + 1) % CAPACITY;
        if (sampleCount < CAPACITY) {
            sampleCount++;
        }
    }
}
