package dev.lorenzo.golemsorter;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import io.papermc.paper.event.entity.ItemTransportingEntitySortEvent;
import io.papermc.paper.event.entity.ItemTransportingEntityValidateTargetEvent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.CopperGolem;
import org.junit.jupiter.api.Test;

/** Jobs 1 to 10: enable and disable, and every /gsort subcommand. */
class CommandTest extends ServerTest {

    @Test
    void enableWritesConfigAndStartsEverythingDisableTakesSpeedOff() throws Exception {
        assertTrue(Files.readString(config()).contains("categories:"));
        assertTrue(server.dispatchCommand(player, "SortChest list") && server.dispatchCommand(player, "golemsort list"));
        CopperGolem g = golem(5.5, 5.5, null);
        var speed = g.getAttribute(Attribute.MOVEMENT_SPEED);
        assertEquals(0.25, speed.getValue(), 1e-9);
        Block b = chest(2, 0);
        at(b, "gsort set ores");
        edit("speed-multiplier: 1.25", "speed-multiplier: 2.0");
        server.stop();
        assertEquals(0.2, speed.getValue(), 1e-9);

        server = Server.start(dir, List.of(world));
        plugin = (GolemSorterPlugin) server.plugin();
        assertEquals(0.4, speed.getValue(), 1e-9);
        assertEquals(List.of(b), indexed());
        assertTrue(server.dispatchCommand(player, "gsort list"));
    }

    @Test
    void setAddRemoveAndClearLabelTheChestLookedAt() {
        Block b = chest(2, 0);
        assertTrue(at(b, "gsort set ores item:diamond").contains("Golems will now store"));
        player.getInventory().setItemInMainHand(item(OAK_LOG, 1));
        at(b, "gsort add Enchanted_Books hand ores");
        at(b, "gsort remove ores");
        assertEquals(List.of("item:diamond", "books", "item:oak_log"), plugin.chests().idsAt(b));
        assertTrue(at(b, "gsort set stone nonsense").contains("Unknown category or item 'nonsense'"));
        assertEquals(3, plugin.chests().idsAt(b).size());
        at(b, "gsort clear");
        assertEquals(List.of(), plugin.chests().idsAt(b));

        player.lookAt(new Location(world, 0.5, 63, 3));
        assertTrue(run("gsort set ores").contains("Look at a chest"));
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console));
        try {
            server.dispatchCommand(server.getConsoleSender(), "gsort set ores");
        } finally {
            System.setOut(out);
        }
        assertTrue(console.toString().contains("Players only."));
        player.refuse("golemsorter.use");
        at(b, "gsort set ores");
        assertEquals(List.of(), plugin.chests().idsAt(b));
    }

    @Test
    void infoShowsFreeSlotsLabelsAndOrder() {
        Block b = chest(2, 0, item(DIAMOND, 1));
        at(b, "gsort set ores");
        String info = at(b, "gsort info");
        assertTrue(info.contains("26/27 slots free") && info.contains("This chest stores: Ores")
                && info.contains("Not ordered"), info);
        for (int i = 0; i < 27; i++) {
            inv(b).setItem(i, item(DIRT, 64));
        }
        plugin.chests().set(b, List.of("gone"));
        at(b, "gsort order");
        info = at(b, "gsort info");
        assertTrue(info.contains("0/27 slots free - FULL") && info.contains("gone (removed from config)")
                && info.contains("[order] golems keep it tidy."), info);
    }

    @Test
    void listShowsCategoriesHighestPriorityFirst() {
        String[] lines = run("gsort list").split("\n");
        assertEquals("- books Enchanted Books [60] Enchanted books", lines[1]);
        assertEquals(10, lines.length);
        assertTrue(lines[9].startsWith("- stone Stone [10]"));
    }

    @Test
    void itemNamesTheCategoriesOfTheHeldItem() {
        player.getInventory().setItemInMainHand(item(DIAMOND, 1));
        assertTrue(run("gsort item").contains("diamond \u2192 Ores [40]"));
        player.getInventory().setItemInMainHand(item(OAK_DOOR, 1));
        assertTrue(run("gsort item").contains("oak_door is in no category."));
        player.getInventory().setItemInMainHand(null);
        assertTrue(run("gsort item").contains("Hold an item."));
    }

    @Test
    void orderTogglesAndSortsAtOnce() {
        Block b = chest(2, 0, item(COBBLESTONE, 10), item(DIAMOND, 2), item(COBBLESTONE, 5));
        assertTrue(at(b, "gsort order").contains("Golems will keep this chest tidy."));
        assertTrue(plugin.chests().isOrdered(b));
        assertEquals(item(DIAMOND, 2), inv(b).getItem(0));
        assertEquals(item(COBBLESTONE, 15), inv(b).getItem(1));
        assertNull(inv(b).getItem(2));
        at(b, "gsort order");
        assertFalse(plugin.chests().isOrdered(b));
    }

    @Test
    void forgetWipesTheMemoryOfTheGolemLookedAt() {
        CopperGolem g = golem(3.5, 0.5, item(DIAMOND, 1));
        Block b = chest(5, 5, item(DIAMOND, 1));
        server.getPluginManager().callEvent(new ItemTransportingEntitySortEvent(g, item(DIAMOND, 1), inv(b)));
        assertEquals(1, plugin.brain().memorySizeOf(g));
        player.lookAt(g.getLocation().add(0, 0.5, 0));
        assertTrue(run("gsort forget").contains("forgot"));
        assertEquals(0, plugin.brain().memorySizeOf(g));
        player.lookAt(new Location(world, 0.5, 70, -5));
        assertTrue(run("gsort forget").contains("Look at a copper golem."));
    }

    @Test
    void reloadRereadsConfigForAdminsOnly() throws Exception {
        CopperGolem g = golem(5.5, 5.5, null);
        edit("speed-multiplier: 1.25", "speed-multiplier: 1.5");
        edit("  books:", "  discs:\n    name: Discs\n    priority: 70\n    items: [music_disc_*]\n  books:");
        assertTrue(run("gsort reload").contains("No permission."));
        assertNull(plugin.categories().get("discs"));
        player.setOp(true);
        assertTrue(run("gsort reload").contains("Reloaded: 10 categories."));
        assertTrue(run("gsort list").split("\n")[1].startsWith("- discs Discs [70]"));
        assertEquals(0.3, g.getAttribute(Attribute.MOVEMENT_SPEED).getValue(), 1e-9);
    }

    @Test
    void debugLogsOneLinePerChangedDecision() {
        List<String> log = new ArrayList<>();
        Handler h = new Handler() {
            public void publish(LogRecord r) {
                log.add(r.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        plugin.getLogger().addHandler(h);
        try {
            assertTrue(run("gsort debug").contains("No permission."));
            player.setOp(true);
            assertTrue(run("gsort debug").contains("Debug logging ON"));
            CopperGolem g = golem(3.5, 3.5, item(DIAMOND, 1));
            Block b = chest(2, 0);
            at(b, "gsort set wood");
            for (int i = 0; i < 3; i++) {
                server.getPluginManager().callEvent(new ItemTransportingEntityValidateTargetEvent(g, b));
            }
            at(b, "gsort set ores");
            server.getPluginManager().callEvent(new ItemTransportingEntityValidateTargetEvent(g, b));
            assertEquals(2, log.stream().filter(l -> l.startsWith("[debug]")).count(), log.toString());
            assertTrue(run("gsort debug").contains("OFF"));
        } finally {
            plugin.getLogger().removeHandler(h);
        }
    }

    @Test
    void helpAndCompletion() {
        assertTrue(run("gsort").contains("/gsort set <category...>"));
        assertTrue(run("gsort bogus").contains("Copper golem sorting"));
        List<String> subs = server.complete(player, "gsort ");
        assertTrue(subs.contains("order") && !subs.contains("reload"), subs.toString());
        player.setOp(true);
        assertTrue(server.complete(player, "gsort re").containsAll(List.of("remove", "reload")));
        assertEquals(List.of("hand"), server.complete(player, "gsort set ores h"));
        assertEquals(List.of("ores"), server.complete(player, "gsort add o"));
        assertEquals(List.of("oak_log", "oak_leaves"), server.complete(player, "gsort add hand oak_l"));
        assertEquals(List.of(), server.complete(player, "gsort info o"));
    }
}
