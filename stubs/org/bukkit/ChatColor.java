/** Paper API stand-in. */
package org.bukkit;

public enum ChatColor {
    GREEN('a'), RED('c'), GRAY('7'), DARK_GRAY('8');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /**
     * Null throws here; Bukkit returns null.
     */
    public static String stripColor(String input) {
        return input.replaceAll("(?i)\u00a7[0-9a-fk-orx]", "");
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
