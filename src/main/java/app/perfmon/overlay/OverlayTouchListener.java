/*
 * Turns touches on the overlay into window dragging, content scrolling or button actions.
 * ACTION_DOWN records the start positions, hit-tests the action buttons and decides whether the
 * gesture scrolls. ACTION_MOVE then either scrolls the content or moves the window. ACTION_UP acts
 * only if the finger never moved past the drag threshold: it runs the pressed button's action or,
 * with no button, cycles the view's mode. The fields carry this state from one event to the next,
 * so the values a later event relies on are set at ACTION_DOWN.
 */
package app.perfmon.overlay;

import common.ServiceHolder;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.android.perfmonitor.service.MonitorService;

import zennelio.chart.ActionButton;
import zennelio.chart.PerfOverlayView;

import state.CaptureState;

import capture.CaptureControl;

public final class OverlayTouchListener implements View.OnTouchListener {
    public final MonitorService service;
    /**
     * downX and downY are raw screen coordinates at touch-down, and startX and startY are the
     * window position at that moment; ACTION_MOVE adds the finger's offset to the latter.
     */
    public int downX;
    public int downY;
    public int startX;
    public int startY;
    public boolean moved;
    /**
     * pressedTarget is the action string of the button hit at touch-down, or null. When resizing
     * is set, the gesture scrolls the content instead of moving the window.
     */
    public String pressedTarget;
    public boolean resizing;
    public float lastRawY;

    public OverlayTouchListener(MonitorService service) {
        this.service = service;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = (int) event.getRawX();
                downY = (int) event.getRawY();
                MonitorService svc = service;
                WindowManager.LayoutParams op = svc.overlayParams;
                startX = op.x;
                startY = op.y;
                moved = false;
                String hit = null;
                PerfOverlayView ov = svc.overlayView;
                float tx = event.getX();
                float ty = event.getY();
                // Buttons are hit-tested only when mode is not 0, so in mode 0 every tap falls
                // through to mode cycling.
                if (ov.mode != 0) {
                    for (ActionButton b : ov.actionButtons) {
                        if (b.bounds.contains(tx, ty)) {
                            hit = b.action;
                            break;
                        }
                    }
                }
                pressedTarget = hit;
                lastRawY = event.getRawY();
                // 内容溢出时，在操作栏以下按下的拖动用于滚动内容
                boolean start = false;
                // Scrolling needs all three conditions: no button hit, a touch below the action
                // bar, and content taller than the view.
                if (pressedTarget == null && event.getY() > ov.actionBarHeight(ov.getWidth()) && ov.isOverflowing()) {
                    start = true;
                }
                resizing = start;
                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                int dx = (int) event.getRawX() - downX;
                int dy = (int) event.getRawY() - downY;
                // Moving more than 12 raw pixels on either axis marks a drag, so a move of 10 by 5
                // still counts as a tap. The flag is set while scrolling too and clears only at
                // the next down, so a scroll never ends in a tap.
                if (Math.abs(dx) > 12 || Math.abs(dy) > 12) {
                    moved = true;
                }

                if (resizing) {
                    // 手指上移时滚动偏移增大，限制在可滚动范围内
                    PerfOverlayView ov = service.overlayView;
                    float delta = lastRawY - event.getRawY();  // 向上为正
                    if (ov.isOverflowing()) {
                        // Example: with contentHeight 800, height 500, offset 250 and the finger
                        // moving up 80 px, the result is min(300, 330) = 300. The outer max keeps
                        // the offset at 0 when the content is shorter than the view.
                        ov.scrollOffset = Math.max(0.0f, Math.min(ov.contentHeight - ov.getHeight(), ov.scrollOffset + delta));
                        ov.invalidate();
                    }
                    lastRawY = event.getRawY();
                    return true;
                }

                MonitorService mv = service;
                WindowManager.LayoutParams params = mv.overlayParams;
                // The position is recomputed from the start values on each move rather than
                // accumulated. Unlike MonitorTask kind 0, the layout is re-applied whatever
                // clampOverlayPosition returns.
                params.x = startX + dx;
                params.y = startY + dy;
                mv.clampOverlayPosition();
                try {
                    mv.windowManager.updateViewLayout(mv.overlayView, mv.overlayParams);
                } catch (Exception e) { /* ignore */ }
                return true;
            }

            case MotionEvent.ACTION_UP: {
                if (moved) return true;
                String target = pressedTarget;
                if (target != null) {
                    PerfOverlayView ref = service.overlayView;
                    if (ref.actionListener != null) {
                        // A trace tap does nothing while traceRecording is true.
                        if (!"trace".equals(target) || !ref.traceRecording) {
                            // The listener must be a ServiceHolder; its service, not this.service,
                            // receives the action.
                            MonitorService es = ((ServiceHolder) ref.actionListener).service;
                            switch (target) {
                                case "primary": {
                                    // Every ordinal other than 1 and 2 starts a new capture.
                                    int st = CaptureState.ordinalOf(CaptureControl.state);
                                    if (st == 1) {
                                        CaptureControl.pauseCapture();
                                        es.showToast("已暂停采集");
                                    } else if (st == 2) {
                                        CaptureControl.resumeCapture();
                                        es.showToast("已恢复采集");
                                    } else {
                                        CaptureControl.startCapture();
                                        es.showToast("已开始采集");
                                    }
                                    break;
                                }
                                case "stop":
                                    CaptureControl.stopCapture();
                                    es.showToast("已停止采集，数据保留可导出");
                                    break;
                                case "restart":
                                    CaptureControl.startCapture();
                                    es.showToast("已清空并重新开始采集");
                                    break;
                                case "alpha": {
                                    PerfOverlayView av = es.overlayView;
                                    // The stored value is what getAlphaLevel reports after the
                                    // change, not the requested level plus one.
                                    av.setAlphaLevel(av.alphaLevel + 1);
                                    es.getSharedPreferences("overlay", Context.MODE_PRIVATE).edit()
                                            .putInt("alpha_level", es.overlayView.getAlphaLevel()).apply();
                                    break;
                                }
                                case "trace":
                                    if (es.recording) break;
                                    if (es.backendType == 1) {
                                        es.showToast("需要 Shizuku 或 Root 才能抓 trace");
                                        break;
                                    }
                                    // recording is set before the task is queued, so further taps
                                    // return at the check above for as long as it stays true.
                                    es.recording = true;
                                    es.showRecordingCountdown(10);
                                    es.secondaryExecutor.execute(new MonitorTask(es, 3));
                                    break;
                            }
                            View ov = es.overlayView;
                            if (ov != null) ov.invalidate();
                        }
                    }
                } else {
                    PerfOverlayView ovx = service.overlayView;
                    // The mode cycles 0, 1, 2 and back to 0.
                    ovx.mode = (ovx.mode + 1) % 3;
                    ovx.requestLayout();
                    ovx.invalidate();
                }
                return true;
            }

            default:
                // Other actions, including ACTION_CANCEL, are not consumed and leave the fields
                // unchanged.
                return false;
        }
    }
}
