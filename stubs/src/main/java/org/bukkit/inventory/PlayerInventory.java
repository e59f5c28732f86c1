// Stand-in for the Paper API (stubs/): a player's inventory, of which the plugin reads the main hand.
package org.bukkit.inventory;

public final class PlayerInventory {

    private ItemStack hand = ItemStack.empty();

    public ItemStack getItemInMainHand() {
        return hand;
    }

    public void setItemInMainHand(ItemStack item) {
        hand = item == null ? ItemStack.empty() : item;
    }
}
