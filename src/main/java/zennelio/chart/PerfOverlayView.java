/*
 * Draws a floating performance panel in three modes. Mode 0 shows only the latest FPS and the
 * temperature. Mode 1 shows info lines above an FPS line chart built from fpsHistory. Mode 2 shows
 * compact info lines above one mini chart for each MetricSeries that has data. onMeasure computes
 * contentHeight and the view size; onDraw then lays out a wrapping row of action buttons, clips
 * below that row and shifts the content up by scrollOffset. The button list is rebuilt from
 * CaptureControl state on every measure and draw.
 */
package zennelio.chart;

import util.ScrollMath;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.android.perfmonitor.service.MonitorService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import state.CaptureState;
import capture.CaptureControl;

/**
 * 悬浮窗主视图：FPS 文本 / 顶部按钮 / 信息文本 / 曲线图。
 * 内含 8 种迷你折线图(环形缓冲 + 簇分组自适应坐标轴), 无第三方图表库。
 */
public final class PerfOverlayView extends View {
    /**
     * Both arrays are indexed by alphaLevel: the first gives the background alpha byte, the second
     * the alpha of the whole view; level 3 makes the background fully transparent.
     */
    public static final int[] ALPHA_LEVELS = {192, 144, 80, 0};
    public static final float[] ALPHA_FACTORS = {1.0f, 0.92f, 0.80f, 0.66f};

    public ActionListener actionListener;
    /**
     * Oldest value first. Mode 0 reads the last element as the current FPS, and mode 1 plots the
     * entries left to right, one CAPACITY-based step apart.
     */
    public final ArrayDeque<Float> fpsHistory = new ArrayDeque<>();
    /**
     * Top of the mode-1 FPS axis; onDraw raises it to at least 1 and clamps each point to the
     * range from 0 to this ceiling.
     */
    public float graphCeiling = 120f;
    public float temperature = Float.NaN;
    /**
     * Mode 1 draws infoLines and mode 2 draws infoLinesCompact; a line that starts with the
     * box-drawing prefix is drawn with headerPaint.
     */
    public String[] infoLines = {"ZenneLio…"};
    public String[] infoLinesCompact = {"ZenneLio…"};
    /**
     * onMeasure and onDraw check only for 0 and 1, so any other value takes the multi-chart
     * layout.
     */
    public int mode = 1; // 0=仅 FPS, 1=信息 + FPS 曲线, 2=精简信息 + 多项曲线

    // 绘图对象复用，避免 invalidate 频繁分配导致卡顿/GC
    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint graphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint buttonTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** 内容可滚动：溢出可见区后上下滑屏查看(scrollbar 仅溢出时显示) */
    public float scrollOffset = 0f;
    /**
     * Full unclipped height set by onMeasure, button bar and padding included; onDraw uses it as
     * the bottom of the FPS chart, and drawScrollbar compares it with the view height.
     */
    public float contentHeight = 0f;

    /**
     * setAlphaLevel keeps this in 0..3, and the alpha button label shows it plus one.
     */
    public int alphaLevel = 0;

    // ---- 多种迷你折线图 ----
    public final MetricSeries fpsSeries = new MetricSeries("FPS", "", Float.NaN);
    public final MetricSeries cpuSeries = new MetricSeries("CPU 频率(cluster)", "MHz", Float.NaN);
    public final MetricSeries cpuCoreSeries = new MetricSeries("CPU 使用率(核)", "%", 100f);
    public final MetricSeries gpuFreqSeries = new MetricSeries("GPU 频率", "MHz", Float.NaN);
    public final MetricSeries gpuLoadSeries = new MetricSeries("GPU 负载", "%", 100f);
    public final MetricSeries ddrFreqSeries = new MetricSeries("DDR 频率", "MHz", Float.NaN);
    public final MetricSeries powerSeries = new MetricSeries("功耗", "mW", Float.NaN);
    public final MetricSeries batteryTempSeries = new MetricSeries("电池温度", "°C", Float.NaN);
    /**
     * Order in which mode 2 stacks the mini charts; onMeasure and onDraw both skip any series
     * without data.
     */
    public final ArrayList<MetricSeries> seriesList = new ArrayList<>();

    /** 按钮组: rebuildActions() 重建, onDraw/onMeasure 共用 */
    public final ArrayList<ActionButton> actionButtons = new ArrayList<>();
    public String traceLabel = "TRACE";
    public boolean traceRecording = false;
    public int lastSessionId = -1;

    /**
     * Layout sizes in pixels, each scaled from dp by the display density at construction.
     */
    public final float density;
    public final float padding;
    public final float fpsGraphHeight;
    public final float rowHeight;
    public final float tagHeight;
    public final float gap;
    public final float minWidth;

    public PerfOverlayView(MonitorService service) {
        super(service);
        density = service.getResources().getDisplayMetrics().density;
        padding = 8f * density;
        fpsGraphHeight = 44f * density;
        rowHeight = 34f * density;
        tagHeight = 11f * density;
        gap = 5f * density;
        minWidth = 190f * density;

        backgroundPaint.setColor(0xC0000000);
        textPaint.setColor(0xFFFFFFFF);
        headerPaint.setColor(0xFF7FB3D5);
        labelPaint.setColor(0xFFB0BEC5);
        labelPaint.setTextSize(9f * density);
        titlePaint.setColor(0xFF4CD964);
        titlePaint.setTextSize(16f * density);
        titlePaint.setFakeBoldText(true);
        graphPaint.setColor(0xFF2196F3);
        graphPaint.setStrokeWidth(1.6f * density);
        graphPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(0x40FFFFFF);
        gridPaint.setStrokeWidth(1f);
        buttonPaint.setColor(0xFF8E2436);
        buttonTextPaint.setColor(0xFFFFFFFF);
        buttonTextPaint.setTextSize(9f * density);
        buttonTextPaint.setFakeBoldText(true);

        seriesList.add(fpsSeries);
        seriesList.add(cpuSeries);
        seriesList.add(cpuCoreSeries);
        seriesList.add(gpuFreqSeries);
        seriesList.add(gpuLoadSeries);
        seriesList.add(ddrFreqSeries);
        seriesList.add(powerSeries);
        seriesList.add(batteryTempSeries);
    }

    /** 按钮栏高度(重建按钮组 + 按 onDraw 的换行规则实测) */
    public final float actionBarHeight(int viewWidth) {
        rebuildActions();
        float buttonHeight = 17f * density;
        float buttonGap = 4f * density;
        float buttonX = padding;
        int rows = 1;
        for (ActionButton button : actionButtons) {
            float bw = 12f * density + buttonTextPaint.measureText(button.label);
            if (buttonX + bw > viewWidth - padding && buttonX > padding) {
                rows++;
                buttonX = padding;
            }
            buttonX += bw + buttonGap;
        }
        return (rows - 1) * buttonGap + rows * buttonHeight + buttonGap;
    }

    /** 可否滚动(内容溢出可见区) */
    public final boolean isOverflowing() {
        return contentHeight > getHeight() + 0.5f;
    }

    /** 重建按钮组: 采集控制 / 透明度 / trace */
    public final void rebuildActions() {
        actionButtons.clear();
        // The color checks the raw state, while the label checks the CaptureState ordinal: ordinal
        // 1 gives pause, 2 gives continue, and anything else gives start.
        int state = CaptureControl.state;
        int stateOrdinal = CaptureState.ordinalOf(CaptureControl.state);
        String primaryLabel = stateOrdinal == 1 ? "暂停" : stateOrdinal == 2 ? "继续" : "开始";
        int primaryColor = state == 2 ? 0xFF9A6D00 : 0xFF1B6B3A;
        actionButtons.add(new ActionButton("primary", primaryColor, primaryLabel));
        // Stop and restart are left out while the raw state is 1.
        if (state != 1) {
            actionButtons.add(new ActionButton("stop", 0xFF5A5A5A, "停止"));
            actionButtons.add(new ActionButton("restart", 0xFF215273, "重开"));
        }
        actionButtons.add(new ActionButton("alpha", 0xFF37474F, "透明" + (alphaLevel + 1)));
        actionButtons.add(new ActionButton("trace", traceRecording ? 0xFF5D4037 : 0xFF8E2436, traceLabel));
    }

    public void setOnActionListener(ActionListener listener) {
        this.actionListener = listener;
    }

    public void setAlphaLevel(int level) {
        // Wraps any int into 0..3, negatives included: -1 gives ((-1 % 4) + 4) % 4 = 3, and 5
        // gives 1.
        alphaLevel = ((level % 4) + 4) % 4;
        // The level's byte shifted into the top of an ARGB int gives black at that opacity; for
        // example, 192 << 24 is 0xC0000000, the constructor's default.
        backgroundPaint.setColor(ALPHA_LEVELS[alphaLevel] << 24);
        setAlpha(ALPHA_FACTORS[alphaLevel]);
        invalidate();
    }

    public int getMode() {
        return mode;
    }

    public int getAlphaLevel() {
        return alphaLevel;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Scroll is reset and the view is measured again, because onMeasure caps width and height
        // at 92% and 72% of the display size.
        scrollOffset = 0f;
        requestLayout();
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        float w = width;
        float h = height;
        canvas.drawRoundRect(0, 0, w, h, 6f * density, 6f * density, backgroundPaint);

        // 模式 0: 仅 FPS
        if (mode == 0) {
            // Draws only the latest FPS, rounded, and the temperature to one decimal, then clears
            // the buttons so no bounds from another mode remain.
            float fps = fpsHistory.isEmpty() ? Float.NaN : fpsHistory.peekLast();
            String fpsText = Float.isNaN(fps) ? "-" : String.valueOf(Math.round(fps));
            String tempText = Float.isNaN(temperature)
                    ? "" : "  " + String.format(Locale.US, "%.1f°C", temperature);
            canvas.drawText("FPS " + fpsText + tempText, padding, padding + 15f * density, titlePaint);
            actionButtons.clear();
            return;
        }

        float infoTextSize = (mode == 2 ? 10f : 11f) * density;
        float lineHeight = (mode == 2 ? 13f : 15f) * density;
        textPaint.setTextSize(infoTextSize);
        headerPaint.setTextSize(infoTextSize);
        float textBase = padding;

        // 顶部按钮: 自动换行, 先布好区域(不受滚动影响, 始终可点)
        rebuildActions();
        float buttonHeight = 17f * density;
        float buttonRowY = padding * 0.5f;
        float buttonGap = 4f * density;
        float buttonX = padding;
        for (ActionButton button : actionButtons) {
            float bw = buttonTextPaint.measureText(button.label) + 12f * density;
            if (buttonX + bw > w - padding && buttonX > padding) {
                buttonX = padding;
                buttonRowY += buttonHeight + buttonGap;
            }
            button.bounds.set(buttonX, buttonRowY, buttonX + bw, buttonRowY + buttonHeight);
            buttonPaint.setColor(button.color);
            canvas.drawRoundRect(button.bounds, 3f * density, 3f * density, buttonPaint);
            float tx = button.bounds.centerX() - buttonTextPaint.measureText(button.label) / 2f;
            // Moving the baseline 0.36 of the text size below the center puts the glyphs roughly
            // in the middle of the button.
            float ty = button.bounds.centerY() + buttonTextPaint.getTextSize() * 0.36f;
            canvas.drawText(button.label, tx, ty, buttonTextPaint);
            buttonX += bw + buttonGap;
        }
        float buttonBottom = buttonRowY + buttonHeight;

        // ---- 主内容: 在按钮下方, 受 scrollOffset 平移(溢出时滑屏查看) ----
        canvas.save();
        // The clip is set in view coordinates before the translate, so scrolled content never
        // draws over the buttons.
        canvas.clipRect(0, buttonBottom, w, h);
        canvas.translate(0, -scrollOffset);
        float textY = buttonBottom + gap + infoTextSize;
        for (String line : (mode == 2 ? infoLinesCompact : infoLines)) {
            canvas.drawText(line, textBase, textY, line.startsWith("──") ? headerPaint : textPaint);
            textY += lineHeight;
        }
        // contentHeight is the chart bottom in content coordinates, so the FPS chart reaches down
        // to the end of the scrollable area.
        int graphBottom = (int) contentHeight;

        // ---- FPS 曲线: 占据文本下方直到内容底部 ----
        if (mode == 1) {
            float left = textBase;
            float top = textY + padding * 0.5f;
            float bottom = graphBottom - padding;
            float right = w - padding;
            canvas.drawLine(left, bottom, right, bottom, gridPaint);
            canvas.drawLine(left, top, left, bottom, gridPaint);
            if (fpsHistory.size() >= 2) {
                graphPaint.setColor(0xFF2196F3);
                // With a ceiling of 120, a value of 60 sits halfway up; values above the ceiling
                // or below zero are pinned to the edges.
                float ceiling = Math.max(1f, graphCeiling);
                // The spacing fits CAPACITY points across the width, so the 80th point lands on
                // right.
                float step = (right - left) / (MetricSeries.CAPACITY - 1);
                Iterator<Float> iterator = fpsHistory.iterator();
                Float prev = null;
                float prevX = left;
                int i = 0;
                float vSpan = bottom - top;
                while (iterator.hasNext()) {
                    Float value = iterator.next();
                    float cy = bottom - Math.max(0f, Math.min(1f, value / ceiling)) * vSpan;
                    float cx = left + step * i;
                    if (prev != null) {
                        float py = bottom - Math.max(0f, Math.min(1f, prev / ceiling)) * vSpan;
                        canvas.drawLine(prevX, py, cx, cy, graphPaint);
                    }
                    prev = value;
                    prevX = cx;
                    i++;
                }
            }
            // restore must come before drawScrollbar so the bar is drawn in view coordinates,
            // without the clip or the scroll shift.
            canvas.restore();
            drawScrollbar(canvas, width, height, buttonBottom);
            return;
        }

        // ---- 自适应的多种迷你折线图 ----
        float left = textBase;
        float right = w - padding;
        float curY = textY + gap * 0.5f;
        for (MetricSeries series : seriesList) {
            // A series that never got a real value takes no space, which matches the height sum in
            // onMeasure.
            if (!series.hasData) {
                continue;
            }
            float top = curY;
            float graphHeight = rowHeight;
            float bottom = top + graphHeight;
            canvas.drawLine(left, bottom, right, bottom, gridPaint);
            canvas.drawLine(left, top, left, bottom, gridPaint);

            // 标题 + 最新数值
            String valueText = "";
            if (!series.history.isEmpty()) {
                float[] h0 = series.history.get(0);
                // Walks back from the slot before cursor, over the recorded samples, to find
                // cluster 0's newest non-NaN value; for example, cursor 5 reads slot 4, then slot
                // 3. Values of 100 and above print with no decimals.
                for (int i = 1; i <= series.sampleCount; i++) {
                    float v = h0[(series.cursor - i + MetricSeries.CAPACITY) % MetricSeries.CAPACITY];
                    if (!Float.isNaN(v)) {
                        valueText = String.format(Locale.US, v >= 100f ? "%.0f" : "%.1f", v) + series.unit;
                        break;
                    }
                }
            }
            canvas.drawText(series.title + (valueText.isEmpty() ? "" : "  " + valueText), left + 4f, top + labelPaint.getTextSize(), labelPaint);

            // 折线: 环形缓冲取值, 缺失段断线不外推; 坐标轴 = 固定上限 ?: 当前最大值的 1.05 倍
            if (series.sampleCount >= 2) {
                // A fixed axis maximum is used as is. Otherwise the axis is 5% above the peak with a
                // minimum of 1: a peak of 60 gives 63.
                float axisMax = series.fixedAxisMax;
                if (Float.isNaN(axisMax)) {
                    axisMax = Math.max(1f, series.maxValue * 1.05f);
                }
                float hSpan = (right - left) / (MetricSeries.CAPACITY - 1);
                for (int s = 0; s < series.history.size(); s++) {
                    graphPaint.setColor(series.colors.get(s));
                    float[] hist = series.history.get(s);
                    float prevY = 0f;
                    float prevX = 0f;
                    boolean has = false;
                    for (int i = 0; i < series.sampleCount; i++) {
                        // Index cursor - sampleCount + i maps i = 0 to the oldest slot: with a
                        // full buffer and cursor 10, i = 0 reads slot 10 and i = 79 reads slot 9.
                        float v = hist[(series.cursor - series.sampleCount + i + MetricSeries.CAPACITY) % MetricSeries.CAPACITY];
                        float cx = left + hSpan * i;
                        float cy;
                        // A NaN keeps the previous point and clears has, so the next real value
                        // starts a new segment instead of joining across the gap.
                        if (Float.isNaN(v)) {
                            has = false;
                            cy = prevY;
                            cx = prevX;
                        } else {
                            cy = bottom - Math.max(0f, Math.min(1f, v / axisMax)) * graphHeight;
                            if (has) {
                                canvas.drawLine(prevX, prevY, cx, cy, graphPaint);
                            }
                            has = true;
                        }
                        prevX = cx;
                        prevY = cy;
                    }
                }
            }
            // The next chart starts one gap lower, and a legend row adds tagHeight, the same
            // amounts that onMeasure adds up.
            curY = bottom + gap;

            // 簇标签: 图例, 仅多簇时显示, 超出宽度即截断
            if (series.labels.size() > 1) {
                float labelX = left + 4f;
                float labelY = curY + labelPaint.getTextSize() * 0.9f;
                for (int i = 0; i < series.labels.size(); i++) {
                    labelPaint.setColor(series.colors.get(i));
                    String tag = series.labels.get(i);
                    canvas.drawText(tag, labelX, labelY, labelPaint);
                    labelX += labelPaint.measureText(tag) + 6f * density;
                    // Once a label ends within 20dp of the right edge, the labels after it are
                    // skipped.
                    if (labelX > right - 20f * density) {
                        break;
                    }
                }
                // Puts back the default color that chart titles use.
                labelPaint.setColor(0xFFB0BEC5);
                curY += tagHeight;
            }
        }
        canvas.restore();
        drawScrollbar(canvas, width, height, buttonBottom);
    }

    public final void drawScrollbar(Canvas canvas, int viewWidth, int viewHeight, float top) {
        if (!isOverflowing()) {
            return;
        }
        // The track runs from the button bottom to half a padding above the bottom of the view.
        float trackLength = (viewHeight - top) - padding * 0.5f;
        if (trackLength <= 0f) {
            return;
        }
        // Thumb size is the visible share of the scrollable part: view 300, top 40 and content 560
        // give 260 / 520 = 0.5 of the track, with a minimum of 12dp.
        float ratio = Math.min(1f, (viewHeight - top) / (contentHeight - top));
        float thumbLength = Math.max(12f * density, ratio * trackLength);
        float maxScroll = contentHeight - viewHeight;
        // Progress is scrollOffset over contentHeight minus the view height, the same limit that
        // onMeasure clamps scrollOffset to.
        float progress = maxScroll <= 0f ? 0f : scrollOffset / maxScroll;
        float thumbTop = ScrollMath.thumbPosition(trackLength, thumbLength, progress, top);
        float lineX = viewWidth - 3f * density;
        // gridPaint also draws the chart axes, so its 1px stroke is put back after the thumb.
        gridPaint.setStrokeWidth(2.5f * density);
        canvas.drawLine(lineX, thumbTop, lineX, thumbTop + thumbLength, gridPaint);
        gridPaint.setStrokeWidth(1f);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float infoTextSize = (mode == 2 ? 10f : 11f) * density;
        float lineHeight = (mode == 2 ? 13f : 15f) * density;
        if (mode == 0) {
            // Mode 0 is one line plus padding above and below, 150dp wide, and never scrolls.
            contentHeight = padding * 2f + lineHeight;
            scrollOffset = 0f;
            setMeasuredDimension((int) (150f * density), (int) contentHeight);
            return;
        }
        textPaint.setTextSize(infoTextSize);
        float textBase = padding;
        float lineWidth = 0f;
        for (String line : (mode == 2 ? infoLinesCompact : infoLines)) {
            lineWidth = Math.max(lineWidth, textPaint.measureText(line));
        }
        // The widest info line plus padding on both sides, at least 190dp and at most 92% of the
        // screen width; at density 2, a 400px line gives 432px, which is above minWidth's 380px.
        int width = (int) Math.min(getResources().getDisplayMetrics().widthPixels * 0.92f, Math.max(minWidth, textBase * 2f + lineWidth));
        // Buttons wrap, so the bar height can only be found after the width is known.
        float buttonBottom = actionBarHeight(width);
        if (mode == 1) {
            // Mode 1 reserves a fixed fpsGraphHeight for the chart, plus three paddings.
            contentHeight = textBase * 3f + (infoLines.length * lineHeight + buttonBottom + fpsGraphHeight);
        } else {
            float graphHeight = 0f;
            for (MetricSeries series : seriesList) {
                if (!series.hasData) {
                    continue;
                }
                // Matches onDraw's stacking: one row and one gap per series with data, plus
                // tagHeight when it has more than one cluster.
                graphHeight += rowHeight + gap + (series.labels.size() > 1 ? tagHeight : 0f);
            }
            contentHeight = textBase * 3f + ((mode == 2 ? infoLinesCompact : infoLines).length * lineHeight + buttonBottom + graphHeight);
        }
        // Height is capped at 72% of the screen height; anything beyond that is reached by
        // scrolling.
        int measuredHeight = (int) Math.min(contentHeight, getResources().getDisplayMetrics().heightPixels * 0.72f);
        float maxScroll = Math.max(0f, contentHeight - measuredHeight);
        // Clamping keeps the view from staying scrolled past the end when the content gets
        // shorter.
        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
        setMeasuredDimension(width, measuredHeight);
    }
}
