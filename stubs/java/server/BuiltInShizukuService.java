package server;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.RemoteException;

import com.android.perfmonitor.ShizukuGrantActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;
import rikka.shizuku.ShizukuApiConstants;

/**
 * Stand-in for the app's built-in Shizuku server, which runs outside this project as a shell
 * process started by the start script. This one is an in-process IShizukuService binder that the
 * start and the tests hand to Shizuku.onBinderReceived as the provider would: it answers version
 * and uid, keeps the granted uids, asks ShizukuGrantActivity for a permission, tells the attached
 * application the answer, and runs newProcess as `sh -c` on this machine. Other calls do nothing.
 */
public class BuiltInShizukuService extends IShizukuService.Stub {
    public final Context context;
    public final HashSet<Integer> granted = new HashSet<>();
    public IShizukuApplication application;

    public BuiltInShizukuService(Context context) {
        this.context = context;
    }

    @Override
    public int getVersion() {
        return ShizukuApiConstants.SERVER_VERSION;
    }

    @Override
    public int getUid() {
        return Process.myUid();
    }

    @Override
    public boolean checkSelfPermission() {
        return granted.contains(Binder.getCallingUid());
    }

    @Override
    public int checkPermission(String permission) {
        return context.checkCallingOrSelfPermission(permission);
    }

    @Override
    public void requestPermission(int requestCode) {
        int uid = Binder.getCallingUid();
        ApplicationInfo info = null;
        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        try {
            if (packages != null) info = context.getPackageManager().getApplicationInfo(packages[0], 0);
        } catch (Exception ignored) {
        }
        Intent intent = new Intent(context, ShizukuGrantActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("uid", uid)
                .putExtra("pid", Binder.getCallingPid())
                .putExtra("requestCode", requestCode)
                .putExtra("applicationInfo", info);
        context.startActivity(intent);
    }

    @Override
    public void dispatchPermissionConfirmationResult(int uid, int pid, int requestCode, Bundle data) throws RemoteException {
        boolean allowed = data.getBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED);
        if (allowed) granted.add(uid);
        else granted.remove(uid);
        if (application != null) {
            Bundle reply = new Bundle();
            reply.putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, allowed);
            application.dispatchRequestPermissionResult(requestCode, reply);
        }
    }

    @Override
    public void attachApplication(IShizukuApplication app, Bundle args) throws RemoteException {
        application = app;
        Bundle reply = new Bundle();
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, getUid());
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, ShizukuApiConstants.SERVER_VERSION);
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, ShizukuApiConstants.SERVER_PATCH_VERSION);
        reply.putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, "u:r:shell:s0");
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted.contains(Binder.getCallingUid()));
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false);
        app.bindApplication(reply);
    }

    @Override
    public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) throws RemoteException {
        if (!checkSelfPermission()) throw new SecurityException("Permission denied");
        try {
            return new LocalProcess(cmd, dir);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A finished local process whose output is handed back as read-only files. */
    public static class LocalProcess extends IRemoteProcess.Stub {
        public final File out;
        public final File err;
        public int exitCode;

        public LocalProcess(String[] cmd, String dir) throws IOException {
            out = File.createTempFile("shizuku-out", ".txt");
            err = File.createTempFile("shizuku-err", ".txt");
            out.deleteOnExit();
            err.deleteOnExit();
            ProcessBuilder builder = new ProcessBuilder(cmd)
                    .redirectInput(new File("/dev/null"))
                    .redirectOutput(out)
                    .redirectError(err);
            if (dir != null) builder.directory(new File(dir));
            try {
                exitCode = builder.start().waitFor();
            } catch (InterruptedException e) {
                exitCode = -1;
            }
        }

        @Override
        public ParcelFileDescriptor getOutputStream() throws RemoteException {
            return open(new File("/dev/null"), ParcelFileDescriptor.MODE_WRITE_ONLY);
        }

        @Override
        public ParcelFileDescriptor getInputStream() throws RemoteException {
            return open(out, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public ParcelFileDescriptor getErrorStream() throws RemoteException {
            return open(err, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        private static ParcelFileDescriptor open(File file, int mode) {
            try {
                return ParcelFileDescriptor.open(file, mode);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public int waitFor() {
            return exitCode;
        }

        @Override
        public int exitValue() {
            return exitCode;
        }

        @Override
        public void destroy() {
        }

        @Override
        public boolean alive() {
            return false;
        }

        @Override
        public boolean waitForTimeout(long timeout, String unit) {
            return true;
        }
    }

    @Override
    public String getSELinuxContext() {
        return "u:r:shell:s0";
    }

    @Override
    public String getSystemProperty(String name, String defaultValue) {
        return defaultValue;
    }

    @Override
    public void setSystemProperty(String name, String value) {
    }

    @Override
    public int addUserService(IShizukuServiceConnection conn, Bundle options) {
        return -1;
    }

    @Override
    public int removeUserService(IShizukuServiceConnection conn, Bundle options) {
        return -1;
    }

    @Override
    public boolean shouldShowRequestPermissionRationale() {
        return false;
    }

    @Override
    public void exit() {
    }

    @Override
    public void attachUserService(IBinder binder, Bundle options) {
    }

    @Override
    public void dispatchPackageChanged(Intent intent) {
    }

    @Override
    public boolean isHidden(int uid) {
        return false;
    }

    @Override
    public int getFlagsForUid(int uid, int mask) {
        return 0;
    }

    @Override
    public void updateFlagsForUid(int uid, int mask, int value) {
    }
}
