/** Paper API stand-in. */
package org.bukkit.inventory;

public class ItemStack {
    protected ItemStack() {
    }
}
