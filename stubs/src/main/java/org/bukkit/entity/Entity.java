// Stand-in for the Paper API and server (stubs/): an entity at a location in a world.
package org.bukkit.entity;

import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {

    private final UUID uuid = UUID.randomUUID();
    private final PersistentDataContainer data = new PersistentDataContainer();
    private Location location;
    private boolean valid;

    public Entity(Location at) {
        location = at.clone();
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean isValid() {
        return valid;
    }

    /** Set by World.addEntity. */
    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /** Removes (or unloads) the entity, firing EntityRemoveFromWorldEvent. */
    public void remove() {
        if (valid) {
            valid = false;
            Bukkit.getPluginManager().callEvent(new EntityRemoveFromWorldEvent(this));
        }
    }

    /**
     * Always moves the entity and returns true, even once removed, where Bukkit refuses a removed
     * entity or one carrying passengers and returns false.
     */
    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }
}
