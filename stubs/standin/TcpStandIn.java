package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;

/**
 * Shared by the TCP stand-ins (recognizer, asr-server, synthesizer): the loopback listener that
 * serves each connection on a daemon thread of its own, and their 8-byte packet headers (type,
 * code, two protocol bytes, total length as int32 little-endian).
 */
public final class TcpStandIn {

    private TcpStandIn() {
    }

    /**
     * Listens on the port once per JVM; a port already bound means the server is running.
     */
    public static void listen(int port, String name, Consumer<Socket> serve) throws IOException {
        final ServerSocket server;
        try {
            server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (BindException e) {
            return;
        }
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    // a daemon, as the thread that makes it
                    new Thread(() -> serve.accept(socket), name).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, name);
        accept.setDaemon(true);
        accept.start();
    }

    public static int intLE(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8
                | (bytes[offset + 2] & 0xFF) << 16 | (bytes[offset + 3] & 0xFF) << 24;
    }

    public static void send(OutputStream out, int type, int code, int third, int fourth, byte[] body) throws IOException {
        int length = 8 + body.length;
        out.write(new byte[]{(byte) type, (byte) code, (byte) third, (byte) fourth,
                (byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24)});
        out.write(body);
        out.flush();
    }
}
