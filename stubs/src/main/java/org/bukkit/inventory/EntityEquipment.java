// Stand-in for the Paper API and server (stubs/): a mob's main hand; a change fires EntityEquipmentChangedEvent.
package org.bukkit.inventory;

import io.papermc.paper.event.entity.EntityEquipmentChangedEvent;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;

public final class EntityEquipment {

    private final Entity owner;
    private ItemStack hand = ItemStack.empty();

    public EntityEquipment(Entity owner) {
        this.owner = owner;
    }

    /** A copy of the held stack (air when empty). */
    public ItemStack getItemInMainHand() {
        return hand.clone();
    }

    public void setItemInMainHand(ItemStack item) {
        ItemStack old = hand;
        hand = item == null ? ItemStack.empty() : item.clone();
        if (!old.equals(hand)) {
            Bukkit.getPluginManager().callEvent(new EntityEquipmentChangedEvent(owner,
                    Map.of(EquipmentSlot.HAND, new EntityEquipmentChangedEvent.EquipmentChange(old.clone(), hand.clone()))));
        }
    }
}
