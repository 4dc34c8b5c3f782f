package ai.resourcepack.presence.util;

import net.md_5.bungee.api.ChatColor;

/**
 * Every colour the plugin prints, in one place.
 *
 * <p>The accent is an exact hex colour, so {@link #PREFIX} is assembled from
 * its parts.</p>
 */
public final class Style {

    /** Accent blue used for highlights. */
    public static final String ACCENT = ChatColor.of("#3670f8").toString();

    /** {@code [ResourcePackAI] } in the house colours, trailing space included. */
    public static final String PREFIX = org.bukkit.ChatColor.DARK_GRAY + "[" + ACCENT + "ResourcePackAI"
            + org.bukkit.ChatColor.DARK_GRAY + "] " + org.bukkit.ChatColor.GRAY;

    /**
     * Kept as strings so they concatenate directly with message text, like ACCENT.
     */
    public static final String ERROR = org.bukkit.ChatColor.RED.toString();
    public static final String SUCCESS = org.bukkit.ChatColor.GREEN.toString();
    /**
     * Same grey as the one PREFIX ends with, so text after the prefix and INFO text look
     * identical.
     */
    public static final String INFO = org.bukkit.ChatColor.GRAY.toString();

    private Style() {
    }
}
