/*
 * Activity that builds its layout in code and drives wireless debugging setup on the device
 * itself: a key is prepared in the background at creation, the user pairs with a code, then
 * connects to run the starter script. Buttons pass an action number to WirelessActionCallback. Key
 * and pairing work run as blocks in the activity's scope, which onDestroy cancels. Background work
 * reports back only through showStatus, and the adb prefs are shared by AdbKey and the paired_ok
 * flag.
 */
package com.android.perfmonitor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

import app.listeners.DiscoveryObserver;
import app.listeners.ExportTask;
import app.listeners.KeyGenerationCoroutine;
import app.listeners.WirelessActionCallback;
import coroutines.CoroutineLauncher;
import coroutines.Scope;
import functions.Func1;
import moe.shizuku.manager.adb.AdbKey;
import moe.shizuku.manager.adb.AdbMdns;
import perf.monitor.RootShell;
import runtime.ValueHolder;

/**
 * 机内无线调试激活：配对码配对，再连接本机 adb 运行启动脚本。
 */
public class WirelessActivateActivity extends Activity {
    /** How long a mDNS search waits for its service before the not-found status. */
    static final long DISCOVERY_TIMEOUT_MS = 15000L;

    /** Pairing, connecting and key work run here; it ends with the activity. */
    public final Scope scope = new Scope();
    // Written on the scope's worker, read by the buttons on the UI thread.
    public volatile AdbKey adbKey;
    public EditText pairingCodeInput;
    public TextView statusText;

    /**
     * Main-looper handler that posts the discovery timeout.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Safe from any thread: the text is set on the UI thread. */
    public final void showStatus(final String text) {
        runOnUiThread(() -> statusText.setText(text));
    }

    public final SharedPreferences getAdbPrefs() {
        // A private file named adb; KeyGenerationCoroutine and PairingCoroutine both reach it
        // through this method.
        return getSharedPreferences("adb", MODE_PRIVATE);
    }

    /**
     * Searches for the service type; its first port goes to the callback on the UI thread. The
     * search ends with the not-found status when nothing answers in time.
     */
    public final void discoverPairingService(String type, Func1 callback) {
        // A one-element array gives the observer and the timeout task one shared mutable flag; the
        // holder lets them reach the AdbMdns, which is built after the observer.
        boolean[] fired = new boolean[1];
        ValueHolder holder = new ValueHolder();
        AdbMdns mdns = new AdbMdns(this, type, new DiscoveryObserver(fired, holder, this, callback));
        // Set after construction because the observer had to exist before the AdbMdns could be
        // made.
        holder.value = mdns;
        mdns.start();
        // The timeout task receives the same flag and holder as the observer.
        handler.postDelayed(new ExportTask(fired, holder, this, type), DISCOVERY_TIMEOUT_MS);
    }

    public static String starterCommand(WirelessActivateActivity activity) {
        // Shell command that runs the script file RootShell keeps for this activity.
        return "sh " + RootShell.scriptFile(activity).getAbsolutePath();
    }

    public static String describePairingError(WirelessActivateActivity activity, Throwable t) {
        // Known network failures get fixed texts; any other throwable falls back to its class name
        // and message, and a null message prints as "null".
        if (t instanceof ConnectException) {
            return "连接被拒绝（端口已关闭，请确认无线调试已打开）";
        }
        if (t instanceof SocketTimeoutException) {
            return "连接超时";
        }
        if (t instanceof SSLException) {
            return "TLS 握手失败（配对码错误或已过期，或尚未配对）";
        }
        return t.getClass().getSimpleName() + ": " + t.getMessage();
    }

    private TextView createBodyText(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(13f);
        return view;
    }

    private Button createButton(String label, final int kind) {
        Button button = new Button(this);
        button.setText(label);
        // Each click builds a fresh callback with the button's kind; the kind matches the label: 0
        // opens developer options, 1 pairs, 2 connects and starts, 3 resets the key.
        button.setOnClickListener(v -> new WirelessActionCallback(this, kind).invoke());
        return button;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 启动脚本由 RootShell.init 写出，失败时忽略
        try {
            RootShell.init(this);
        } catch (Exception ignored) {
        }

        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        scroll.addView(root);
        setContentView(scroll);

        TextView title = new TextView(this);
        title.setText("一键无线调试激活");
        title.setTextSize(20f);
        root.addView(title);

        statusText = createBodyText("正在准备密钥…");
        root.addView(statusText);

        root.addView(createBodyText("① 打开开发者选项→无线调试，点【使用配对码配对设备】，保持对话框开着："));
        root.addView(createButton("打开开发者选项", 0));
        pairingCodeInput = new EditText(this);
        pairingCodeInput.setHint("6 位配对码");
        // Numeric keyboard for the six-digit pairing code.
        pairingCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        root.addView(pairingCodeInput);
        root.addView(createButton("配对", 1));
        root.addView(createBodyText("② 配对成功后（无线调试保持打开）："));
        root.addView(createButton("连接并启动内置服务", 2));
        root.addView(createButton("重置密钥", 3));

        // Launched last, after statusText exists, because the block reports through showStatus.
        CoroutineLauncher.launch(scope, new KeyGenerationCoroutine(this, null));
    }

    @Override
    public final void onDestroy() {
        scope.cancel();
        super.onDestroy();
    }
}
