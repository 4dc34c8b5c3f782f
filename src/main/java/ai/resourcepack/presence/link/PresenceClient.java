/*
 * Keeps one WebSocket connection to the URL in `websocket.url`, and keeps it open only while a
 * connection is wanted. `setDesiredConnected` turns that wish on or off, `start` schedules an
 * async timer that reopens a closed socket, and `stop` cancels the timer and closes the socket.
 * Outgoing messages go out directly when the socket is open; otherwise they are queued and flushed
 * on open, followed by `plugin.reannounce()`. Incoming text is parsed as `<TYPE> <key> <rest>` and
 * dispatched to plugin methods. The methods that change the connection are synchronized on this
 * client.
 */
package ai.resourcepack.presence.link;

import ai.resourcepack.presence.PresencePlugin;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;

public final class PresenceClient {

    private final PresencePlugin plugin;
    /**
     * Holds the current socket, or null. It is atomic so that `send` and `getStatus` can read it
     * without taking the lock.
     */
    private final AtomicReference<WebSocketClient> socketRef = new AtomicReference<>();
    private final AtomicBoolean desiredConnected = new AtomicBoolean(false);
    /**
     * Holds messages sent while no socket was open. They are flushed in `onOpen` and discarded
     * when a connection is no longer wanted.
     */
    private final Queue<String> pendingMessages = new ConcurrentLinkedQueue<>();
    /**
     * -1 means no timer has been scheduled.
     */
    private int reconnectTaskId = -1;

    public PresenceClient(PresencePlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        FileConfiguration config = plugin.getConfig();
        // Converts milliseconds to ticks at 50 ms per tick, with a floor of 20 ticks. The default
        // 5000 ms gives 100 ticks; 300 ms gives 6 ticks, which is raised to 20.
        long reconnectIntervalTicks = Math.max(20L, config.getLong("websocket.reconnect-interval-ms", 5000L) / 50L);
        reconnectTaskId = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            // The timer retries only when a connection is wanted and no socket is open or opening;
            // a socket still handshaking is left alone. Locked, so no command connects alongside.
            synchronized (this) {
                WebSocketClient socket = socketRef.get();
                if (desiredConnected.get() && (socket == null || socket.isClosed())) {
                    connect();
                }
            }
        }, reconnectIntervalTicks, reconnectIntervalTicks).getTaskId();
    }

    public synchronized void stop() {
        if (reconnectTaskId != -1) {
            Bukkit.getScheduler().cancelTask(reconnectTaskId);
        }
        desiredConnected.set(false);
        // The slot is emptied before closing, so `getStatus` and `send` stop using the old socket
        // at once.
        WebSocketClient socket = socketRef.getAndSet(null);
        if (socket != null) {
            socket.close();
        }
    }

    public synchronized void setDesiredConnected(boolean desired) {
        desiredConnected.set(desired);
        if (desired) {
            WebSocketClient socket = socketRef.get();
            // A socket that is open or still handshaking is kept rather than replaced.
            if (socket == null || socket.isClosed()) {
                connect();
            }
        } else {
            WebSocketClient socket = socketRef.getAndSet(null);
            if (socket != null) {
                socket.close();
            }
            // Discarding the queue stops stale messages from being sent on a later connection.
            pendingMessages.clear();
        }
    }

    public synchronized void reconnect() {
        // Unlike the timer, this opens a new socket whether or not a connection is wanted.
        WebSocketClient socket = socketRef.getAndSet(null);
        if (socket != null) {
            socket.close();
        }
        connect();
    }

    public void send(String message) {
        WebSocketClient socket = socketRef.get();
        // A socket that is still connecting is not open, so the message is queued and sent once
        // `onOpen` runs.
        if (socket != null && socket.isOpen()) {
            socket.send(message);
        } else {
            pendingMessages.add(message);
        }
    }

    public String getStatus() {
        WebSocketClient socket = socketRef.get();
        if (socket == null) {
            // The status is derived only from the socket's state and the desired flag; a null
            // socket while a connection is wanted means the next attempt is still pending.
            return desiredConnected.get() ? "connecting..." : "idle (nobody linked)";
        }
        if (socket.isOpen()) {
            return "connected to " + socket.getURI();
        }
        if (socket.isClosed()) {
            return desiredConnected.get() ? "disconnected, will retry" : "idle (nobody linked)";
        }
        return "connecting...";
    }

    private void connect() {
        String url = plugin.getConfig().getString("websocket.url", "wss://sync.example");
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            plugin.getLogger().warning("Invalid websocket.url in config.yml: " + url);
            return;
        }

        Map<String, String> headers = new HashMap<>();
        String serverToken = plugin.serverToken();
        // The token header is sent only when a token is configured.
        if (!serverToken.isEmpty()) {
            headers.put("X-Server-Token", serverToken);
        }

        WebSocketClient socket = new WebSocketClient(uri, headers) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                plugin.getLogger().info("Connected to " + uri);
                String queued;
                while ((queued = pendingMessages.poll()) != null) {
                    // Inside the anonymous class, `send` resolves to `WebSocketClient.send`, so
                    // queued messages go straight onto this socket instead of being queued again.
                    send(queued);
                }
                plugin.reannounce();
            }

            @Override
            public void onMessage(String message) {
                handleMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {}

            @Override
            public void onClose(int code, String reason, boolean remote) {
                plugin.getLogger().info("Disconnected (" + code + " " + reason + ")");
            }

            @Override
            public void onError(Exception ex) {
                plugin.getLogger().warning("WebSocket error: " + ex.getMessage());
            }
        };
        // The socket is stored before connecting, so the timer and `setDesiredConnected` see it as
        // opening and do not start a second one.
        socketRef.set(socket);
        // Java-WebSocket takes this timeout in seconds.
        socket.setConnectionLostTimeout(30);
        socket.connect();
    }

    private void handleMessage(String message) {
        String trimmed = message == null ? null : message.trim();
        if (trimmed == null || trimmed.isEmpty()) {
            return;
        }

        // A limit of 3 keeps the spaces in the last field. For example, "TELL abc hello there"
        // splits into "TELL", "abc" and "hello there".
        String[] parts = trimmed.split(" ", 3);
        if (parts.length != 3) {
            plugin.getLogger().warning("Ignoring malformed message, expected '<TYPE> <key> <rest>': " + trimmed);
            return;
        }

        String type = parts[0];
        String key = parts[1];
        String rest = parts[2].trim();

        // Command types are matched case-insensitively.
        if (type.equalsIgnoreCase("APPLY")) {
            // Only http or https URLs are passed on to `applyResourcePack`.
            if (!rest.startsWith("http://") && !rest.startsWith("https://")) {
                plugin.getLogger().warning("Ignoring APPLY that is not a http(s) resource pack URL: " + rest);
                return;
            }
            plugin.applyResourcePack(key, rest);
        } else if (type.equalsIgnoreCase("GIVE")) {
            plugin.giveItem(key, rest);
        } else if (type.equalsIgnoreCase("SKIN")) {
            // SKIN needs a texture value and a signature separated by a space. For example, "v s"
            // gives "v" and "s", while a lone "v" is rejected.
            String[] texture = rest.split(" ", 2);
            if (texture.length < 2 || texture[0].isEmpty() || texture[1].isEmpty()) {
                plugin.getLogger().warning("Ignoring SKIN without both a value and a signature");
                return;
            }
            plugin.applySkin(key, texture[0], texture[1]);
        } else if (type.equalsIgnoreCase("TELL")) {
            plugin.tellPlayer(key, rest);
        } else {
            plugin.getLogger().warning("Ignoring unknown message type '" + type + "': " + trimmed);
        }
    }
}
