package moe.shizuku.manager.adb;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Plain stand-in for the Shizuku manager's adb pairing client (outside code, not served here).
 * Pairing's SPAKE2 over TLS is not done here: it connects a socket to the port (refused when
 * nothing listens), sends the code and succeeds when the peer is there.
 */
public class AdbPairingClient implements Closeable {
    private final String host;
    private final int port;
    private final String code;
    private Socket socket;

    public AdbPairingClient(String host, int port, String code, AdbKey key) {
        // the real client sends the key's public half once paired; this stand-in has no use for it
        this.host = host;
        this.port = port;
        this.code = code;
    }

    public boolean start() throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), 10000);
        socket.setSoTimeout(10000);
        OutputStream out = socket.getOutputStream();
        out.write(code.getBytes(StandardCharsets.UTF_8));
        out.flush();
        return true;
    }

    @Override
    public void close() throws IOException {
        if (socket != null) socket.close();
    }
}
