package moe.shizuku.manager.adb;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import functions.Func1;

/**
 * Plain stand-in for the Shizuku manager's adb client (outside code, not served here). adbd's TLS
 * session is not done here: connect() opens a socket to the port (refused when nothing listens),
 * and shellCommand runs `sh -c cmd` on this machine, standing in for the device's shell, handing
 * its output to the listener in chunks.
 */
public class AdbClient implements Closeable {
    private final String host;
    private final int port;
    private Socket socket;

    public AdbClient(String host, int port, AdbKey key) {
        // the real client signs adbd's token with the key; this stand-in has no use for it
        this.host = host;
        this.port = port;
    }

    public void connect() throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), 10000);
    }

    public void shellCommand(String cmd, Func1 listener) throws IOException, InterruptedException {
        if (socket == null) throw new IllegalStateException("not connected");
        // adb's shell service merges stderr into the output it streams
        Process process = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
        process.getOutputStream().close();
        InputStream in = process.getInputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            listener.invoke(Arrays.copyOf(chunk, n));
        }
        in.close();
        process.waitFor();
    }

    @Override
    public void close() throws IOException {
        if (socket != null) socket.close();
    }
}
