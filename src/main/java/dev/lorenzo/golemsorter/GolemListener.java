package dev.lorenzo.golemsorter;

import com.destroystokyo.paper.entity.Pathfinder;
import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;

import io.papermc.paper.event.entity.EntityEquipmentChangedEvent;
import io.papermc.paper.event.entity.ItemTransportingEntitySortEvent;
import io.papermc.paper.event.entity.ItemTransportingEntityValidateTargetEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.CopperGolem;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Makes copper golems sort by category priority.
 *
 * <ul>
 *   <li>{@link ItemTransportingEntityValidateTargetEvent}: a sort chest is denied as a target when
 *       the decision rejects the held item.</li>
 *   <li>{@link ItemTransportingEntitySortEvent}: at the chest, the deposit is allowed, denied or
 *       left to vanilla. Decisions are logged when {@code debug} is on.</li>
 * </ul>
 * Idle golems are also steered to their home chest and, optionally, tidy ordered chests.
 */
public final class GolemListener implements Listener {

    /** Outcome of a sorting decision for one (golem, chest, item). */
    private enum Verdict { ALLOW, DENY, VANILLA }

    private final GolemSorterPlugin plugin;
    private final NamespacedKey speedKey;

    public GolemListener(GolemSorterPlugin plugin) {
        this.plugin = plugin;
        this.speedKey = new NamespacedKey(plugin, "speed");
    }

    /** Deny a sort chest as target when the decision rejects the held item. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onValidateTarget(ItemTransportingEntityValidateTargetEvent e) {
        // Targets already refused by vanilla or another plugin stay refused; this only ever
        // narrows the choice.
        if (!e.isAllowed() || !(e.getEntity() instanceof CopperGolem golem)) return;
        Block block = e.getBlock();
        if (!ChestIndex.isSortChest(block.getType())) return; // not a sort chest
        ItemStack held = golem.getEquipment().getItemInMainHand();
        if (held.isEmpty()) return;

        Verdict v = decide(golem, block, held, null);
        // Only deny; ALLOW and VANILLA leave the target as vanilla validated it.
        if (v == Verdict.DENY) e.setAllowed(false);
        debug(golem, "target", block, held, v);
    }

    /** At the chest: control the deposit/deny decision. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onSort(ItemTransportingEntitySortEvent e) {
        if (!(e.getEntity() instanceof CopperGolem golem)) return;
        Inventory inv = e.getContainerInventory();
        Block block = blockOf(inv);
        // blockOf returns null for inventories without a block, such as entity inventories; those
        // are left alone.
        if (block == null || !ChestIndex.isSortChest(block.getType())) return;
        ItemStack item = e.getItemStack();
        if (item.isEmpty()) return;

        Verdict v = decide(golem, block, item, inv);
        debug(golem, "at-chest", block, item, v);
        // Unless the deposit is denied, let the organizer re-tidy an ordered chest.
        if (v != Verdict.DENY && plugin.chests().isOrdered(block)) plugin.organizer().afterDeposit(block);
        e.setResult(switch (v) {
            case ALLOW -> Event.Result.ALLOW;
            case DENY -> Event.Result.DENY;
            case VANILLA -> Event.Result.DEFAULT;
        });
    }

    /** Last debug line per (golem, chest, phase), so the same decision isn't logged repeatedly. */
    private final Map<String, String> lastDebug = new HashMap<>();

    /** Verbose, one line per change in a golem's (chest, phase) decision while debugging. */
    private void debug(CopperGolem golem, String phase, Block chest, ItemStack item, Verdict v) {
        if (!plugin.isDebug()) return;
        String key = golem.getUniqueId() + "@" + chest.getX() + "," + chest.getY() + "," + chest.getZ() + phase;
        GolemBrain.State st = plugin.brain().state(golem);
        String line = item.getType().getKey().getKey() + "x" + item.getAmount()
                + " " + phase + " chest " + chest.getX() + "," + chest.getY() + "," + chest.getZ()
                + " " + plugin.chests().idsAt(chest) + " -> " + v
                + (st.cacheBest != null ? " (best home priority " + st.cacheBest + ")" : "");
        // Map.put returns the previous line for this key, so an unchanged decision is stored again
        // but not logged; only a change prints.
        if (line.equals(lastDebug.put(key, line))) return;
        // Cleared wholesale once it passes 5000 keys, which bounds memory; after a clear, each key
        // logs its next line once more even if unchanged.
        if (lastDebug.size() > 5000) lastDebug.clear();
        plugin.getLogger().info("[debug] golem " + golem.getUniqueId().toString().substring(0, 8)
                + " " + golem.getLocation().getBlockX() + "," + golem.getLocation().getBlockY() + "," + golem.getLocation().getBlockZ()
                + ": " + line);
    }

    /** A sort chest in range that would accept the held stack, and its priority. */
    private record Home(Block chest, int priority) {}

    /** Whether two blocks are the same canonical chest (same world, anchor). */
    private static boolean sameChest(Block a, Block b) {
        // The block key carries no world, so worlds are compared separately. Both sides are
        // canonicalized so either half of a double chest matches.
        return a.getWorld().equals(b.getWorld())
                && ChestIndex.blockKey(ChestIndex.canonical(a)) == ChestIndex.blockKey(ChestIndex.canonical(b));
    }

    /**
     * Core decision: should this golem deposit this item into this block's chest?
     *
     * <p>{@code openedInv} is the chest inventory at {@code ItemTransportingEntitySortEvent} time,
     * and null at validate-target time.
     *
     * <ol>
     *   <li>Indexed chest: deny unless one of its categories takes the item and it has room; a
     *       stuck golem deposits. If a different home chest exists, deny at validate time, and at
     *       the chest allow only when this chest's priority is at least the home's.</li>
     *   <li>Unassigned chest: deny unless unassigned chests are enabled; a stuck golem is left to
     *       vanilla. At the chest, allow only if it already holds the type and has room (and, with
     *       a home elsewhere, the memory priority is at least the home's). At validate time, allow
     *       only the home chest; without a home, deny chests remembered to hold other types.</li>
     * </ol>
     */
    private Verdict decide(CopperGolem golem, Block chest, ItemStack item, Inventory openedInv) {
        Settings s = plugin.settings();
        GolemBrain brain = plugin.brain();
        GolemBrain.State st = brain.state(golem);
        List<String> ids = plugin.chests().idsAt(chest);

        // Only unindexed chests are remembered, and only at the chest, because only then are the
        // contents at hand.
        if (openedInv != null && ids.isEmpty()) brain.remember(golem, chest, openedInv); // remember this chest's contents

        boolean stuck = brain.isStuck(st);

        if (!ids.isEmpty()) {
            // Indexed chest: deposit only when one of its categories takes the item and it has room.
            Integer mine = plugin.categories().bestMatch(ids, item);
            if (mine == null) return Verdict.DENY;
            Inventory inv = openedInv != null ? openedInv : ChestIndex.inventoryOf(chest);
            if (!ChestIndex.hasRoom(inv, item)) return Verdict.DENY;
            if (stuck) return Verdict.ALLOW;
            // Another chest is the home: at the chest, deposit here only if this chest's priority
            // is at least the home's; at validate time, deny.
            Home home = target(golem, st, item);
            if (home != null && !sameChest(chest, home.chest())) {
                // At validate time a non-home indexed chest is always denied, so the golem heads
                // for the home. At the chest it may still deposit if this chest ranks at least as
                // high.
                return openedInv != null && mine >= home.priority() ? Verdict.ALLOW : Verdict.DENY;
            }
            return Verdict.ALLOW;
        }

        // Unassigned chest. Only route items if the server opted into using unassigned chests.
        if (!s.useUnassignedChests()) return Verdict.DENY;
        // Unlike an indexed chest, where a stuck golem is allowed, here it gets vanilla behaviour.
        if (stuck) return Verdict.VANILLA; // stuck -> leave it to vanilla
        Home home = target(golem, st, item);

        if (openedInv != null) { // at the chest
            boolean holdsSame = ChestIndex.contains(openedInv, item.getType()) && ChestIndex.hasRoom(openedInv, item);
            if (home == null) return holdsSame ? Verdict.ALLOW : Verdict.VANILLA;
            // A home exists: deposit here only if the memory priority is at least the home's.
            return holdsSame && s.memoryPriority() >= home.priority() ? Verdict.ALLOW : Verdict.DENY;
        }

        // Validate time.
        if (home != null) {
            // Only the home chest is a valid target.
            return sameChest(chest, home.chest()) ? Verdict.ALLOW : Verdict.DENY;
        }
        // No home: deny a chest remembered to hold only other types; otherwise play vanilla.
        Set<Material> known = brain.recall(st, chest);
        // Null means the chest was never opened by this golem. An empty set says nothing, so only
        // a known, non-empty set without this type denies.
        if (known != null && !known.isEmpty() && !known.contains(item.getType())) return Verdict.DENY;
        return Verdict.VANILLA;
    }

    /**
     * The chest this golem should bring {@code item} to: among indexed chests in range that accept
     * it and have room, the highest category priority wins, and nearest breaks ties. Remembered
     * unassigned chests holding the type compete at the memory priority.
     *
     * <p>A golem commits to its pick for an item; on a tie the committed chest is kept. A commit
     * held longer than {@link Settings#retargetTicks()} blacklists that chest for a while, and
     * blacklisted chests are skipped.
     *
     * <p>Returns null when nothing in range accepts the item.
     */
    private Home target(CopperGolem golem, GolemBrain.State st, ItemStack item) {
        long now = Bukkit.getCurrentTick();
        // Reuse a pick made within the last 10 ticks for the same item.
        if (st.cacheItem != null && now - st.cacheTick < 10L && st.cacheItem.isSimilar(item)) {
            // cacheBest is set whenever cacheTarget is non-null, so unboxing it here cannot hit
            // null.
            return st.cacheTarget == null ? null : new Home(st.cacheTarget, st.cacheBest);
        }
        Settings s = plugin.settings();
        // Forget expired blacklist entries.
        st.blacklist.values().removeIf(until -> until < now);

        // The commitment is per item (if the held item changed, re-pick from scratch). A commit
        // held too long is dropped and its chest blacklisted.
        boolean sameItem = st.targetItem != null && st.targetItem.isSimilar(item);
        // A commit is only expired while the golem still carries the same item. With a different
        // item it is ignored below and replaced when a new chest is picked.
        if (st.targetKey != null && sameItem && now - st.targetSince > s.retargetTicks()) {
            // The value is the tick the ban ends: 1200 ticks, a minute at the normal 20 ticks per
            // second.
            st.blacklist.put(st.targetKey, now + 1200); // held too long -> skip this chest for a while
            st.targetKey = null;
        }
        Long committed = sameItem ? st.targetKey : null;

        Location loc = golem.getLocation();
        int rh = s.rangeHorizontal();
        int rv = s.rangeVertical();
        // Single-element arrays let the lambda below update the best pick, since captured locals
        // must be effectively final.
        Block[] best = {null};
        int[] bestP = {Integer.MIN_VALUE};
        double[] bestD = {Double.MAX_VALUE};
        Integer[] committedP = {null};
        Block[] committedBlock = {null};

        // Indexed chests in range; those below the best priority found so far are skipped early.
        plugin.chests().forEachInRange(loc, rh, rv, (block, ids) -> {
            Integer p = plugin.categories().bestMatch(ids, item);
            // Equal priority is not skipped, so nearer chests can still win the distance tie-break
            // below.
            if (p == null || p < bestP[0]) return; // can't beat what we already have -> skip cheaply
            Block c = ChestIndex.canonical(block);
            long k = ChestIndex.blockKey(c);
            if (st.blacklist.containsKey(k)) return;
            if (!ChestIndex.hasRoom(ChestIndex.inventoryOf(c), item)) return; // no point walking to a full chest
            // committed is a Long and k a long, so == unboxes and compares the packed coordinates,
            // not object identity.
            if (committed != null && committed == k) { committedP[0] = p; committedBlock[0] = c; }
            double d = c.getLocation().add(0.5, 0.5, 0.5).distanceSquared(loc);
            // Entries below bestP were skipped above, so this picks a higher priority even if
            // farther, or the nearer chest at equal priority.
            if (p > bestP[0] || d < bestD[0]) { best[0] = c; bestP[0] = p; bestD[0] = d; }
        });

        // Remembered unassigned chests holding this type, at the memory priority. Only checked when
        // no indexed chest was found or the memory priority is at least the best found.
        int memPri = s.memoryPriority();
        // A remembered chest can only match or beat the best when memoryPriority is at least
        // bestP, so otherwise the memory scan is skipped.
        if (best[0] == null || memPri >= bestP[0]) {
            World w = golem.getWorld();
            Material type = item.getType();
            int bx = loc.getBlockX(), by = loc.getBlockY(), bz = loc.getBlockZ();
            for (Map.Entry<Long, Set<Material>> e : st.memory.entrySet()) {
                if (!e.getValue().contains(type)) continue;
                long k = e.getKey();
                if (st.blacklist.containsKey(k)) continue;
                int x = ChestIndex.keyX(k), y = ChestIndex.keyY(k), z = ChestIndex.keyZ(k);
                // Range is a box: rangeHorizontal on x and z, rangeVertical on y, matching the
                // indexed search.
                if (Math.abs(x - bx) > rh || Math.abs(z - bz) > rh || Math.abs(y - by) > rv) continue; // only in range
                // x >> 4 gives the chunk coordinate. Unloaded chunks are skipped before getBlockAt
                // so the scan doesn't load them.
                if (!w.isChunkLoaded(x >> 4, z >> 4)) continue; // unloaded -> skip, keep in memory
                Block b = w.getBlockAt(x, y, z);
                // A chest indexed since it was remembered is left to the indexed search above.
                if (!ChestIndex.isSortChest(b.getType()) || !plugin.chests().idsAt(b).isEmpty()) continue; // unindexed only
                if (!ChestIndex.hasRoom(ChestIndex.inventoryOf(b), item)) continue; // full -> never walk to it
                if (committed != null && committed == k) { committedP[0] = memPri; committedBlock[0] = b; }
                double d = b.getLocation().add(0.5, 0.5, 0.5).distanceSquared(loc);
                // At equal priority a nearer remembered chest replaces an indexed one, and a
                // higher memory priority replaces it regardless of distance.
                if (best[0] == null || memPri > bestP[0] || d < bestD[0]) { best[0] = b; bestP[0] = memPri; bestD[0] = d; }
            }
        }

        // Hysteresis: stick with the committed chest when it ties the best score.
        if (committedBlock[0] != null && committedP[0] == bestP[0]) best[0] = committedBlock[0];

        // Record(/refresh) the commitment for the chosen destination.
        if (best[0] == null) {
            st.targetKey = null; // nothing accepts the item
        } else {
            long k = ChestIndex.blockKey(best[0]);
            // targetKey is null-checked first, so != unboxes safely. targetSince restarts only on
            // a new chest or item, so re-picking the same chest keeps the hold timer running
            // toward retargetTicks.
            if (st.targetKey == null || st.targetKey != k || !sameItem) {
                st.targetKey = k;
                st.targetSince = now; // new pick -> a new hold starts
                st.targetItem = item.asOne();
            }
        }
        st.cacheItem = item.asOne();
        st.cacheTick = now;
        st.cacheTarget = best[0];
        st.cacheBest = best[0] == null ? null : bestP[0];
        return best[0] == null ? null : new Home(best[0], bestP[0]);
    }

    /** Loaded copper golems, visited by the steering loop every 10 ticks. */
    private final Map<UUID, CopperGolem> tracked = new HashMap<>();

    /** Start the steering loop (seeds the tracked set from already-loaded worlds). */
    public void start() {
        for (World w : Bukkit.getWorlds())
            for (CopperGolem g : w.getEntitiesByClass(CopperGolem.class)) tracked.put(g.getUniqueId(), g);
        // First run after 20 ticks, then every 10.
        Bukkit.getScheduler().runTaskTimer(plugin, this::steerAll, 20L, 10L);
    }

    private void steerAll() {
        long now = Bukkit.getCurrentTick();
        Iterator<CopperGolem> it = tracked.values().iterator();
        while (it.hasNext()) {
            CopperGolem g = it.next();
            // Invalid golems, dead or removed, are dropped from the tracked map here.
            if (!g.isValid()) { it.remove(); continue; }
            ItemStack held = g.getEquipment().getItemInMainHand();
            if (g.getGolemState() != CopperGolem.State.IDLE) continue;
            if (held.isEmpty()) {
                // Idle and empty-handed: optionally tidy an ordered chest.
                if (plugin.settings().idleTidy()) tidy(g, now);
                continue;
            }
            GolemBrain.State st = plugin.brain().state(g);
            st.tidyTarget = null; // a golem with an item is sorting again

            // Walk straight to the home chest when direct pathing is enabled.
            if (!plugin.settings().directPathing()) continue;
            if (plugin.brain().isStuck(st)) continue; // stuck -> leave it to vanilla

            Home home = target(g, st, held);
            if (home == null) continue;
            Location goal = approachSpot(home.chest(), g.getLocation());
            // Already close enough.
            if (g.getLocation().distanceSquared(goal) < 2.25) continue; // ~1.5 blocks
            Pathfinder pf = g.getPathfinder();
            Pathfinder.PathResult cur = pf.getCurrentPath();
            // Keep the current path if it already ends within 2 blocks of the goal.
            if (cur != null && cur.getFinalPoint() != null
                    && cur.getFinalPoint().distanceSquared(goal) < 4.0) continue;
            // Throttle re-planning.
            if (now - st.lastSteer < 20L) continue;
            st.lastSteer = now;
            Pathfinder.PathResult path = pf.findPath(goal, 1);
            if (path != null) pf.moveTo(path, 1.0);
        }
    }

    /**
     * An idle, empty-handed golem walks to the nearest ordered chest in range that isn't organized
     * and not in use, and organizes it on arrival. It gives up when the chest is in use, already
     * organized, or not reached within {@link Settings#retargetTicks()}.
     */
    private void tidy(CopperGolem g, long now) {
        GolemBrain.State st = plugin.brain().state(g);
        Pathfinder pf = g.getPathfinder();
        Block t = st.tidyTarget;
        if (t != null) {
            Inventory inv = (ChestIndex.isSortChest(t.getType()) && plugin.chests().isOrdered(t))
                    ? ChestIndex.inventoryOf(t) : null;
            if (inv == null || plugin.organizer().isOrganized(inv)) { st.tidyTarget = null; return; } // gone/done
            Location spot = approachSpot(t, g.getLocation());
            if (ChestOrganizer.inUse(t)) { // in use: give up and check again later
                st.tidyTarget = null;
                // In use: retry in 100 ticks. Tidied: next pick in 40 ticks. Unreachable: wait 600
                // ticks.
                st.nextTidyCheck = now + 100L;
                return;
            }
            // Close enough: face the chest and organize it.
            if (g.getLocation().distanceSquared(spot) < 2.25) {
                g.lookAt(t.getLocation().add(0.5, 0.5, 0.5));
                plugin.organizer().organize(t, true);
                if (plugin.isDebug()) plugin.getLogger().info("[debug] golem " + g.getUniqueId().toString().substring(0, 8)
                        + " tidied [order] chest " + t.getX() + "," + t.getY() + "," + t.getZ());
                st.tidyTarget = null;
                st.nextTidyCheck = now + 40L;
                return;
            }
            if (now - st.tidySince > plugin.settings().retargetTicks()) { // couldn't reach it -> forget it
                st.tidyTarget = null;
                st.nextTidyCheck = now + 600L;
                return;
            }
            // Keep walking there (re-plan only if the current path doesn't already end nearby).
            Pathfinder.PathResult cur = pf.getCurrentPath();
            if (cur == null || cur.getFinalPoint() == null || cur.getFinalPoint().distanceSquared(spot) > 4.0) {
                Pathfinder.PathResult path = pf.findPath(spot, 1);
                if (path != null) pf.moveTo(path, 1.0);
            }
            return;
        }

        // No tidy chest in mind: at most every 2 s (and only when not already pathing) pick one.
        if (now < st.nextTidyCheck) return;
        // Set before the path check, so even a golem that is already walking is checked at most
        // every 40 ticks.
        st.nextTidyCheck = now + 40L;
        if (pf.hasPath()) return;
        // Copper chests with items nearby come first: don't tidy then.
        if (copperChestHasItems(g)) return;

        Location loc = g.getLocation();
        Block[] best = {null};
        double[] bestD = {Double.MAX_VALUE};
        // Nearest ordered chest that isn't organized and not in use.
        plugin.chests().forEachOrderedInRange(loc, plugin.settings().rangeHorizontal(), plugin.settings().rangeVertical(), b -> {
            double d = b.getLocation().distanceSquared(loc);
            // Distance is checked first so farther chests skip the inventory lookup.
            if (d >= bestD[0]) return;
            Inventory inv = ChestIndex.inventoryOf(b);
            if (inv == null || ChestOrganizer.inUse(b) || plugin.organizer().isOrganized(inv)) return;
            best[0] = b;
            bestD[0] = d;
        });
        if (best[0] == null) return;
        // Stored canonical, so either half of a double chest is tracked as the same target.
        st.tidyTarget = ChestIndex.canonical(best[0]);
        st.tidySince = now;
        Pathfinder.PathResult path = pf.findPath(approachSpot(st.tidyTarget, loc), 1);
        if (path != null) pf.moveTo(path, 1.0);
    }

    /** True if a copper chest within range holds any items. */
    private boolean copperChestHasItems(CopperGolem g) {
        Location l = g.getLocation();
        int rh = plugin.settings().rangeHorizontal(), rv = plugin.settings().rangeVertical();
        World w = g.getWorld();
        // Block range is turned into chunk columns with an arithmetic shift, which floors for
        // negatives: x -1 with range 16 gives chunks -2 to 0.
        for (int cx = (l.getBlockX() - rh) >> 4; cx <= (l.getBlockX() + rh) >> 4; cx++)
        for (int cz = (l.getBlockZ() - rh) >> 4; cz <= (l.getBlockZ() + rh) >> 4; cz++) {
            if (!w.isChunkLoaded(cx, cz)) continue;
            for (BlockState st : w.getChunkAt(cx, cz).getTileEntities(b -> ChestIndex.isCopperChest(b.getType()), false)) {
                // Horizontal range is only checked to chunk granularity, so copper chests up to 15
                // blocks beyond rangeHorizontal can count; vertical range is exact.
                if (Math.abs(st.getY() - l.getBlockY()) > rv || !(st instanceof Container c)) continue;
                if (!c.getInventory().isEmpty()) return true;
            }
        }
        return false;
    }

    /** A standing spot beside either chest half (same level or one below), with head room and a solid floor, nearest to {@code from}; the chest itself if none. */
    private static Location approachSpot(Block chest, Location from) {
        // partner is null for a single chest and is skipped in the loop.
        Block[] halves = {chest, ChestIndex.partner(chest)};
        Location bestLoc = null;
        double bestD = Double.MAX_VALUE;
        for (Block half : halves) {
            if (half == null) continue;
            for (BlockFace f : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
                // dy -1 allows standing one block lower than the chest, with a solid floor below
                // the feet and a passable block for the head.
                for (int dy = -1; dy <= 0; dy++) {
                    Block feet = half.getRelative(f).getRelative(0, dy, 0);
                    if (!feet.isPassable() || !feet.getRelative(0, 1, 0).isPassable()
                            || !feet.getRelative(0, -1, 0).isSolid()) continue;
                    Location l = feet.getLocation().add(0.5, 0, 0.5);
                    double d = l.distanceSquared(from);
                    if (d < bestD) { bestD = d; bestLoc = l; }
                }
            }
        }
        // The spot is a block centre at foot level; with no free side, the chest itself is the
        // goal.
        return bestLoc != null ? bestLoc : chest.getLocation().add(0.5, 0, 0.5);
    }

    /** The block the inventory belongs to (the left half for a double chest). */
    private static Block blockOf(Inventory inv) {
        InventoryHolder holder = inv.getHolder(false);
        // A double chest resolves to its left half; sameChest canonicalizes anyway, so either half
        // compares equal.
        if (holder instanceof DoubleChest dc && dc.getLeftSide(false) instanceof BlockState left) return left.getBlock();
        if (holder instanceof BlockState bs) return bs.getBlock();
        Location l = inv.getLocation();
        return l == null ? null : l.getBlock();
    }

    /** Track when a golem starts or stops holding an item, and top up fresh pickups. */
    @EventHandler
    public void onEquipmentChange(EntityEquipmentChangedEvent e) {
        if (!(e.getEntity() instanceof CopperGolem golem)) return;
        // Only the main hand matters.
        EntityEquipmentChangedEvent.EquipmentChange change = e.getEquipmentChanges().get(EquipmentSlot.HAND);
        if (change == null) return;
        ItemStack oldItem = change.oldItem(), newItem = change.newItem();
        if (newItem.isEmpty()) {
            plugin.brain().stopHolding(golem);
        } else {
            // Holding starts on a fresh pickup or a different item, not when only the amount
            // changes.
            if (oldItem.isEmpty() || !oldItem.isSimilar(newItem)) plugin.brain().startHolding(golem); // a (new) pickup
            // A fresh pickup below carryAmount: top it up from a nearby copper chest on the next tick.
            if (oldItem.isEmpty() && plugin.settings().carryAmount() > newItem.getAmount()) {
                // Deferred a tick; topUp checks the hand still holds the same item.
                Bukkit.getScheduler().runTask(plugin, () -> topUp(golem, newItem));
            }
        }
    }

    /** Pull more of the picked type into the golem's hand from a nearby copper chest. */
    private void topUp(CopperGolem golem, ItemStack picked) {
        if (!golem.isValid()) return;
        ItemStack hand = golem.getEquipment().getItemInMainHand();
        if (hand.isEmpty() || !hand.isSimilar(picked)) return; // swapped or gone again
        // Capped at the stack size: carryAmount 32 with a 16-stack item and 1 in hand gives need
        // 15.
        int target = Math.min(plugin.settings().carryAmount(), hand.getMaxStackSize());
        int need = target - hand.getAmount();
        if (need <= 0) return;
        Location l = golem.getLocation();
        Inventory source = null;
        double bestDist = Double.MAX_VALUE;
        // Searches a 5 by 4 by 5 box around the golem's block, one below to two above.
        for (int dx = -2; dx <= 2; dx++)
        for (int dy = -1; dy <= 2; dy++)
        for (int dz = -2; dz <= 2; dz++) {
            Block b = l.getBlock().getRelative(dx, dy, dz);
            if (!ChestIndex.isCopperChest(b.getType()) || !(b.getState(false) instanceof Container c)) continue;
            Inventory inv = c.getInventory();
            if (inv.containsAtLeast(picked.asOne(), 1)) {
                // Nearest chest wins.
                double d = b.getLocation().add(0.5, 0.5, 0.5).distanceSquared(l);
                if (d < bestDist) { bestDist = d; source = inv; }
            }
        }
        if (source == null) return;
        int taken = 0;
        // Take from the last slots first.
        ItemStack[] contents = source.getStorageContents();
        for (int i = contents.length - 1; i >= 0 && taken < need; i--) {
            ItemStack s = contents[i];
            // Matched against the hand, not the probe used for containsAtLeast.
            if (s == null || !s.isSimilar(hand)) continue;
            int t = Math.min(need - taken, s.getAmount());
            s.setAmount(s.getAmount() - t);
            // Each slot is written back with setItem, and emptied slots are set to null.
            source.setItem(i, s.getAmount() <= 0 ? null : s);
            taken += t;
        }
        if (taken > 0) {
            hand.setAmount(hand.getAmount() + taken);
            // The enlarged stack is set back on the equipment so the change reaches the golem.
            golem.getEquipment().setItemInMainHand(hand); // write the hand back
        }
    }

    /** Apply the configured speed multiplier to a golem that spawns/loads, and start steering it. */
    @EventHandler
    public void onAdd(EntityAddToWorldEvent e) {
        if (e.getEntity() instanceof CopperGolem g) {
            applySpeed(g);
            tracked.put(g.getUniqueId(), g);
        }
    }

    @EventHandler
    public void onRemove(EntityRemoveFromWorldEvent e) {
        if (e.getEntity() instanceof CopperGolem g) {
            // Also fires on chunk unload, so brain state is rebuilt when the golem loads again.
            plugin.brain().forget(g.getUniqueId()); // don't keep state for unloaded golems
            tracked.remove(g.getUniqueId());
        }
    }

    /** Re-apply speed to all copper golems. */
    public void applySpeedToAll() {
        for (World w : Bukkit.getWorlds())
            for (CopperGolem g : w.getEntitiesByClass(CopperGolem.class)) applySpeed(g);
    }

    /** Drop our speed modifier so golems fall back to vanilla speed. */
    public void removeSpeedFromAll() {
        for (World w : Bukkit.getWorlds())
            for (CopperGolem g : w.getEntitiesByClass(CopperGolem.class)) {
                AttributeInstance a = g.getAttribute(Attribute.MOVEMENT_SPEED);
                if (a != null && a.getModifier(speedKey) != null) a.removeModifier(speedKey);
            }
    }

    private void applySpeed(CopperGolem g) {
        AttributeInstance a = g.getAttribute(Attribute.MOVEMENT_SPEED);
        if (a == null) return;
        // An attribute can hold only one modifier per key, so the old one is removed before
        // adding.
        if (a.getModifier(speedKey) != null) a.removeModifier(speedKey);
        double m = plugin.settings().speedMultiplier();
        if (Math.abs(m - 1.0) > 1e-6) {
            // ADD_SCALAR adds amount times base, so multiplier 1.5 adds 0.5, which makes 1.5 times
            // base speed. Transient modifiers aren't saved with the entity, which is why onAdd
            // reapplies on every load.
            a.addTransientModifier(new AttributeModifier(speedKey, m - 1.0, AttributeModifier.Operation.ADD_SCALAR));
        }
    }
}
