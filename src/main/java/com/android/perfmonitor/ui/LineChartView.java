/*
 * Custom view that keeps up to CAPACITY recent values in a fixed array, sliding the oldest out
 * when full. It draws them as a polyline above a bottom axis, under a text line with the label and
 * the newest value. addPoint and clear both invalidate, so onDraw always reads the current count.
 */
package com.android.perfmonitor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/** A small line chart of the recent points, scaled to maxValue, with its label and newest value. */
public class LineChartView extends View {
    public static final int CAPACITY = 120;

    public String label = "";
    public float maxValue = 1f;
    /** When false, a point above maxValue raises it. */
    public boolean fixedMax;
    public final float[] points = new float[CAPACITY];
    public int count;
    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint axisPaint = new Paint();

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        linePaint.setColor(0xFF2196F3);
        linePaint.setStrokeWidth(2f * density);
        linePaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(0xFF212121);
        textPaint.setTextSize(12f * density);
        axisPaint.setColor(0xFFBDBDBD);
    }

    public void clear() {
        count = 0;
        invalidate();
    }

    public void addPoint(float value) {
        if (count == CAPACITY) {
            // Shifts everything left by one and drops the oldest, so the new value lands at index
            // CAPACITY - 1.
            System.arraycopy(points, 1, points, 0, CAPACITY - 1);
            count--;
        }
        points[count++] = value;
        // With fixedMax false the scale only grows: nothing lowers maxValue, and clear does not
        // reset it.
        if (!fixedMax && value > maxValue) {
            maxValue = value;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // Leaves 1.5 text heights at the top for the label.
        float top = textPaint.getTextSize() * 1.5f;
        canvas.drawLine(0, h - 1, w, h - 1, axisPaint);
        String text = count == 0 ? label : label + "  " + String.format(Locale.US, "%.0f", points[count - 1]);
        canvas.drawText(text, 4f, textPaint.getTextSize(), textPaint);
        if (count < 2) return;
        // The step comes from CAPACITY, not count, so a partly filled chart covers only the left
        // side: on a 590-pixel view, 60 points end at x = 590/119×59 ≈ 292.
        float step = w / (CAPACITY - 1);
        float span = h - top;
        for (int i = 1; i < count; i++) {
            // Each value is scaled to 0..1 of maxValue and clamped, so negatives sit on the axis
            // and values above a fixed max sit at the top; 30 of 60 is drawn halfway up.
            float y0 = h - Math.max(0f, Math.min(1f, points[i - 1] / maxValue)) * span;
            float y1 = h - Math.max(0f, Math.min(1f, points[i] / maxValue)) * span;
            canvas.drawLine(step * (i - 1), y0, step * i, y1, linePaint);
        }
    }
}
