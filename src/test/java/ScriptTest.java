/*
 * Runs script op rows through Play.host and checks their effects on scriptVars, windows, quests,
 * the shop, actors and the inventory. Windows are driven with key bits 8 and 16, as a player would
 * drive them. Each host freezes itself with its appended last row, so flag 8 on the host shows
 * that its script reached the end. The last test instead uses the shipped map scripts, talking to
 * actor 1 without freezing the others.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptTest {
    /**
     * Shorthand for Play.row that keeps the op tables short.
     */
    private static short[] row(int... values) {
        return Play.row(values);
    }

    /**
     * Reads the shared script variables that the ops write.
     */
    private static short var(int index) {
        return Game.scriptVars[index];
    }

    /**
     * Moves to the last line of the open window and chooses it.
     */
    private static void leave() {
        // Relies on each tap of bit 8 moving the selection down one line; bit 16 then picks the
        // last option.
        Window window = Play.screen.activeWindow();
        while (window.selected != window.options.length - 1) {
            Play.tap(8);
        }
        Play.tap(16);
    }

    @Test
    public void scriptsRunArithmeticConditionsJumpsWaitsKeysAndCalls() throws Exception {
        Play.newGame();
        Play.freezeOthers();
        // Script 100 is the one the host calls later; var 22 becomes 7 only once that call has
        // run.
        Play.addScript(100, row(2, 22, 0, 0, 7, 0), row(9), row(9));
        Actor host = Play.host(row(2, 20, 0, 0, 5, 0), row(2, 20, 1, 0, 3, 0), row(3, 20, 4, 0, 8, 0, 4),
                row(2, 21, 0, 0, 1, 0), row(7, 5), row(2, 21, 0, 0, 99, 0), row(5), row(6), row(-1),
                row(2, 23, 12, 0, 2, 0), row(3, 23, 2, 1, 0, 20, 11), row(2, 24, 0, 0, 1, 0), row(0, 2),
                row(1, 4, 1), row(10, 100), row(8, 16), row(2, 25, 0, 0, 1, 0));
        // After two frames the arithmetic rows have run: var 20 is 8, and var 21 keeps 1 rather
        // than the 99 of a later row.
        Play.frames(2);
        assertEquals(8, var(20));
        assertEquals(1, var(21));
        // 0 << 2 = 0 is not above var 20, so the jump skips step 11
        assertEquals(0, var(24));
        // Five more frames leave var 22 at 0. The script holds there until bit 16 is tapped, and
        // only then does var 22 become 7.
        Play.frames(5);
        assertEquals(0, var(22));
        Play.tap(16);
        Play.frames(2);
        assertEquals(7, var(22));
        // var 25 stays 0 although a row sets it to 1, and the host ends frozen with its script no
        // longer running.
        assertEquals(0, var(25));
        assertTrue(host.hasFlag(8));
        assertFalse(host.scriptRunning);
    }

    @Test
    public void windowsTakeTheKeysAndLetTheScriptGoOnWhenClosed() throws Exception {
        Play.newGame();
        Play.freezeOthers();
        Actor hero = Play.hero();
        // Mark taken before the host spawns, so its last row can refer to actors spawned from here
        // on.
        int mark = Game.actorSlotCount;
        // A 43-entry row filled with -1 except its first five entries, passed as one of the host's
        // rows.
        short[] items = new short[43];
        java.util.Arrays.fill(items, (short) -1);
        items[0] = 20;
        items[1] = 0;
        items[2] = 26;
        items[3] = 27;
        items[4] = 23;
        Actor host = Play.host(row(11, -1, 0, 0, 0), row(13, 23),
                row(17, 24, 0, 0, -1, 1, -1, 2, -1, -1, -1, -1, -1, -1, 1), row(25, 0, 3, 100), row(12),
                row(23), row(79), row(15, 0, 1, -1, -1, -1, -1, 25), items,
                row(24, 4, 0, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 1), row(76, -1, 0, 0, 1, mark, 1));
        // The first op opens a TALK window. Holding bit 2 for 5 frames leaves hero.posX unchanged,
        // because the window takes the keys.
        Play.frames(2);
        assertEquals(Window.TALK, Play.screen.activeWindow().type);
        int x = hero.posX;
        Play.hold(2, 5);
        Play.release(2);
        assertEquals(x, hero.posX);
        // Each confirm with bit 16 closes the current window and lets the script go on to the next
        // op. The choices made with bit 8 then 16 land in scriptVars 23 to 26.
        Play.tap(16);
        assertEquals(Window.NOTICE, Play.screen.activeWindow().type);
        Play.tap(8);
        Play.tap(16);
        assertEquals(0, Game.scriptVars[23]);
        Play.tap(8);
        Play.tap(16);
        assertEquals(3, Game.scriptVars[24]);
        assertEquals(Window.TIMED, Play.screen.activeWindow().type);
        // The TIMED window closes by itself within 3 frames and the PANEL follows.
        Play.frames(3);
        assertEquals(Window.PANEL, Play.screen.activeWindow().type);
        Play.tap(16);
        assertEquals(Window.STATUS, Play.screen.activeWindow().type);
        // The STATUS window's first line shows the hero's level.
        assertEquals("Lv 1", Play.screen.activeWindow().lines[0]);
        Play.tap(16);
        assertEquals(Window.SUMMARY, Play.screen.activeWindow().type);
        Play.tap(16);
        Play.tap(8);
        Play.tap(16);
        assertEquals(1, Game.scriptVars[25]);
        Play.tap(8);
        Play.tap(16);
        assertEquals(23, Game.scriptVars[26]);
        // This window carries its own portrait; the next one shows Game.portrait.
        assertNotNull(Play.screen.activeWindow().portrait);
        Play.tap(16);
        assertEquals(Game.portrait, Play.screen.activeWindow().portrait);
        Play.tap(16);
        // Once the last window closes, the host reaches its freeze row.
        assertNull(Play.screen.activeWindow());
        assertTrue(host.hasFlag(8));
        // op 26 closes another script's window, and that script goes on
        Actor talker = Play.host(row(25, 0, 100, 0));
        Play.frames(2);
        Play.host(row(26));
        Play.frames(2);
        assertNull(Play.screen.activeWindow());
        assertTrue(talker.hasFlag(8));
    }

    @Test
    public void questOpsAcceptFindTrackAndComplete() throws Exception {
        Play.newGame();
        Play.freezeOthers();
        // Quest 0 starts claimed and var 37 starts at -1, so the ops can be seen clearing or
        // writing them.
        Quest quest = Game.quests[0];
        quest.claimed = true;
        Game.scriptVars[37] = -1;
        Play.host(row(29, 30), row(18, 0, 0), row(29, 31),
                row(27, 0, 32, 1, 33, 0, 1, -1, 2, -1, -1, -1, -1, -1, -1, -1), row(28, 0, 34),
                row(2, 35, 0, 0, 0, 0), row(31, 31, 31, 35), row(29, 38), row(30, 37, 31, 35), row(1, 4, 1),
                row(19, 0), row(28, 0, 36));
        // After two frames the QUEST window is open, quest 0 is accepted and tracked, and var 30
        // holds -1.
        Play.frames(2);
        assertEquals(-1, Game.scriptVars[30]);
        assertEquals(Window.QUEST, Play.screen.activeWindow().type);
        assertTrue(quest.accepted && quest.tracked);
        Play.tap(16);
        assertEquals(0, Game.scriptVars[31]);
        assertEquals(0, Game.scriptVars[32]);
        // Picking the second option records 2 in var 33 and clears both tracking and the claim.
        Play.tap(8);
        Play.tap(16);
        assertEquals(2, Game.scriptVars[33]);
        assertEquals(-1, Game.scriptVars[34]);
        assertEquals(-1, Game.scriptVars[38]);
        assertFalse(quest.tracked || quest.claimed);
        // Two more confirms finish and claim the quest; findQuest(0) then returns null, and
        // resetQuests clears all four flags.
        Play.tap(16);
        Play.tap(16);
        assertTrue(quest.finished && quest.claimed);
        assertEquals(0, Game.scriptVars[36]);
        assertNull(Game.findQuest(0));
        Game.resetQuests();
        assertFalse(quest.accepted || quest.claimed || quest.finished || quest.tracked);
    }

    @Test
    public void shopSellsForGoldAndTradeBuysBack() throws Exception {
        Play.newGame();
        Play.freezeOthers();
        // 100 gold buys three pills at 30 each, leaving 10, so the fourth confirm is refused.
        Game.gold = 100;
        Actor host = Play.host(row(46), row(47));
        Play.frames(2);
        assertEquals(Window.SHOP, Play.screen.activeWindow().type);
        // the small pill (30 gold) is the seventh item with a price
        for (int i = 0; i < 6; i++) {
            Play.tap(8);
        }
        Play.tap(16);
        Play.tap(16);
        Play.tap(16);
        assertEquals(3, Game.inventory[23]);
        assertEquals(10, Game.gold);
        Play.tap(16);
        assertEquals(3, Game.inventory[23]);
        leave();
        // Selling one pill in the TRADE window pays 15, half of its 30 price: gold goes from 10 to
        // 25.
        assertEquals(Window.TRADE, Play.screen.activeWindow().type);
        Play.tap(16);
        assertEquals(2, Game.inventory[23]);
        assertEquals(25, Game.gold);
        leave();
        assertNull(Play.screen.activeWindow());
        assertTrue(host.hasFlag(8));
    }

    @Test
    public void actorOpsHoldPlaceFlagSpawnWalkQueueAndBubble() throws Exception {
        Play.newGame();
        Play.freezeOthers();
        Actor hero = Play.hero();
        Actor enemy = Game.actorsById[2];
        // Only enemy 2 is unfrozen, so the hold and move ops act on a running actor.
        enemy.setFlag(8, false);
        Actor host = Play.host(row(32, 2, 0), row(35, 2, 200, 262), row(36, 2, 0, 1), row(39, 2, 0, 40),
                row(34, 2, 2), row(37, -1, 38, 300, 250), row(38), row(41, 7, 1),
                row(68, 0, 16, 1, 0, 0, 0, 7), row(40, 2, 1, 6, 260, 262, 1), row(53, 2, 7, -1, 41),
                row(70, 2, 42), row(66, 15, 1), row(67, 2, 0, 1), row(75, 2, 0, 1), row(33, 2), row(54, 43));
        // After two frames enemy 2 is held with groundY 262 and var 40 is 1. Actor 7 has spawned
        // as kind 38 in state 16, with its id in var 1.
        Play.frames(2);
        assertTrue(enemy.held);
        assertEquals(262, enemy.groundY);
        assertEquals(1, Game.scriptVars[40]);
        assertEquals(7, Game.scriptVars[1]);
        Actor spawned = Game.actorsById[7];
        assertEquals(38, spawned.kind);
        assertEquals(16, spawned.state);
        assertTrue(enemy.moving);
        // The walk op brings enemy 2 to x 260 within 40 frames and also moves its spawnX there.
        for (int i = 0; i < 40 && enemy.moving; i++) {
            Play.frames(1);
        }
        assertEquals(260, enemy.posX);
        assertEquals(260, enemy.spawnX);
        // The hero is in reaction state 15 and a kind 67 actor exists. The host is not frozen yet
        // because a later row is still waiting.
        Play.frames(2);
        assertEquals(0, Game.scriptVars[41]);
        assertEquals(100, Game.scriptVars[42]);
        assertEquals(15, hero.state);
        assertNotNull(CombatTest.find(67, 0));
        assertFalse(host.hasFlag(8));
        // After 20 more frames the hold is lifted, var 43 reads 0 and the host is frozen.
        Play.frames(20);
        assertFalse(enemy.held);
        assertEquals(0, Game.scriptVars[43]);
        assertTrue(host.hasFlag(8));
    }

    @Test
    public void inventoryOpsGiveTakeChangeLearnAndEquip() throws Exception {
        Play.newGame();
        Play.freezeOthers();
        Actor host = Play.host(row(62, 23, 2, 1), row(63, 23, 1, 0), row(64, 1, 24, 3), row(64, 0, 24, 1),
                row(71, 3), row(72, 0));
        // The NOTICE window pauses the script: inventory[23] stays 2 until the tap, and the
        // remaining rows run after it.
        Play.frames(2);
        assertEquals(Window.NOTICE, Play.screen.activeWindow().type);
        assertEquals(2, Game.inventory[23]);
        Play.tap(16);
        assertEquals(1, Game.inventory[23]);
        assertEquals(2, Game.inventory[24]);
        // skills[2] becomes 19, while equipment[0] stays 0.
        assertEquals(19, Game.skills[2]);
        assertEquals(0, Game.equipment[0]);
        assertTrue(host.hasFlag(8));
    }

    @Test
    public void theShippedElderGivesTheQuestRewardsItAndOpensTheShopAndMenu() throws Exception {
        // No freezeOthers, so the map's shipped actor scripts run.
        Play.newGame();
        Actor hero = Play.hero();
        Actor elder = Game.actorsById[1];
        // Standing on the elder starts its talk within two frames.
        hero.posX = elder.posX;
        hero.groundY = elder.groundY;
        Play.frames(2);
        assertEquals(Window.TALK, Play.screen.activeWindow().type);
        Play.tap(16);
        assertEquals(Window.QUEST, Play.screen.activeWindow().type);
        assertTrue(Game.quests[0].accepted);
        Play.tap(16);
        Play.tap(16);
        assertEquals(Window.SHOP, Play.screen.activeWindow().type);
        leave();
        assertEquals(Window.MENU, Play.screen.activeWindow().type);
        leave();
        assertNull(Play.screen.activeWindow());
        // after the chief is down the elder completes the quest and gives three potions
        Game.actorsById[4].setFlag(4, true);
        hero.posX = 40;
        Play.frames(2);
        hero.posX = elder.posX;
        Play.frames(2);
        assertTrue(Game.quests[0].finished);
        assertEquals(Window.QUEST, Play.screen.activeWindow().type);
        Play.tap(16);
        assertEquals(Window.NOTICE, Play.screen.activeWindow().type);
        // The three potions are added to the starting 10 in slot 27, giving 13.
        assertEquals(13, Game.inventory[27]);
    }
}
