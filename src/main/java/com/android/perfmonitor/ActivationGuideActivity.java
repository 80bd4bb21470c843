package com.android.perfmonitor;

import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import android.app.Activity;

import java.io.File;

import rikka.shizuku.Shizuku;

import app.listeners.ActivationClickListener;

import perf.monitor.RootShell;

public class ActivationGuideActivity extends Activity {
    public TextView statusText;

    public final TextView createBodyText(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(13f);
        view.setPadding(0, 0, 0, dpToPx(4));
        return view;
    }

    public final Button createButton(String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        return button;
    }

    public final String getAdbCommand() {
        // getExternalFilesDir returns null when shared storage is unavailable. In that case the
        // command points into internal storage instead, for example <filesDir>/shizuku/start.sh.
        File base = getExternalFilesDir(null);
        if (base == null) {
            base = getFilesDir();
        }
        File shellScript = new File(new File(base, "shizuku"), "start.sh");
        return "adb shell sh " + shellScript.getAbsolutePath();
    }

    public final int dpToPx(int value) {
        // The result is truncated, not rounded. For example, 4dp at density 2.75 gives 11px, and
        // 3dp gives 8px rather than 8.25.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    public final void refreshStatus() {
        boolean shizukuRunning = false;
        // Catching Throwable lets the status text still render when the Shizuku binder query fails
        // in any way. The service then shows as not running.
        try {
            shizukuRunning = Shizuku.pingBinder();
        } catch (Throwable ignored) {
        }
        boolean granted = RootShell.hasShizukuPermission();
        boolean overlay = Settings.canDrawOverlays(this);
        statusText.setText("当前状态：\n  Shizuku 运行："
                + (shizukuRunning ? "是" : "否")
                + "\n  Shizuku 授权："
                + (granted ? "是" : "否")
                + "\n  悬浮窗权限："
                + (overlay ? "已授予" : "未授予"));
    }

    public final TextView createSectionTitle(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(15f);
        view.setPadding(0, dpToPx(16), 0, dpToPx(4));
        return view;
    }

    /**
     * The init failure is swallowed so the guide page still opens without the shell service. The
     * status lines then simply report "no".
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 启动时先尝试连上内置 shell 服务，失败时忽略
        try {
            RootShell.init(this);
        } catch (Exception ignored) {
        }

        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dpToPx(16);
        root.setPadding(pad, pad, pad, pad);
        scroll.addView(root);
        setContentView(scroll);

        TextView title = new TextView(this);
        title.setText("激活与权限引导（单 APK 内置 Shizuku 服务）");
        title.setTextSize(20f);
        title.setPadding(0, 0, 0, dpToPx(8));
        root.addView(title);

        // This view starts empty and must exist before refreshStatus runs. refreshStatus writes to
        // it without a null check.
        statusText = createBodyText("");
        root.addView(statusText);

        root.addView(createSectionTitle("① 非 Root：无线调试激活（推荐，单 APK / 无需电脑）"));
        root.addView(createBodyText(
                "最省事：一键式机内无线调试激活（免电脑、自动配对+连接）。"));
        root.addView(createButton("★ 一键无线调试激活", new ActivationClickListener(this, 0)));
        root.addView(createBodyText("或手动：开发者选项→无线调试，用终端执行：\n" + getAdbCommand()));
        root.addView(createButton("复制激活命令", new ActivationClickListener(this, 1)));

        root.addView(createSectionTitle("② 已 Root：启动 root 域服务（可读 GPU/DDR）"));
        root.addView(createBodyText(
                "GPU/DDR 等节点仅 root 域可读。用【终端 App】执行下面命令启动 root 服务"
                        + "（终端是 shell 域，su 可正常切到 root 域；直接用下面的一键按钮在部分 ROM 会被受限）：\n"
                        + RootShell.rootCommand(this)));
        root.addView(createButton("复制 Root 命令", new ActivationClickListener(this, 2)));
        root.addView(createButton("一键启动内置服务(Root)", new ActivationClickListener(this, 3)));

        root.addView(createSectionTitle("③ 悬浮窗权限"));
        root.addView(createBodyText("边玩边测需要悬浮窗权限（部分 ROM 如 MIUI 需在安全中心手动开启）。"));
        root.addView(createButton("打开悬浮窗权限设置", new ActivationClickListener(this, 4)));

        // onResume also calls refreshStatus, so the status is computed twice on first display. It
        // is refreshed again after returning from the settings screens.
        refreshStatus();
    }

    @Override
    public final void onResume() {
        super.onResume();
        refreshStatus();
    }
}
