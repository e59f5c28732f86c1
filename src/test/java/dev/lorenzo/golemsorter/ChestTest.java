package dev.lorenzo.golemsorter;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Chest;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** Jobs 18 and 19: the sort order, and labels kept on the chest; the rules under them. */
class ChestTest extends ServerTest {

    Block pair(int x, int z) {
        Block a = chest(x, z);
        Block b = chest(x + 1, z);
        ((Chest) a.getBlockData()).setType(Chest.Type.LEFT);
        ((Chest) b.getBlockData()).setType(Chest.Type.RIGHT);
        return a;
    }

    @Test
    void sortOrderMergesThenCategoryFamilyNameIdMetaAndFullness() {
        ItemStack worn = item(IRON_PICKAXE, 1);
        worn.setItemMeta(new ItemMeta("{Damage:9}"));
        ItemStack[] out = plugin.organizer().organized(new ItemStack[] {item(OAK_DOOR, 1), item(COBBLESTONE, 40),
            item(OAK_PLANKS, 2), worn, item(STRIPPED_OAK_LOG, 1), item(COBBLESTONE, 40), item(OAK_LOG, 3),
            item(BIRCH_LOG, 4), item(IRON_PICKAXE, 1), item(DIAMOND, 5), null});
        List<String> got = new ArrayList<>();
        for (ItemStack s : out) {
            got.add(s == null ? "-" : s.toString());
        }
        assertEquals(List.of("DIAMOND x 5", "BIRCH_LOG x 4", "OAK_LOG x 3", "STRIPPED_OAK_LOG x 1", "OAK_PLANKS x 2",
                "COBBLESTONE x 64", "COBBLESTONE x 16", "IRON_PICKAXE x 1", "IRON_PICKAXE x 1 {Damage:9}", "OAK_DOOR x 1",
                "-"), got);
    }

    @Test
    void chestInUseIsNeverSorted() {
        Block a = pair(2, 0);
        inv(a).setItem(0, item(DIRT, 1));
        inv(a).setItem(1, item(DIAMOND, 1));
        player.openInventory(inv(a.getRelative(BlockFace.EAST)));
        assertFalse(plugin.organizer().organize(a, false));
        assertEquals(DIRT, inv(a).getItem(0).getType());
        player.closeInventory();
        assertTrue(plugin.organizer().organize(a, false));
        assertEquals(DIAMOND, inv(a).getItem(0).getType());
    }

    @Test
    void labelsSurviveRestartAndChunkReloadCoverBothHalvesAndBrokenChestsDropOut() {
        Block a = pair(2, 0);
        Block b = a.getRelative(BlockFace.EAST);
        at(b, "gsort set ores");
        assertEquals(List.of("ores"), plugin.chests().idsAt(a));
        assertEquals(54, inv(a).getSize());
        Block single = chest(-3, 2);
        at(single, "gsort set wood");

        server.stop();
        server = Server.start(dir, List.of(world));
        plugin = (GolemSorterPlugin) server.plugin();
        assertEquals(List.of("ores"), plugin.chests().idsAt(b));
        assertEquals(2, indexed().size());

        world.unloadChunk(-1, 0);
        assertEquals(List.of(ChestIndex.canonical(a)), indexed());
        world.getChunkAt(-1, 0);
        assertEquals(2, indexed().size());

        player.breakBlock(single);
        player.breakBlock(a);
        assertEquals(List.of(b), indexed());
        assertEquals(List.of("ores"), plugin.chests().idsAt(b));
    }

    @Test
    void blockKeysRoundTripAndRoomRules() {
        for (int[] p : new int[][] {{-1, -64, -1}, {30_000_000, 319, -30_000_000}, {-30_000_000, -2048, 2047}}) {
            long k = ChestIndex.blockKey(p[0], p[1], p[2]);
            assertArrayEquals(p, new int[] {ChestIndex.keyX(k), ChestIndex.keyY(k), ChestIndex.keyZ(k)});
        }
        Block c = chest(2, 0);
        for (int i = 0; i < 27; i++) {
            inv(c).setItem(i, item(DIRT, 64));
        }
        assertFalse(ChestIndex.hasRoom(inv(c), item(DIRT, 1)));
        inv(c).setItem(5, item(DIAMOND, 63));
        assertTrue(ChestIndex.hasRoom(inv(c), item(DIAMOND, 1)));
        assertFalse(ChestIndex.hasRoom(inv(c), item(DIRT, 1)));
        assertFalse(ChestIndex.hasRoom(null, item(DIRT, 1)));
    }

    @Test
    void settingsClampEveryNumber() {
        Settings low = Settings.from(new FileConfiguration(Map.of("golem", Map.of("speed-multiplier", 0.01,
                "carry-amount", 0, "give-up-seconds", 1, "retarget-seconds", 9999), "memory", Map.of("chests", -4,
                "priority", -50), "signs", Map.of("tag", "[Golem]"))));
        assertEquals(List.of(0.1, 1, 100, 12000, 0, -50, "[golem]"), List.of(low.speedMultiplier(), low.carryAmount(),
                low.giveUpTicks(), low.retargetTicks(), low.memorySize(), low.memoryPriority(), low.signTag()));
        Settings high = Settings.from(new FileConfiguration(Map.of("golem", Map.of("speed-multiplier", 9,
                "search-range", Map.of("horizontal", 99, "vertical", 99)))));
        assertEquals(List.of(4.0, 32, 8, 1200), List.of(high.speedMultiplier(), high.rangeHorizontal(),
                high.rangeVertical(), high.giveUpTicks()));
    }
}
