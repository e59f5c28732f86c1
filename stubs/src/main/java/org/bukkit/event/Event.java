// Stand-in for the Paper API (stubs/): the base of all events.
package org.bukkit.event;

public abstract class Event {

    /** What happens to an action an event decides. */
    public enum Result { DENY, DEFAULT, ALLOW }
}
