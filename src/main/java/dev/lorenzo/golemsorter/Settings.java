/*
 * Reads the plugin config into an immutable record, bounding each numeric setting except
 * memory.priority, e.g. speed 0.1 to 4.0, carry 1 to 64 and search range 1 to 32 horizontally, 1
 * to 8 vertically.
 */
package dev.lorenzo.golemsorter;

import org.bukkit.configuration.file.FileConfiguration;

/** Immutable view of the config values the plugin acts on. */
public record Settings(
        double speedMultiplier,
        int carryAmount,
        int rangeHorizontal,
        int rangeVertical,
        boolean useUnassignedChests,
        int memorySize,
        int memoryPriority,
        int giveUpTicks,
        int retargetTicks,
        boolean directPathing,
        boolean idleTidy,
        String signTag) {

    /**
     * Times are read in seconds and stored in ticks at 20 per second, e.g. give-up 60 becomes
     * 1200, and retarget 1 is first raised to 5, giving 100.
     */
    static Settings from(FileConfiguration c) {
        return new Settings(
                clamp(c.getDouble("golem.speed-multiplier", 1.25), 0.1, 4.0),
                (int) clamp(c.getInt("golem.carry-amount", 32), 1, 64),
                (int) clamp(c.getInt("golem.search-range.horizontal", 32), 1, 32),
                (int) clamp(c.getInt("golem.search-range.vertical", 8), 1, 8),
                c.getBoolean("unassigned-chests.use", true),
                (int) clamp(c.getInt("memory.chests", 20), 0, 100),
                c.getInt("memory.priority", 0),
                (int) clamp(c.getInt("golem.give-up-seconds", 60), 5, 3600) * 20,
                (int) clamp(c.getInt("golem.retarget-seconds", 30), 5, 600) * 20,
                c.getBoolean("golem.direct-pathing", true),
                c.getBoolean("golem.tidy-when-idle", true),
                c.getString("signs.tag", "[sort]").toLowerCase());
    }

    /**
     * Bounds v to [min, max], e.g. a horizontal range of 50 gives 32.
     */
    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}
