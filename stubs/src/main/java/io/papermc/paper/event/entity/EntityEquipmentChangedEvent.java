// Stand-in for the Paper API (stubs/): an entity's equipment changed.
package io.papermc.paper.event.entity;

import java.util.Map;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class EntityEquipmentChangedEvent extends Event {

    /** One slot's change. */
    public record EquipmentChange(ItemStack oldItem, ItemStack newItem) {
    }

    private final Entity entity;
    private final Map<EquipmentSlot, EquipmentChange> changes;

    /**
     * Accepts any Entity here; Paper's event is built for a LivingEntity, and its getEntity
     * returns LivingEntity.
     */
    public EntityEquipmentChangedEvent(Entity entity, Map<EquipmentSlot, EquipmentChange> changes) {
        this.entity = entity;
        this.changes = changes;
    }

    public Entity getEntity() {
        return entity;
    }

    public Map<EquipmentSlot, EquipmentChange> getEquipmentChanges() {
        return changes;
    }
}
