// Stand-in for the Paper API (stubs/): a block that holds an inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Container {
    Inventory getInventory();
}
