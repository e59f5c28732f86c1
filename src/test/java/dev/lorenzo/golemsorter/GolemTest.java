package dev.lorenzo.golemsorter;

import static org.bukkit.Material.*;
import static org.bukkit.event.Event.Result.*;
import static org.junit.jupiter.api.Assertions.*;

import io.papermc.paper.event.entity.ItemTransportingEntitySortEvent;
import io.papermc.paper.event.entity.ItemTransportingEntityValidateTargetEvent;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.CopperGolem;
import org.bukkit.event.Event.Result;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class GolemTest extends ServerTest {

    /** The golem AI checks b as a target for what it holds: whether b stays allowed. */
    private boolean valid(CopperGolem g, Block b) {
        var e = new ItemTransportingEntityValidateTargetEvent(g, b);
        server.getPluginManager().callEvent(e);
        // The stub event starts allowed, so true means no listener set it to false.
        return e.isAllowed();
    }

    /** The golem at chest b with what it holds: the plugin's verdict on the deposit. */
    private Result sort(CopperGolem g, Block b) {
        // Passes the main-hand stack and the chest's inventory; the stub result starts at DEFAULT,
        // so DEFAULT means the plugin left the choice to vanilla.
        var e = new ItemTransportingEntitySortEvent(g, g.getEquipment().getItemInMainHand(), inv(b));
        server.getPluginManager().callEvent(e);
        return e.getResult();
    }

    private Block label(Block b, String... ids) {
        // Replaces the chest's labels with ids, either category names such as "ores" or single
        // items written as "item:diamond".
        plugin.chests().set(b, List.of(ids));
        return b;
    }

    private static void hold(CopperGolem g, Material m) {
        g.getEquipment().setItemInMainHand(item(m, 1));
    }

    private static String pathEnd(CopperGolem g) {
        var p = g.getPathfinder().getCurrentPath();
        // The end prints as world@x,y,z through the stub Location.toString; the stub drops a path
        // once the golem stands within a block of its end, so a teleport onto the end also gives
        // "none".
        return p == null ? "none" : p.getFinalPoint().toString();
    }

    private void config(String from, String to) throws Exception {
        edit(from, to);
        // Reload after the edit so the plugin reads the new text; edit asserts that from is
        // present, so a wrong from fails the test rather than changing nothing.
        plugin.reload();
    }

    // ---- the jobs

    @Test
    void routingRefusesAllButTheHomeChestAndDecidesAtTheChest() {
        Block wood = label(chest(2, 3), "wood"), ores = label(chest(4, 3), "ores");
        Block home = label(chest(8, 3), "item:diamond"), loose = chest(3, 6, item(DIAMOND, 1));
        CopperGolem g = golem(0.5, 3.5, item(DIAMOND, 3));
        // Diamonds may only target the item:diamond chest: the ores and wood chests and the
        // unlabelled chest that already holds a diamond are refused, and at the chests only the
        // home gets ALLOW.
        assertFalse(valid(g, wood));
        assertFalse(valid(g, ores));
        assertFalse(valid(g, loose));
        assertTrue(valid(g, home));
        assertEquals(ALLOW, sort(g, home));
        assertEquals(DENY, sort(g, ores));
        assertEquals(DENY, sort(g, wood));
        assertEquals(DENY, sort(g, loose));
        // Nothing labelled takes books: unassigned chests are used like vanilla.
        Block empty = chest(3, 9), books = chest(5, 9, item(BOOK, 1));
        CopperGolem b = golem(0.5, 8.5, item(BOOK, 1));
        // With no labelled chest taking books, an empty unlabelled chest is a valid target; sort
        // stays DEFAULT there but is ALLOW at a chest already holding a book.
        assertTrue(valid(b, empty));
        assertEquals(DEFAULT, sort(b, empty));
        assertEquals(ALLOW, sort(b, books));
    }

    @Test
    void golemRemembersUnlabelledChestsAcrossALoad() {
        Block known = chest(4, 3, item(DIAMOND, 5)), other = chest(7, 3);
        CopperGolem g = golem(0.5, 3.5, item(DIAMOND, 2));
        assertEquals(ALLOW, sort(g, known));
        // remove then addEntity stands for an unload and load; the memory that known held diamonds
        // must survive it.
        g.remove();
        world.addEntity(g);
        assertFalse(valid(g, other));
        assertTrue(valid(g, known));
        hold(g, COAL);
        assertFalse(valid(g, known)); // remembered to hold only diamonds
        assertTrue(valid(g, other));
    }

    @Test
    void idleGolemWithAnItemIsWalkedToItsHomeChest() throws Exception {
        label(chest(10, 0), "ores");
        CopperGolem g = golem(0.5, 5.5, item(DIAMOND, 1)), busy = golem(0.5, 7.5, item(DIAMOND, 1));
        // A golem in DROPPING_ITEM counts as busy and must get no path.
        busy.setGolemState(CopperGolem.State.DROPPING_ITEM);
        // Steering runs every 20 ticks: after 19 there is no path, and on the 20th the golem is
        // sent to 9.5,64,0.5, the block west of the ores chest at 10,0.
        server.tick(19);
        assertEquals("none", pathEnd(g));
        server.tick(1);
        assertEquals("world@9.5,64.0,0.5", pathEnd(g));
        assertEquals("none", pathEnd(busy));
        label(chest(0, 12), "item:diamond"); // a new home: the loop keeps steering
        server.tick(20);
        // The item:diamond chest at 0,12 becomes home, so the next pass sends the golem to
        // 0.5,64,11.5, the block north of it.
        assertEquals("world@0.5,64.0,11.5", pathEnd(g));
        // With direct-pathing off, a fresh golem has no path even after a full 20-tick pass.
        config("direct-pathing: true", "direct-pathing: false");
        CopperGolem off = golem(0.5, 7.5, item(DIAMOND, 1));
        server.tick(20);
        assertEquals("none", pathEnd(off));
    }

    @Test
    void idleGolemTidiesTheNearestUnsortedFreeOrderedChestAndDepositsAreResorted() throws Exception {
        Block sorted = chest(2, 6, item(DIAMOND, 1)), open = chest(4, 6, item(DIRT, 5), item(DIAMOND, 3));
        Block target = chest(7, 6, item(DIRT, 5), item(DIAMOND, 3));
        Block far = label(chest(10, 6, item(DIRT, 5), item(DIAMOND, 3)), "ores");
        // All four chests are ordered; sorted already holds its single item in order, the player
        // has open in use, and far lies beyond target, so the idle empty-handed golem should pick
        // target at 7,6.
        for (Block c : List.of(sorted, open, target, far)) plugin.chests().setOrdered(c, true);
        player.openInventory(inv(open));
        CopperGolem g = golem(0.5, 6.5, null);
        server.tick(19);
        assertEquals("none", pathEnd(g));
        server.tick(1);
        // It heads for 6.5,64,6.5 west of target, and target stays untouched until it arrives.
        assertEquals("world@6.5,64.0,6.5", pathEnd(g));
        assertEquals(item(DIRT, 5), inv(target).getItem(0));
        // Standing on the path end lets the stub drop the path; ten ticks later target has
        // diamonds first, while open, still viewed by the player, keeps dirt first.
        g.teleport(new Location(world, 6.5, 64, 6.5));
        server.tick(10);
        assertEquals(item(DIAMOND, 3), inv(target).getItem(0));
        assertEquals(item(DIRT, 5), inv(open).getItem(0));
        // A deposit into an ordered chest: the golem is allowed, vanilla puts the item in.
        CopperGolem d = golem(9.5, 4.5, item(DIAMOND, 1));
        assertEquals(ALLOW, sort(d, far));
        // Stands in for vanilla placing the diamond in slot 5 after ALLOW; the resort comes 5
        // ticks later: after 4 dirt is still first, after the 5th the diamonds merge, 3 + 1 = 4,
        // into slot 0.
        inv(far).setItem(5, item(DIAMOND, 1));
        server.tick(4);
        assertEquals(item(DIRT, 5), inv(far).getItem(0));
        server.tick(1);
        assertEquals(item(DIAMOND, 4), inv(far).getItem(0));
        config("tidy-when-idle: true", "tidy-when-idle: false");
        // With tidy-when-idle off, this stray diamond must stay in slot 9 through 100 ticks.
        inv(target).setItem(9, item(DIAMOND, 1));
        server.tick(100);
        assertEquals(item(DIAMOND, 1), inv(target).getItem(9));
    }

    @Test
    void freshPickupIsToppedUpFromAnAdjacentCopperChest() {
        Block cc = world.getBlockAt(2, 64, 3);
        cc.setType(COPPER_CHEST);
        inv(cc).setItem(0, item(COAL, 10));
        inv(cc).setItem(20, item(COAL, 30));
        inv(cc).setItem(21, item(ENDER_PEARL, 16));
        CopperGolem g = golem(1.5, 3.5, item(COAL, 5)), p = golem(1.5, 2.5, item(ENDER_PEARL, 2));
        server.tick(1);
        // The coal holder with 5 is topped up to 32, taking 27 of the chest's 40 and leaving 13,
        // which the two containsAtLeast checks pin exactly; the pearl holder with 2 takes 14 to
        // reach 16, leaving 2 in slot 21.
        assertEquals(item(COAL, 32), g.getEquipment().getItemInMainHand());
        assertEquals(item(ENDER_PEARL, 16), p.getEquipment().getItemInMainHand());
        assertTrue(inv(cc).containsAtLeast(item(COAL, 1), 13));
        assertFalse(inv(cc).containsAtLeast(item(COAL, 1), 14));
        assertEquals(item(ENDER_PEARL, 2), inv(cc).getItem(21));
    }

    @Test
    void golemsGetTheConfiguredSpeedOnSpawnLoadAndReload() throws Exception {
        CopperGolem g = golem(0.5, 3.5, null);
        var speed = g.getAttribute(Attribute.MOVEMENT_SPEED);
        // At the configured multiplier 1.25 the speed is 0.25, and at 2.0 after reload it is 0.4,
        // both 0.2 times the multiplier.
        assertEquals(0.25, speed.getValue(), 1e-9);
        g.remove();
        world.addEntity(g);
        assertEquals(0.25, speed.getValue(), 1e-9);
        edit("speed-multiplier: 1.25", "speed-multiplier: 2.0");
        player.setOp(true);
        run("gsort reload");
        // speed is the same attribute object read before the reload, so the reload must change
        // golems already in the world, not only new ones.
        assertEquals(0.4, speed.getValue(), 1e-9);
    }

    // ---- the rules

    @Test
    void singleItemLabelRanksAtItsConfiguredPriority() throws Exception {
        Block ores = label(chest(4, 3), "ores"), one = label(chest(8, 3), "stone", "item:diamond");
        CopperGolem g = golem(0.5, 3.5, item(DIAMOND, 3));
        assertTrue(valid(g, one));
        config("priority: 100", "priority: 30");
        server.tick(10);
        assertTrue(valid(g, ores));
        // Lowered to 30, the single-item priority loses to ores after the next pass, and the mixed
        // chest is denied at the sort as well.
        assertFalse(valid(g, one));
        assertEquals(DENY, sort(g, one));
    }

    @Test
    void homeSkipsFullChestsAndIsTheNearestOnATie() {
        Block near = label(chest(3, 3), "ores"), far = label(chest(6, 3), "ores");
        // Near gets 26 full cobblestone stacks and 63 diamonds in its last slot, so one more
        // diamond fits and near, the closer of two equal ores chests, is home.
        for (int i = 0; i < 27; i++) inv(near).setItem(i, i < 26 ? item(COBBLESTONE, 64) : item(DIAMOND, 63));
        CopperGolem g = golem(0.5, 3.5, item(DIAMOND, 1));
        assertTrue(valid(g, near));
        assertFalse(valid(g, far));
        // At 64 diamonds near is full, so a new golem picks far.
        inv(near).setItem(26, item(DIAMOND, 64));
        CopperGolem h = golem(0.5, 3.5, item(DIAMOND, 1));
        assertFalse(valid(h, near));
        assertTrue(valid(h, far));
    }

    @Test
    void unassignedChestsOffAreNeverUsed() throws Exception {
        // With use off, even an unlabelled chest already holding books is refused and denied.
        config("use: true", "use: false");
        Block books = chest(4, 3, item(BOOK, 5));
        CopperGolem g = golem(0.5, 3.5, item(BOOK, 1));
        assertFalse(valid(g, books));
        assertEquals(DENY, sort(g, books));
    }

    @Test
    void rememberedChestCompetesAtMemoryPriority() throws Exception {
        config("priority: 0\n", "priority: 40\n"); // as ores
        Block ores = label(chest(8, 3), "ores"), known = chest(4, 3, item(DIAMOND, 1));
        CopperGolem g = golem(0.5, 3.5, item(DIAMOND, 3));
        assertEquals(ALLOW, sort(g, known)); // remembered, nearer at equal priority: the home
        assertTrue(valid(g, known));
        assertFalse(valid(g, ores));
        assertEquals(ALLOW, sort(g, ores)); // at the chest: ranks as high as the home
    }

    @Test
    void golemGivesUpStrictlyAfterGiveUpSecondsOfOneLoad() throws Exception {
        config("give-up-seconds: 60", "give-up-seconds: 5");
        Block other = label(chest(8, 3), "ores"), wood = label(chest(2, 3), "wood"), loose = chest(3, 6);
        label(chest(4, 3), "ores");
        CopperGolem g = golem(0.5, 3.5, item(DIAMOND, 3));
        server.tick(100);
        // Give-up at 5 seconds is 100 ticks: at tick 100 the golem still holds out for its home at
        // 4,3; at 101 any chest taking diamonds, here the other ores chest, becomes valid, while
        // wood stays refused and the loose chest is left to vanilla.
        assertFalse(valid(g, other));
        server.tick(1);
        assertTrue(valid(g, other));
        assertFalse(valid(g, wood));
        assertEquals(DEFAULT, sort(g, loose));
        hold(g, COAL); // a new load starts a new clock
        assertFalse(valid(g, other));
    }

    @Test
    void commitHeldPastRetargetSecondsBlacklistsTheChestForAWhile() throws Exception {
        config("retarget-seconds: 30", "retarget-seconds: 5");
        config("give-up-seconds: 60", "give-up-seconds: 600");
        Block a = label(chest(4, 3), "ores"), b = label(chest(8, 3), "ores");
        CopperGolem g = golem(0.5, 3.5, item(DIAMOND, 3));
        assertTrue(valid(g, a));
        server.tick(100);
        assertTrue(valid(g, a));
        // Retarget at 5 seconds is 100 ticks: the commit to a still holds at tick 100 but is
        // dropped by 110, banning a, so b becomes the target.
        server.tick(10);
        assertFalse(valid(g, a));
        assertTrue(valid(g, b));
        server.tick(1210); // the ban on a is over, b's (from its own expired commit) is not
        assertTrue(valid(g, a));
        assertFalse(valid(g, b));
    }

    @Test
    void memoryKeepsTheMostRecentChests() throws Exception {
        config("chests: 20", "chests: 2");
        Block a = chest(4, 3, item(DIAMOND, 1)), b = chest(6, 3, item(COAL, 1));
        Block c = chest(8, 3, item(IRON_INGOT, 1)), d = chest(10, 3), e = chest(4, 6);
        CopperGolem g = golem(0.5, 3.5, item(BOOK, 1));
        // Each sort counts as opening the chest, so the recency order is a, b, a, c with room for
        // two.
        for (Block x : List.of(a, b, a, c)) sort(g, x);
        hold(g, COAL);
        assertTrue(valid(g, e)); // b, least recent, forgotten
        hold(g, DIAMOND);
        assertFalse(valid(g, e)); // a, opened again, kept
        g.remove();
        world.addEntity(g);
        hold(g, BOOK);
        sort(g, d); // recency survived the load: a goes, c stays
        hold(g, DIAMOND);
        assertTrue(valid(g, e));
        hold(g, IRON_INGOT);
        assertFalse(valid(g, e));
    }

    @Test
    void corruptStoredMemoryIsIgnored() {
        Block known = chest(4, 3), other = chest(7, 3);
        // Built without spawning so the stored memory is set before addEntity loads it; although
        // the first entry alone would name chest 4,64,3, the golem is expected to recall none of
        // the string.
        CopperGolem g = new CopperGolem(new Location(world, 0.5, 64, 3.5));
        g.getPersistentDataContainer().set(new NamespacedKey(plugin, "chest_memory"), PersistentDataType.STRING,
                "4,64,3=diamond|7,64=coal|x");
        world.addEntity(g);
        hold(g, DIAMOND);
        assertTrue(valid(g, other)); // 4,64,3 not recalled as holding diamonds
        hold(g, COAL);
        assertTrue(valid(g, known)); // nor as holding only diamonds
    }
}
