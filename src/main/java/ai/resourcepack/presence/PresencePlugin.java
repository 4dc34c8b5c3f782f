/*
 * Connects players to a remote studio. /link claims a code, and each link or unlink is sent
 * through the client as a LINK or UNLINK line. The public push methods (pack, item, skin, message)
 * act on the code's holder through onLinkedPlayer, which runs them on the main thread and reads
 * the link only when the task runs. A quitting player loses their links, pending pack replies and
 * party place. A new link asks for the connection, and an unlink that leaves no links drops it.
 * /party subcommands go to the party manager, and tell reports the results, skipping null or
 * offline targets.
 */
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
import java.util.UUID;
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

    /**
     * Shown when invite, cancel or kick lacks a player name, and for any unknown party subcommand.
     */
    private static final String PARTY_USAGE =
            "Usage: /party <invite|cancel|kick> <player>, /party <accept|deny|leave|disband|list>";

    /**
     * Code-to-player links; every change made to them in this class is mirrored to the client as a
     * LINK or UNLINK line.
     */
    private final LinkManager links = new LinkManager();
    private final PartyManager parties = new PartyManager();
    private final PackPrompts packPrompts = new PackPrompts(this);
    private final PresenceClient client = new PresenceClient(this);

    @Override
    public void onEnable() {
        // Runs first so config.yml exists before anything reads it, such as serverToken.
        saveDefaultConfig();
        Bukkit.getPluginManager().registerEvents(packPrompts, this);
        Bukkit.getPluginManager().registerEvents(this, this);
        client.start();
    }

    @Override
    public void onDisable() {
        // Sent before client.stop, so the UNLINK lines go out through a client that is still
        // running.
        links.removeAll().forEach((code, entry) -> client.send("UNLINK " + code + " " + entry.playerName));
        client.stop();
    }

    public String serverToken() {
        return getConfig().getString("websocket.server-token", "");
    }

    /** Called on every (re)connect, so the studio always knows every link. */
    public void reannounce() {
        // Sends only the links held now, so a code unlinked while disconnected is not announced
        // again.
        links.entries().forEach((code, entry) -> client.send("LINK " + code + " " + entry.playerName));
    }

    /** The linked player's party gets the pack too. */
    public void applyResourcePack(String key, String url) {
        // Each target is registered with packPrompts before setResourcePack, so a status reply for
        // this pack is expected; offline party members are skipped and get no expectation.
        onLinkedPlayer(key, player -> {
            packPrompts.expectReply(player.getUniqueId());
            player.setResourcePack(url);
            for (UUID member : parties.membersOf(player.getUniqueId())) {
                Player online = Bukkit.getPlayer(member);
                if (online != null) {
                    packPrompts.expectReply(member);
                    online.setResourcePack(url);
                }
            }
        });
    }

    public void giveItem(String key, String item) {
        onLinkedPlayer(key, player -> {
            try {
                // createItemStack takes a /give-style string such as
                // minecraft:diamond_sword[damage=5]; an IllegalArgumentException from parsing or
                // adding is logged and nothing is given.
                player.getInventory().addItem(Bukkit.getItemFactory().createItemStack(item));
            } catch (IllegalArgumentException e) {
                getLogger().warning("Cannot give '" + item + "': " + e.getMessage());
            }
        });
    }

    public void applySkin(String key, String value, String signature) {
        onLinkedPlayer(key, player -> {
            // The edited profile is passed back through setPlayerProfile so the player takes the
            // new textures value and signature.
            PlayerProfile profile = player.getPlayerProfile();
            profile.setProperty(new ProfileProperty("textures", value, signature));
            player.setPlayerProfile(profile);
        });
    }

    public void tellPlayer(String key, String message) {
        onLinkedPlayer(key, player -> tell(player, message));
    }

    /** Pushes arrive on the socket's thread; players are only touched on the main thread. */
    private void onLinkedPlayer(String key, Consumer<Player> action) {
        // The lookup happens inside the task, so a code unlinked between the push and the run is
        // found missing; a missing entry and an offline holder both end in the warning.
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
        // Links go first, so their UNLINK lines are sent and the connection can drop if none
        // remain.
        unlinkAll(player);
        packPrompts.forget(player.getUniqueId());
        // handleQuit returns ids to notify, and these can include the quitter (PartyManagerTest
        // expects [owner] when the owner quits), so the quitter is skipped.
        for (UUID owner : parties.handleQuit(player.getUniqueId())) {
            if (!owner.equals(player.getUniqueId())) {
                tell(owner, player.getName() + " quit, so your party changed.");
            }
        }
    }

    /**
     * Returns the removed codes so /unlink can name them; an empty map means the player held none.
     */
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
        // Empty when there are no arguments; that matches no subcommand and leads to the usage
        // text.
        String sub = args.length > 0 ? args[0].toLowerCase() : "";
        // /presence is checked before the player test, so the console can use it; every other
        // command needs a player.
        if (command.getName().equals("presence")) {
            presence(sender, sub);
        } else if (!(sender instanceof Player player)) {
            tell(sender, Style.ERROR + "Only players can do that.");
        } else if (command.getName().equals("link")) {
            link(player, args);
        } else if (command.getName().equals("unlink")) {
            Map<String, LinkManager.LinkEntry> removed = unlinkAll(player);
            tell(player, removed.isEmpty() ? "You are not linked to any code."
                    : Style.SUCCESS + "Unlinked " + String.join(", ", removed.keySet()) + ".");
        } else {
            // Any other command name is treated as /party, with the second argument as the target
            // name or null.
            party(player, sub, args.length > 1 ? args[1] : null);
        }
        // Always true, so the server never falls back to the command's usage message.
        return true;
    }

    private void link(Player player, String[] args) {
        // With no code given, lists the player's own codes, or shows the usage when they hold
        // none.
        if (args.length == 0) {
            List<String> codes = links.codesForPlayer(player.getUniqueId());
            tell(player, codes.isEmpty() ? "Usage: /link <code>"
                    : "Your codes: " + Style.ACCENT + String.join(", ", codes));
            return;
        }
        String code = args[0];
        switch (links.link(code, player.getUniqueId(), player.getName())) {
            case LINKED -> {
                tell(player, Style.SUCCESS + "Linked to " + code + ".");
                client.send("LINK " + code + " " + player.getName());
                // A link makes the connection wanted; unlinkAll turns that off again when the last
                // link goes.
                client.setDesiredConnected(true);
            }
            case ALREADY_LINKED_TO_YOU -> tell(player, "You are already linked to " + code + ".");
            case CLAIMED_BY_ANOTHER_PLAYER -> tell(player, Style.ERROR + "That code is linked to another player.");
        }
    }

    private void presence(CommandSender sender, String sub) {
        if (sub.equals("status")) {
            tell(sender, "Studio connection: " + Style.ACCENT + client.getStatus());
        } else if (sub.equals("reconnect")) {
            client.reconnect();
            tell(sender, "Reconnecting to the studio.");
        } else {
            tell(sender, "Usage: /presence <status|reconnect>");
        }
    }

    private void party(Player player, String sub, String name) {
        UUID id = player.getUniqueId();
        Player other = name == null ? null : Bukkit.getPlayerExact(name);
        // Only invite, cancel and kick need the named player online; a missing name gives the
        // usage and an offline one gives an error.
        if (other == null && (sub.equals("invite") || sub.equals("cancel") || sub.equals("kick"))) {
            tell(player, name == null ? PARTY_USAGE : Style.ERROR + name + " is not online.");
            return;
        }
        switch (sub) {
            case "invite" -> {
                switch (parties.invite(id, other.getUniqueId())) {
                    case INVITED -> {
                        tell(player, Style.SUCCESS + "Invited " + name + ".");
                        tell(other, player.getName() + " invites you to their party: /party accept or /party deny.");
                    }
                    case ALREADY_IN_PARTY -> tell(player, Style.ERROR + name + " is already in your party.");
                    case IN_ANOTHER_PARTY -> tell(player, Style.ERROR + name + " is in another party.");
                    case SELF -> tell(player, Style.ERROR + "You cannot invite yourself.");
                }
            }
            case "accept" -> {
                UUID owner = parties.accept(id);
                tell(player, owner == null ? Style.ERROR + "No invite to accept." : "You joined the party.");
                // tell ignores a null owner, so the owner's message needs no branch when nothing
                // was accepted.
                tell(owner, player.getName() + " joined your party.");
            }
            case "deny" -> {
                UUID owner = parties.deny(id);
                tell(player, owner == null ? "You have no invite." : "Invite denied.");
                tell(owner, player.getName() + " denied your invite.");
            }
            // withdraw takes the invitee first and the inviting owner second.
            case "cancel" -> tell(player, parties.withdraw(other.getUniqueId(), id)
                    ? "Invite to " + name + " withdrawn." : "You have no invite out to " + name + ".");
            case "leave" -> {
                UUID owner = parties.leave(id);
                tell(player, owner == null ? "You are not in a party." : "You left the party.");
                tell(owner, player.getName() + " left your party.");
            }
            case "kick" -> {
                boolean kicked = parties.kick(id, other.getUniqueId());
                tell(player, kicked ? "Kicked " + name + "." : Style.ERROR + name + " is not in your party.");
                // A null target sends nothing, so the kicked player hears only when the kick
                // happened.
                tell(kicked ? other : null, Style.ERROR + player.getName() + " kicked you from their party.");
            }
            case "disband" -> {
                List<UUID> members = parties.disband(id);
                tell(player, members.isEmpty() ? "You have no party." : "Party disbanded.");
                members.forEach(member -> tell(member, player.getName() + " disbanded the party."));
            }
            case "list" -> {
                // With no owner found, the player's own id is used, so membersOf lists any party
                // they own; an empty list gives the not-in-party reply.
                UUID owner = parties.ownerOf(id) == null ? id : parties.ownerOf(id);
                List<String> names = parties.membersOf(owner).stream()
                        .map(member -> Bukkit.getPlayer(member).getName()).toList();
                tell(player, names.isEmpty() ? "You are not in a party."
                        : Bukkit.getPlayer(owner).getName() + "'s party: " + String.join(", ", names));
            }
            default -> tell(player, PARTY_USAGE);
        }
    }

    /** Nobody to tell (null) or nobody online: nothing is sent. */
    private static void tell(UUID id, String message) {
        tell(id == null ? null : Bukkit.getPlayer(id), message);
    }

    private static void tell(CommandSender to, String message) {
        if (to != null) {
            to.sendMessage(Style.PREFIX + message);
        }
    }
}
