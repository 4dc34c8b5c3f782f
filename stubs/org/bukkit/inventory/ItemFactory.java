/** Paper API stand-in. */
package org.bukkit.inventory;

public interface ItemFactory {
    ItemStack createItemStack(String input) throws IllegalArgumentException;
}
