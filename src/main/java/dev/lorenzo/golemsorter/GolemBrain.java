package dev.lorenzo.golemsorter;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.CopperGolem;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Per-golem state: chest memory ({@link #remember}) persisted on the golem, route caches, and the
 * held-too-long test.
 */
public final class GolemBrain {

    private final GolemSorterPlugin plugin;

    private final NamespacedKey memoryKey;

    private final Map<UUID, State> states = new HashMap<>();

    /** Per-golem mutable AI state. */
    static final class State {
        /**
         * Insertion order doubles as recency because remember re-inserts a chest at the end. The
         * first key is always the least recently touched.
         */
        final LinkedHashMap<Long, Set<Material>> memory = new LinkedHashMap<>();
        /**
         * The value -1 means no load is held, or the pick-up tick is unknown.
         */
        long holdingSince = -1;     // server tick when the current load was picked up
        long lastSteer;
        // Memoized route target for the held item.
        ItemStack cacheItem;
        long cacheTick;
        Integer cacheBest;
        Block cacheTarget;
        // The chest the golem itself elected as destination, and since when.
        Long targetKey;
        long targetSince;
        // The item the current load was targeted for.
        ItemStack targetItem;
        // Blacklisted chests, keyed by block key.
        final Map<Long, Long> blacklist = new HashMap<>();
        // Off-route chest tidying: the chest a golem is walking to tidy, and when it started.
        Block tidyTarget;
        long tidySince;
        /** When this idle golem may next consider tidying a non-route chest. */
        long nextTidyCheck;
    }

    public GolemBrain(GolemSorterPlugin plugin) {
        this.plugin = plugin;
        this.memoryKey = new NamespacedKey(plugin, "chest_memory");
    }

    /*
     * ---------------------------------------------------------------- state plumbing
     */

    State state(CopperGolem g) {
        // State is created on first use and loaded from the golem's stored data once, until forget
        // removes it.
        State st = states.get(g.getUniqueId());
        if (st == null) {
            st = new State();
            load(g, st);
            states.put(g.getUniqueId(), st);
        }
        return st;
    }

    void forget(UUID golem) {
        states.remove(golem);
    }

    /*
     * ---------------------------------------------------------------- memory
     */

    /** Record a chest's contents after the golem interacted with it. */
    public void remember(CopperGolem g, Block chest, Inventory inv) {
        // A memory size of zero or less turns recording off, and nothing is saved.
        int max = plugin.settings().memorySize();
        if (max <= 0)
            return;
        State st = state(g);
        Set<Material> types = EnumSet.noneOf(Material.class);
        for (ItemStack s : inv.getStorageContents())
            if (s != null && !s.isEmpty())
                types.add(s.getType());
        // The canonical block is used so both halves of a double chest share one memory entry.
        long k = ChestIndex.blockKey(ChestIndex.canonical(chest));
        // Re-insert at the END: the map's order doubles as recency for eviction.
        Set<Material> old = st.memory.remove(k);
        st.memory.put(k, types);
        // Eviction repeats until the map is within the limit, which also trims memory loaded
        // before the limit was lowered.
        while (st.memory.size() > max) {
            var it = st.memory.keySet().iterator();   // evict least-recently-touched first
            it.next();
            it.remove();
        }
        // The route cache is cleared because the remembered contents changed.
        st.cacheItem = null;
        save(g, st);
    }

    /** Remembered item types of a chest, or null if it is not remembered. */
    Set<Material> recall(State st, Block chest) {
        return st.memory.get(ChestIndex.blockKey(ChestIndex.canonical(chest)));
    }

    public void clearMemory(CopperGolem g) {
        State st = state(g);
        st.memory.clear();
        st.cacheItem = null;
        // The stored copy is removed as well, so the cleared memory survives a reload.
        g.getPersistentDataContainer().remove(memoryKey);
    }

    private void save(CopperGolem g, State st) {
        StringBuilder sb = new StringBuilder();
        for (var e : st.memory.entrySet()) {
            if (!sb.isEmpty())
                sb.append('|');
            long k = e.getKey();
            // The format is "x,y,z=id;id|x,y,z=...", written in recency order. load restores that
            // order, so eviction order survives a reload. An empty chest is saved as "x,y,z=".
            sb.append(ChestIndex.keyX(k)).append(',').append(ChestIndex.keyY(k)).append(',').append(ChestIndex.keyZ(k)).append('=');
            boolean first = true;
            for (Material m : e.getValue()) {
                if (!first)
                    sb.append(';');
                sb.append(m.getKey().getKey());
                first = false;
            }
        }
        // The whole memory is rewritten on every call.
        g.getPersistentDataContainer().set(memoryKey, PersistentDataType.STRING, sb.toString());
    }

    private void load(CopperGolem g, State st) {
        String raw = g.getPersistentDataContainer().get(memoryKey, PersistentDataType.STRING);
        if (raw == null || raw.isEmpty())
            return;
        try {
            for (String entry : raw.split("\\|")) {
                int eq = entry.indexOf('=');
                if (eq < 0)
                    continue;
                String[] xyz = entry.substring(0, eq).split(",");
                // Malformed coordinates throw here, and the catch below then drops every entry.
                long k = ChestIndex.blockKey(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
                Set<Material> types = EnumSet.noneOf(Material.class);
                String list = entry.substring(eq + 1);
                if (!list.isEmpty()) {
                    for (String id : list.split(";")) {
                        // Unknown ids are skipped, but the chest entry is still kept.
                        Material m = Material.matchMaterial(id);
                        if (m != null)
                            types.add(m);
                    }
                }
                st.memory.put(k, types);
            }
        } catch (RuntimeException ex) {
            plugin.getLogger().warning("Ignoring corrupt chest memory on golem " + g.getUniqueId());
            // Entries already parsed are discarded too. The stored string is left until the next
            // save overwrites it.
            st.memory.clear();
        }
    }

    /*
     * ---------------------------------------------------------------- held-too-long test
     */

    /** Called the tick a golem picks something up. */
    void startHolding(CopperGolem g) {
        State st = state(g);
        st.holdingSince = Bukkit.getCurrentTick();
        st.cacheItem = null;
    }

    void stopHolding(CopperGolem g) {
        // This uses get rather than state(), so it never creates or loads state for an untracked
        // golem.
        State st = states.get(g.getUniqueId());
        if (st != null) {
            st.holdingSince = -1;
            st.cacheItem = null;
            st.targetKey = null;
            st.targetItem = null;
        }
    }

    /**
     * Has this golem carried its current load for longer than the configured give-up time? A golem
     * whose pick-up tick is unknown starts its clock now (never an instant give-up).
     */
    boolean isStuck(State st) {
        long now = Bukkit.getCurrentTick();
        if (st.holdingSince < 0) {
            st.holdingSince = now;
            return false;
        }
        // The test is strictly greater. For example, with 200 give-up ticks and a pick-up at tick
        // 1000, the golem counts as stuck from tick 1201.
        return now - st.holdingSince > plugin.settings().giveUpTicks();
    }

    public int memorySizeOf(CopperGolem g) {
        return state(g).memory.size();
    }
}
