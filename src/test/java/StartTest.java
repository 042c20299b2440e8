/*
 * Checks the state a new game starts in and how held direction keys move the hero. The first test
 * checks the hero's kind, the six persistent actors that actors and actorsById index alike, the
 * boss list and the starting inventory. The second holds and releases keys through Play and checks
 * movement, facing flag 1, the map bounds and a crate that blocks walking.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void newGameLoadsTheMapThroughActorLoadWithItsActorsLive() throws Exception {
        Play.newGame();
        assertEquals(GameScreen.PLAY, Play.screen.state);
        assertEquals(26, Play.hero().kind);
        assertSame(Play.hero(), Game.actorsById[0]);
        assertEquals(6, Game.persistentActorCount);
        // the chief carries the boss bit and is listed as a boss
        assertSame(Game.actorsById[4], Game.bossActors.get(0));
        assertEquals(2, Game.actorsById[4].level);
        // Ids 0 to 5 are the persistent actors; each must sit at the same index in actors and
        // actorsById, and none may carry flag 64 at the start.
        for (int id = 0; id < 6; id++) {
            assertTrue(Game.actors[id] == Game.actorsById[id]);
            assertFalse(Game.actorsById[id].hasFlag(64));
        }
        assertNotNull(Game.actorsById[2].stateTable);
        // A new game starts with one of item 0, and equipment slot 0 holding 0.
        assertEquals(1, Game.inventory[0]);
        assertEquals(0, Game.equipment[0]);
    }

    @Test
    public void directionKeysWalkAndTurnTheHeroWhileBoundsAndTilesHoldIt() throws Exception {
        Play.newGame();
        Play.freezeOthers();
        Actor hero = Play.hero();
        int start = hero.posX;
        // Key 2 walks right without setting flag 1, while key 1 below walks left and sets it, so
        // flag 1 follows the facing.
        Play.hold(2, 5);
        assertTrue(hero.posX > start);
        assertFalse(hero.hasFlag(1));
        Play.release(2);
        int stopped = hero.posX;
        // X stays unchanged for three frames after the release, so movement stops as soon as the
        // key is let go.
        Play.frames(3);
        assertEquals(stopped, hero.posX);
        Play.hold(1, 40);
        assertTrue(hero.hasFlag(1));
        // held where one more step would pass the bound
        assertTrue(hero.posX >= Game.boundLeft + 10 && hero.posX < Game.boundLeft + 14);
        Play.release(1);
        // Key 4 moves the hero up by lowering groundY until it is within 3 of Game.boundTop.
        Play.hold(4, 30);
        assertTrue(hero.groundY >= Game.boundTop && hero.groundY < Game.boundTop + 3);
        Play.release(4);
        // the crate covers x 112-143 at ground 272-303
        hero.posX = 80;
        hero.groundY = 290;
        hero.posY = 290;
        // Ground 290 lies inside the crate's 272 to 303, so walking right from x 80 stops at 108,
        // 4 short of the crate's left edge at 112.
        Play.hold(2, 30);
        assertEquals(108, hero.posX);
        Play.release(2);
    }
}
