/*
 * Turns a player's resource-pack reply into chat feedback, but only for players registered through
 * expectReply. The awaitingReply set is the shared state. expectReply must run before a pack is
 * pushed, or the handler ignores the reply. Every terminal status removes the player, so later
 * replies are ignored. Depending on the outcome, the player gets a confirmation, numbered fix-up
 * steps, or a rejoin hint.
 */
package ai.resourcepack.presence.pack;

import ai.resourcepack.presence.PresencePlugin;
import ai.resourcepack.presence.util.Style;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

/**
 * Turns resource-pack failures into step-by-step instructions the player can act on.
 */
public final class PackPrompts implements Listener {

    private final PresencePlugin plugin;

    /** Players whose next resource-pack reply is a reaction to something we pushed. */
    private final Set<UUID> awaitingReply = new HashSet<>();

    public PackPrompts(PresencePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Starts watching for this player's reply to a pushed pack.
     */
    public void expectReply(UUID playerId) {
        // Registering the same player twice has no extra effect because the set holds each id
        // once; the entry lasts until a final status or forget removes it.
        awaitingReply.add(playerId);
    }

    /**
     * Stops watching without sending any message; removing an id that was never added does
     * nothing.
     */
    public void forget(UUID playerId) {
        awaitingReply.remove(playerId);
    }

    @EventHandler
    public void onResourcePackStatus(PlayerResourcePackStatusEvent event) {
        Player player = event.getPlayer();
        // Replies from unregistered or already-resolved players end here, so packs pushed by
        // anything else produce no messages from this class.
        if (!awaitingReply.contains(player.getUniqueId())) {
            return;
        }

        switch (event.getStatus()) {
            // These intermediate statuses leave the player in the set so the later final status
            // still gets handled.
            case ACCEPTED, DOWNLOADED -> { /* still in progress - keep watching */ }
            case SUCCESSFULLY_LOADED -> {
                awaitingReply.remove(player.getUniqueId());
                player.sendMessage(Style.PREFIX + Style.SUCCESS + "Pack applied.");
            }
            case DECLINED -> {
                awaitingReply.remove(player.getUniqueId());
                explainDecline(player);
            }
            // Both statuses get the same player-facing steps; only the server log records which
            // one happened.
            case FAILED_DOWNLOAD, INVALID_URL -> {
                awaitingReply.remove(player.getUniqueId());
                explainDownloadFailure(player);
                plugin.getLogger().warning("Resource pack download failed on " + player.getName()
                        + "'s client (" + event.getStatus() + ").");
            }
            case FAILED_RELOAD -> {
                awaitingReply.remove(player.getUniqueId());
                player.sendMessage(Style.PREFIX + Style.ERROR
                        + "Your client downloaded the pack but couldn't load it.");
                player.sendMessage(Style.INFO + "Rejoining the server usually clears that. If it doesn't,"
                        + " the pack itself is probably at fault - regenerate it in the studio and push again.");
            }
            // Any other status still ends the watch, silently, so the set does not keep stale
            // players.
            default -> awaitingReply.remove(player.getUniqueId());
        }
    }

    private void explainDecline(Player player) {
        player.sendMessage(Style.PREFIX + Style.ERROR + "Your client turned the pack down, so nothing changed.");
        player.sendMessage(Style.INFO + "Either you clicked " + Style.ACCENT + "No" + Style.INFO
                + ", or this server is set to refuse packs (then it never asks at all). To fix it:");
        step(player, 1, "Press " + Style.ACCENT + "Esc" + Style.INFO + " and click "
                + Style.ACCENT + "Disconnect" + Style.INFO + ".");
        step(player, 2, "In the server list, click this server once, then click "
                + Style.ACCENT + "Edit" + Style.INFO + ".");
        step(player, 3, "Click " + Style.ACCENT + "Server Resource Packs" + Style.INFO
                + " until it says " + Style.ACCENT + "Enabled" + Style.INFO + " (Prompt works too).");
        step(player, 4, "Click " + Style.ACCENT + "Done" + Style.INFO + ", then join again.");
        step(player, 5, "Push the pack again from the studio - and click "
                + Style.ACCENT + "Yes" + Style.INFO + " if it asks.");
    }

    private void explainDownloadFailure(Player player) {
        player.sendMessage(Style.PREFIX + Style.ERROR + "Your client couldn't download the pack.");
        player.sendMessage(Style.INFO + "The push worked - the download from your side didn't. To fix it:");
        step(player, 1, "Push it again from the studio; most of these are a one-off timeout.");
        step(player, 2, "Still failing? Turn off any " + Style.ACCENT + "VPN" + Style.INFO
                + " or " + Style.ACCENT + "proxy" + Style.INFO + " and try once more.");
        step(player, 3, "Then rejoin the server - a client that has failed a download once can"
                + " keep refusing until it reconnects.");
    }

    /**
     * Each step line starts with a space and shows the number in the accent colour. For example,
     * step(player, 2, text) prints " 2. " followed by the text in gray.
     */
    private void step(Player player, int number, String text) {
        player.sendMessage(" " + Style.ACCENT + number + "." + Style.INFO + " " + text);
    }
}
