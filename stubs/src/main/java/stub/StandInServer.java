/*
 * Stand-in for a YYP/JSONP service, which can't be had here: it listens on loopback and answers
 * each frame with a frame of the same protocol type and the same payload, a connection per thread
 * until the peer closes. For the tests and the README's example.
 */
package stub;

import com.yy.ent.commons.protopack.util.ProtocolValue;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StandInServer implements Closeable {
    private final ServerSocket serverSocket;
    /** Protocol type of the last frame read, so a test can see what a client sent. */
    public volatile int lastProtoType = -1;

    /** @param port loopback port, 0 for any free one (see getPort) */
    public StandInServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Accepts on a daemon thread. */
    public StandInServer start() {
        Thread acceptor = new Thread(this::acceptLoop, "stand-in-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "stand-in-" + socket.getPort());
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] head = new byte[4];
            while (true) {
                in.readFully(head);
                int[] value = ProtocolValue.parse(ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt());
                lastProtoType = value[0];
                ByteBuffer frame = ByteBuffer.allocate(value[1]).order(ByteOrder.LITTLE_ENDIAN);
                frame.putInt(ProtocolValue.combine(value[1], (byte) value[0]));
                in.readFully(frame.array(), 4, value[1] - 4);
                s.getOutputStream().write(frame.array());
            }
        } catch (IOException e) {
            // the peer closed
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    /** args[0]: the loopback port to listen on. */
    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]));
        System.out.println("stand-in YYP/JSONP server listening on 127.0.0.1:" + server.getPort());
        server.acceptLoop();
    }
}
