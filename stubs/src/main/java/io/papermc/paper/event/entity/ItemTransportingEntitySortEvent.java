// Stand-in for the Paper API (stubs/): an item-carrying mob (a copper golem) at a container decides whether to
// put its item in: ALLOW puts it in, DENY does not, DEFAULT leaves it to the game.
package io.papermc.paper.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class ItemTransportingEntitySortEvent extends Event {

    private final Entity entity;
    private final ItemStack item;
    private final Inventory container;
    private Result result = Result.DEFAULT;

    public ItemTransportingEntitySortEvent(Entity entity, ItemStack item, Inventory container) {
        this.entity = entity;
        this.item = item;
        this.container = container;
    }

    public Entity getEntity() {
        return entity;
    }

    public ItemStack getItemStack() {
        return item;
    }

    public Inventory getContainerInventory() {
        return container;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }
}
