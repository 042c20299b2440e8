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
        for (int id = 0; id < 6; id++) {
            assertTrue(Game.actors[id] == Game.actorsById[id]);
            assertFalse(Game.actorsById[id].hasFlag(64));
        }
        assertNotNull(Game.actorsById[2].stateTable);
        assertEquals(1, Game.inventory[0]);
        assertEquals(0, Game.equipment[0]);
    }
}
