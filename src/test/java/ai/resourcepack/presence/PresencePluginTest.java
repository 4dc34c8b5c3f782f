/*
 * Drives the plugin end to end. Each test starts sync.SyncServer and the PaperServer from stubs as
 * separate JVMs, and points the plugin's websocket config at a free local port. It plays players
 * by writing lines to the server's stdin and checks the lines both processes print. await consumes
 * lines up to the first match, so a test checks only the order of the lines it waits for, and a
 * line passed over by one await cannot satisfy a later one.
 */
package ai.resourcepack.presence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PresencePluginTest {

    @TempDir
    Path serverFolder;
    int port;
    StandIn sync;
    StandIn paper;

    @BeforeEach
    void start() throws Exception {
        // Binding port 0 yields a port the system reports free; it is released here for the sync
        // server to take.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Written before the server starts; saveDefaultConfig keeps an existing file, so these are
        // the settings read.
        Path config = Files.createDirectories(serverFolder.resolve("plugins/Presence")).resolve("config.yml");
        Files.writeString(config, "websocket:\n  url: ws://localhost:" + port
                + "\n  server-token: s3cret\n  reconnect-interval-ms: 1000\n");
        sync = startSync();
        paper = new StandIn("org.bukkit.plugin.java.PaperServer", serverFolder.toString());
        paper.send("join alice");
        paper.send("join bob");
    }

    @AfterEach
    void stop() throws Exception {
        paper.close();
        sync.close();
    }

    StandIn startSync() throws Exception {
        StandIn server = new StandIn("sync.SyncServer", String.valueOf(port));
        // Waits for the listening line so no test sends before the sync server accepts
        // connections.
        server.await("listening on");
        return server;
    }

    @Test
    void linksAppliesPushesAndAnnouncesUnlinks() throws Exception {
        paper.send("alice /link abc");
        sync.await("X-Server-Token: s3cret");
        sync.await("received LINK abc alice");
        paper.send("bob /link abc");
        // A code held by alice cannot be taken by bob.
        paper.await("[bob] [ResourcePackAI] That code is linked to another player.");

        sync.send("APPLY abc https://packs.example/p.zip");
        sync.send("GIVE abc minecraft:diamond_sword[damage=5]");
        sync.send("SKIN abc value signature");
        sync.send("TELL abc hello there");
        paper.await("[alice] resource pack https://packs.example/p.zip");
        paper.await("[alice] given minecraft:diamond_sword[damage=5]");
        paper.await("[alice] skin value signature");
        paper.await("[alice] [ResourcePackAI] hello there");
        paper.send("pack alice DECLINED");
        paper.await("[alice] [ResourcePackAI] Your client turned the pack down, so nothing changed.");

        paper.send("bob /link xyz");
        paper.send("alice /unlink");
        sync.await("received UNLINK abc alice");
        // Quitting unlinks through onQuit, so xyz is announced as removed without /unlink.
        paper.send("quit bob");
        sync.await("received UNLINK xyz bob");
    }

    @Test
    void ignoresBadPushesAndRepliesToPacksNeverPushed() throws Exception {
        paper.send("alice /link abc");
        paper.await("[alice] [ResourcePackAI] Linked to abc");
        sync.await("received LINK abc alice");
        sync.send("APPLY abc");
        sync.send("APPLY abc ftp://packs.example/p.zip");
        sync.send("SKIN abc value-only");
        sync.send("TELL abc done");
        // The next alice line must be the TELL reply, so none of the three malformed pushes
        // printed anything for her.
        assertEquals("[alice] [ResourcePackAI] done", paper.await("[alice]"));

        paper.send("pack bob DECLINED");
        paper.send("bob /link");
        // A reply for a pack bob was never sent prints nothing, so his next line is the usage.
        assertEquals("[bob] [ResourcePackAI] Usage: /link <code>", paper.await("[bob]"));

        sync.send("APPLY abc https://packs.example/p.zip");
        paper.await("[alice] resource pack");
        paper.send("pack alice ACCEPTED");
        paper.send("pack alice SUCCESSFULLY_LOADED");
        // ACCEPTED printed nothing, so the next alice line is the loaded message.
        assertEquals("[alice] [ResourcePackAI] Pack applied.", paper.await("[alice]"));
    }

    @Test
    void reconnectsAfterSyncRestartSendingQueuedLinesBeforeTheLinks() throws Exception {
        paper.send("alice /link abc");
        paper.send("bob /link xyz");
        sync.await("received LINK xyz bob");
        sync.close();
        paper.await("Disconnected");
        // This unlink is made while disconnected, so its UNLINK line has to wait for the next
        // connection.
        paper.send("alice /unlink");
        paper.await("[alice] [ResourcePackAI] Unlinked abc");

        sync = startSync();
        // After the restart the held UNLINK arrives first, then the re-announced link; abc is not
        // announced again.
        assertEquals("received UNLINK abc alice", sync.await("received"));
        assertEquals("received LINK xyz bob", sync.await("received"));
    }

    @Test
    void sharesPacksWithThePartyAndExplainsEachReply() throws Exception {
        paper.send("alice /party invite bob");
        paper.await("[bob] [ResourcePackAI] alice invites you");
        paper.send("bob /party accept");
        paper.await("[alice] [ResourcePackAI] bob joined your party.");
        paper.send("alice /link abc");
        sync.await("received LINK abc alice");
        sync.send("APPLY abc https://packs.example/p.zip");
        paper.await("[bob] resource pack https://packs.example/p.zip");
        paper.send("pack bob FAILED_DOWNLOAD");
        paper.await("[bob] [ResourcePackAI] Your client couldn't download the pack.");
        paper.send("pack alice SUCCESSFULLY_LOADED");
        paper.await("[alice] [ResourcePackAI] Pack applied.");
    }

    /** A stand-in from stubs/ in its own process, as the README starts it. */
    static final class StandIn implements AutoCloseable {
        private final Process process;
        private final PrintWriter in;
        private final BlockingQueue<String> out = new LinkedBlockingQueue<>();

        StandIn(String mainClass, String arg) throws Exception {
            // Uses the same java binary and classpath as the test, so the stub and plugin classes
            // load; stderr is merged so log warnings reach the queue too.
            process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), mainClass, arg).redirectErrorStream(true).start();
            in = new PrintWriter(process.getOutputStream(), true);
            Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream()))
                    .lines().forEach(out::add));
            reader.setDaemon(true);
            reader.start();
        }

        void send(String line) {
            in.println(line);
        }

        /** Skips to the next line that holds the text. */
        String await(String text) throws InterruptedException {
            // Each poll waits up to 10 seconds for one more line.
            for (String line; (line = out.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (line.contains(text)) {
                    return line;
                }
            }
            throw new AssertionError("No line with '" + text + "'");
        }

        /** Ends input, as stop does. */
        @Override
        public void close() throws InterruptedException {
            in.close();
            // Waits at most 10 seconds and does not kill a process that is still running.
            process.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
