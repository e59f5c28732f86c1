// Stand-in for the Paper API and server (stubs/): a mob's pathfinder. It keeps the path it was told to follow;
// the stand-in does not walk, so a path ends when the mob is moved to its final point.
package com.destroystokyo.paper.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public final class Pathfinder {

    /** A path: here only where it ends. */
    public static final class PathResult {
        private final Location end;

        PathResult(Location end) {
            this.end = end.clone();
        }

        public Location getFinalPoint() {
            return end.clone();
        }
    }

    private final Entity mob;
    private PathResult current;

    public Pathfinder(Entity mob) {
        this.mob = mob;
    }

    /** A path to the location, or null in another world. */
    public PathResult findPath(Location to, int accuracy) {
        return to.getWorld() == mob.getWorld() ? new PathResult(to) : null;
    }

    public boolean moveTo(PathResult path, double speed) {
        current = path;
        return path != null;
    }

    /** The path being followed, or null once the mob stands at its end. */
    public PathResult getCurrentPath() {
        if (current != null && mob.getLocation().distanceSquared(current.end) < 1) {
            current = null;
        }
        return current;
    }

    public boolean hasPath() {
        return getCurrentPath() != null;
    }
}
