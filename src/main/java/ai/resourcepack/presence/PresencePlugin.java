package ai.resourcepack.presence;

import ai.resourcepack.presence.link.LinkManager;
import ai.resourcepack.presence.link.PartyManager;
import ai.resourcepack.presence.link.PresenceClient;
import ai.resourcepack.presence.pack.PackPrompts;
import ai.resourcepack.presence.util.Style;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class PresencePlugin extends JavaPlugin implements Listener {

    private final LinkManager links = new LinkManager();
    private final PartyManager parties = new PartyManager();
    private final PackPrompts packPrompts = new PackPrompts(this);
    private final PresenceClient client = new PresenceClient(this);

    @Override
    public void onEnable() {
        saveDefaultConfig();
        Bukkit.getPluginManager().registerEvents(packPrompts, this);
        Bukkit.getPluginManager().registerEvents(this, this);
        client.start();
    }

    @Override
    public void onDisable() {
        links.removeAll().forEach((code, entry) -> client.send("UNLINK " + code + " " + entry.playerName));
        client.stop();
    }

    public String serverToken() {
        return getConfig().getString("websocket.server-token", "");
    }

    /** Called on every (re)connect, so the studio always knows every link. */
    public void reannounce() {
        links.entries().forEach((code, entry) -> client.send("LINK " + code + " " + entry.playerName));
    }

    public void applyResourcePack(String key, String url) {
        onLinkedPlayer(key, player -> {
            packPrompts.expectReply(player.getUniqueId());
            player.setResourcePack(url);
        });
    }

    public void giveItem(String key, String item) {
        onLinkedPlayer(key, player -> {
            try {
                player.getInventory().addItem(Bukkit.getItemFactory().createItemStack(item));
            } catch (IllegalArgumentException e) {
                getLogger().warning("Cannot give '" + item + "': " + e.getMessage());
            }
        });
    }

    public void applySkin(String key, String value, String signature) {
        onLinkedPlayer(key, player -> {
            PlayerProfile profile = player.getPlayerProfile();
            profile.setProperty(new ProfileProperty("textures", value, signature));
            player.setPlayerProfile(profile);
        });
    }

    public void tellPlayer(String key, String message) {
        onLinkedPlayer(key, player -> player.sendMessage(Style.PREFIX + message));
    }

    /** Pushes arrive on the socket's thread; players are only touched on the main thread. */
    private void onLinkedPlayer(String key, Consumer<Player> action) {
        Bukkit.getScheduler().runTask(this, () -> {
            LinkManager.LinkEntry entry = links.get(key);
            Player player = entry == null ? null : Bukkit.getPlayer(entry.playerId);
            if (player == null) {
                getLogger().warning("Nobody online is linked to " + key + "; push ignored.");
                return;
            }
            action.accept(player);
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        unlinkAll(player);
        packPrompts.forget(player.getUniqueId());
    }

    private Map<String, LinkManager.LinkEntry> unlinkAll(Player player) {
        Map<String, LinkManager.LinkEntry> removed = links.removeAllForPlayer(player.getUniqueId());
        removed.forEach((code, entry) -> client.send("UNLINK " + code + " " + entry.playerName));
        // The connection is only wanted while somebody is linked.
        if (links.isEmpty()) {
            client.setDesiredConnected(false);
        }
        return removed;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equals("presence")) {
            presence(sender, args);
        } else if (!(sender instanceof Player player)) {
            sender.sendMessage(Style.PREFIX + Style.ERROR + "Only players can do that.");
        } else if (command.getName().equals("link")) {
            link(player, args);
        } else if (command.getName().equals("unlink")) {
            unlink(player);
        }
        return true;
    }

    private void link(Player player, String[] args) {
        if (args.length == 0) {
            List<String> codes = links.codesForPlayer(player.getUniqueId());
            player.sendMessage(codes.isEmpty()
                    ? Style.PREFIX + "Usage: /link <code> - the code is shown in the studio."
                    : Style.PREFIX + "Your codes: " + Style.ACCENT + String.join(", ", codes));
            return;
        }
        String code = args[0];
        switch (links.link(code, player.getUniqueId(), player.getName())) {
            case LINKED -> {
                player.sendMessage(Style.PREFIX + Style.SUCCESS + "Linked to " + Style.ACCENT + code
                        + Style.SUCCESS + ". What the studio pushes now reaches you.");
                client.send("LINK " + code + " " + player.getName());
                client.setDesiredConnected(true);
            }
            case ALREADY_LINKED_TO_YOU -> player.sendMessage(Style.PREFIX + "You are already linked to "
                    + Style.ACCENT + code + Style.INFO + ".");
            case CLAIMED_BY_ANOTHER_PLAYER -> player.sendMessage(Style.PREFIX + Style.ERROR
                    + "That code is linked to another player.");
        }
    }

    private void unlink(Player player) {
        Map<String, LinkManager.LinkEntry> removed = unlinkAll(player);
        player.sendMessage(removed.isEmpty() ? Style.PREFIX + "You are not linked to any code."
                : Style.PREFIX + Style.SUCCESS + "Unlinked " + Style.ACCENT + String.join(", ", removed.keySet()));
    }

    private void presence(CommandSender sender, String[] args) {
        String sub = args.length == 1 ? args[0].toLowerCase() : "";
        if (sub.equals("status")) {
            sender.sendMessage(Style.PREFIX + "Studio connection: " + Style.ACCENT + client.getStatus());
        } else if (sub.equals("reconnect")) {
            client.reconnect();
            sender.sendMessage(Style.PREFIX + "Reconnecting to the studio.");
        } else {
            sender.sendMessage(Style.PREFIX + "Usage: /presence <status|reconnect>");
        }
    }
}
