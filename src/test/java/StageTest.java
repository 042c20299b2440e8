/*
 * Drives whole-game scenarios through the Play helpers. Each test starts with Play.newGame and
 * freezeOthers, feeds command rows to a host actor or taps keys, advances frames, and then checks
 * the static Game and GameScreen state. The tests cover warps between and within maps, the menu
 * save and title continue, screen-state and variable operations, camera and screen effects, and
 * the feature unlock paid through PaymentService. Game state is static, so each test relies on
 * newGame to start over; the save test shows that newGame clears the inventory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageTest {
    /**
     * Delegates to Play.row so each command row can be written as a plain int list; the result is
     * the short[] form that Play.host takes.
     */
    private static short[] row(int... values) {
        return Play.row(values);
    }

    @Test
    public void warpsChangeTheMapOrMoveTheHeroAndKeepItsStats() throws Exception {
        Play.newGame();
        Play.freezeOthers();
        Actor hero = Play.hero();
        hero.level = 3;
        hero.hp = 150;
        hero.energy = 20;
        // the door at the east end of map 0 leads to map 1, warp point 0
        hero.posX = 630;
        // The hero after the warp is a new Actor object, so the old reference is kept to prove
        // that level, hp, energy and maxHp were carried over while the position came from the warp
        // point at x 60.
        Play.frames(3);
        Actor next = Play.hero();
        assertNotSame(hero, next);
        assertEquals(1, Game.currentMapId);
        assertEquals(3, next.level);
        assertEquals(150, next.hp);
        assertEquals(20, next.energy);
        assertEquals(hero.maxHp, next.maxHp);
        assertEquals(60, next.posX);
        // Moving the hero away first makes the same-map warp below visible: it keeps the same
        // Actor object, puts the hero back at x 60 and sets flag 1.
        next.posX = 200;
        Play.host(row(50, 0, 0, -1, 0, -1, -1, 1));
        Play.frames(3);
        assertSame(next, Play.hero());
        assertEquals(60, next.posX);
        assertTrue(next.hasFlag(1));
        // The explicit 150 and 260 in this row replace the warp point, landing the hero at x 150
        // on ground 260.
        Play.host(row(50, 0, 0, 1, 0, 150, 260, 0));
        Play.frames(3);
        assertEquals(150, next.posX);
        assertEquals(260, next.groundY);
        // This row leads to the END screen, and the last assertion shows that reaching it is kept
        // apart from gameOver.
        Play.host(row(50, 0, 0, 6, 0, -1, -1, 0));
        Play.frames(3);
        assertEquals(GameScreen.END, Play.screen.state);
        assertFalse(Game.gameOver);
    }

    @Test
    public void theMenuSavesAndTheTitleContinuesTheSavedGame() throws Exception {
        Play.newGame();
        Play.freezeOthers();
        Actor hero = Play.hero();
        hero.level = 2;
        hero.hp = 123;
        hero.posX = 300;
        hero.groundY = 260;
        hero.posY = 260;
        Game.gold = 55;
        Game.inventory[23] = 4;
        Game.experience = 42;
        Game.acceptQuest(Game.quests[0]);
        // The row and two frames bring up the menu that tap(16) saves from; the message assertion
        // confirms the save.
        Play.host(row(14));
        Play.frames(2);
        Play.tap(16);
        assertEquals("\u5df2\u4fdd\u5b58", Play.screen.message);
        // A new game resets the inventory, so the values read back after continuing can only come
        // from the save.
        Play.newGame();
        assertEquals(0, Game.inventory[23]);
        // Back on the title, tap(8) then tap(16) continue the saved game, and two frames finish
        // the load into PLAY.
        Play.screen.changeState(GameScreen.TITLE, 0, null);
        Play.frames(1);
        Play.tap(8);
        Play.tap(16);
        Play.frames(2);
        hero = Play.hero();
        assertEquals(GameScreen.PLAY, Play.screen.state);
        assertEquals(2, hero.level);
        assertEquals(123, hero.hp);
        assertEquals(300, hero.posX);
        assertEquals(260, hero.groundY);
        assertEquals(55, Game.gold);
        assertEquals(4, Game.inventory[23]);
        assertEquals(42, Game.experience);
        assertTrue(Game.quests[0].accepted);
        assertFalse(Game.loadingSave);
    }

    @Test
    public void stageOpsClearTriggerPostStoreSkipResetAndExit() throws Exception {
        Play.newGame();
        Play.freezeOthers();
        Game.eventData = new int[]{51};
        // Every row but the last runs within these two frames and sets variables 50 to 52. The
        // last row, which writes 9 to variable 53, completes only after a tap given once the
        // screen is no longer busy.
        Play.host(row(21), row(22, 50), row(69, 0), row(61, 0, 0), row(60, 52), row(74), row(51), row(1, 4, 1),
                row(2, 53, 0, 0, 9, 0));
        Play.frames(2);
        assertEquals(GameScreen.CLEAR, Play.screen.state);
        assertTrue(Play.screen.busy);
        assertEquals(1, Game.scriptVars[50]);
        assertEquals(1, Game.scriptVars[51]);
        assertEquals(1, Game.scriptVars[52]);
        assertFalse(Game.skipEnabled);
        // scripts pause while the screen is busy
        Play.tap(16);
        assertEquals(0, Game.scriptVars[53]);
        // Forty-one frames let the CLEAR screen finish and return to PLAY, after which the same
        // tap lets the pending row write 9.
        Play.frames(41);
        assertEquals(GameScreen.PLAY, Play.screen.state);
        Play.tap(16);
        assertEquals(9, Game.scriptVars[53]);
        // Unlike the earlier row(60, 52), this row leaves variable 54 at 0, so the same op does
        // not always set its variable.
        Play.host(row(60, 54));
        Play.frames(1);
        assertEquals(0, Game.scriptVars[54]);
        // The enemy is moved and the hero levelled first, so the row below can be seen rebuilding
        // the enemy at its start x 340 while the hero keeps level 4.
        Actor enemy = Game.actorsById[2];
        enemy.posX = 100;
        Play.hero().level = 4;
        Play.host(row(44));
        Play.frames(3);
        assertNotSame(enemy, Game.actorsById[2]);
        assertEquals(340, Game.actorsById[2].posX);
        assertEquals(4, Play.hero().level);
        Play.host(row(45));
        Play.frames(2);
        assertEquals(GameScreen.TITLE, Play.screen.state);
    }

    @Test
    public void cameraAndScreenOpsFollowHideLetterboxShakeAndDarken() throws Exception {
        Play.newGame();
        Play.freezeOthers();
        Actor hero = Play.hero();
        // The rows after row(1, 4, 1) take effect only once the tap below is given, which is why
        // all effects can be checked on first and then off.
        Play.host(row(52, 2, 0), row(48), row(55, 1), row(56), row(58, 1, 0), row(43, 0, 1), row(65, 1, 0),
                row(1, 4, 1), row(49), row(57), row(52, 0, 1), row(55, 0), row(58, 0, 0));
        Play.frames(2);
        assertSame(Game.actorsById[2], Game.cameraTarget);
        assertTrue(Game.cameraFollow);
        // Camera x trails its target by 120: actor 2 stands at 340, giving 220.
        assertEquals(340 - 120, Game.cameraX());
        assertTrue(Game.hudHidden && Game.letterbox && Game.shaking && Game.screenDark);
        Play.tap(16);
        // Twenty frames after the tap, the undo rows have run and the shake is over; with the hero
        // as target the camera x is back at 0, and the screen offset is 0 as well.
        Play.frames(20);
        assertSame(hero, Game.cameraTarget);
        assertEquals(0, Game.cameraX());
        assertFalse(Game.hudHidden || Game.letterbox || Game.shaking || Game.screenDark);
        assertEquals(0, Game.screenOffsetX);
    }

    @Test
    public void theUnlockIsPaidOnlyThroughThePaymentService() throws Exception {
        Play.newGame();
        Play.freezeOthers();
        // Play.host returns the actor running the rows. While the purchase is refused, that actor
        // stays in Game.waitingActor and its second row never writes variable 60.
        Actor waiting = Play.host(row(73), row(2, 60, 0, 0, 1, 0));
        Play.frames(3);
        assertEquals(0, Game.scriptVars[60]);
        assertFalse(Play.screen.isUnlocked(1));
        assertSame(waiting, Game.waitingActor);
        assertEquals("\u529f\u80fd\u672a\u89e3\u9501", Play.screen.message);
        // From here PaymentService answers every purchase as paid, so the next host's row(73)
        // unlocks feature 1.
        PaymentService.answerPaid(true);
        Play.host(row(73), row(2, 61, 0, 0, 1, 0));
        Play.frames(3);
        assertEquals(1, Game.scriptVars[61]);
        assertTrue(Play.screen.isUnlocked(1));
        // Variable 60 stays 0: the actor left waiting by the refused purchase does not resume when
        // a later purchase succeeds.
        assertEquals(0, Game.scriptVars[60]);
        // feature 4 multiplies the experience reward by 4
        Play.screen.unlock(4);
        Play.frames(1);
        Play.rig(100);
        CombatTest.kill(Game.actorsById[2]);
        assertEquals(60, Game.experience);
    }
}
