// Stand-in for the Paper API and server (stubs/): a copper golem, with a hand, a state, speed and a pathfinder.
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.EntityEquipment;

public final class CopperGolem extends Entity {

    public enum State { IDLE, GETTING_ITEM, GETTING_NO_ITEM, DROPPING_ITEM, DROPPING_NO_ITEM }

    private final EntityEquipment equipment = new EntityEquipment(this);
    private final Pathfinder pathfinder = new Pathfinder(this);
    private final AttributeInstance speed = new AttributeInstance(0.2);
    private State state = State.IDLE;

    public CopperGolem(Location at) {
        super(at);
    }

    public EntityEquipment getEquipment() {
        return equipment;
    }

    public State getGolemState() {
        return state;
    }

    public void setGolemState(State state) {
        this.state = state;
    }

    public Pathfinder getPathfinder() {
        return pathfinder;
    }

    /** The stand-in has no head rotation. */
    public void lookAt(Location at) {
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attribute == Attribute.MOVEMENT_SPEED ? speed : null;
    }
}
