/** Paper API stand-in. */
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.UUID;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends CommandSender {
    String getName();

    UUID getUniqueId();

    PlayerInventory getInventory();

    void setResourcePack(String url);

    PlayerProfile getPlayerProfile();

    void setPlayerProfile(PlayerProfile profile);
}
