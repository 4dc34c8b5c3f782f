/** Stand-in for the studio's sync server: prints what it gets, sends each stdin line to all. */
package sync;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class SyncServer extends WebSocketServer {

    SyncServer(int port) {
        super(new InetSocketAddress("localhost", port));
        // A restart binds the same port at once.
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        SyncServer server = new SyncServer(Integer.parseInt(args[0]));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            server.broadcast(line);
        }
        server.stop();
    }

    @Override
    public void onStart() {
        System.out.println("listening on " + getPort());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("connected, X-Server-Token: " + handshake.getFieldValue("X-Server-Token"));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("received " + message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("disconnected");
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("error: " + ex);
    }
}
