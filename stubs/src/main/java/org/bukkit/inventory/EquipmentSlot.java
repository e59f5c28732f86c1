// Stand-in for the Paper API (stubs/): equipment slots.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND
}
