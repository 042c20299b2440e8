/*
 * Drives the game through its own frame step to check combat: the attack combo, skills and energy,
 * potions and quick slots, enemy AI, damage numbers and their rules, drops, levelling, death and
 * derived stats. Each test starts from Play.newGame with the other actors frozen, then unfreezes
 * or holds single actors from Game.actorsById and places them by hand. find, strike, kill and
 * heldEnemy are shared with ScriptTest. They rely on a new actor's id being at least the
 * Game.actorSlotCount read just before it spawns, so a mark taken before an action picks out only
 * what that action spawned.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CombatTest {
    /**
     * The newest live actor of the kind with an id from the given one up, or null.
     */
    static Actor find(int kind, int fromId) {
        // Scans from the last slot down, so the most recently spawned match wins; with fromId set
        // to a mark, older actors of the same kind are skipped even while still alive.
        for (int i = Game.actorCount - 1; i >= 0; i--) {
            if (Game.actors[i].kind == kind && Game.actors[i].actorId >= fromId) {
                return Game.actors[i];
            }
        }
        // Null is an ordinary answer; callers assert on it or keep polling.
        return null;
    }

    /**
     * Puts the attacker 25 px left of the victim, facing it, starts its first attack and runs
     * frames until the damage number shows. Returns the number.
     */
    static Actor strike(Actor attacker, Actor victim) {
        // Read before the attack starts, so find reports only a number spawned by this strike.
        int mark = Game.actorSlotCount;
        attacker.posX = victim.posX - 25;
        attacker.groundY = victim.groundY;
        attacker.posY = victim.groundY;
        attacker.setFlag(1, false);
        attacker.setState((byte) 9);
        // Polls up to 20 frames and returns on the first frame a number exists. A missed swing
        // still yields a number with hp 0 (see the rig(0) case below), so a failure here means the
        // swing never reached the victim.
        for (int i = 0; i < 20; i++) {
            Play.frames(1);
            Actor number = find(2, mark);
            if (number != null) {
                return number;
            }
        }
        // fail throws AssertionError, so the return below is never reached.
        fail("no hit");
        return null;
    }

    /**
     * The hero beats the enemy with one hit and frames run until the enemy is gone.
     */
    static void kill(Actor enemy) {
        // Undoes freezeOthers for this enemy. With hp 1 any landing hit beats it, so callers first
        // rig the rolls away from a miss, with rig(100) or rig(2).
        enemy.setFlag(8, false);
        enemy.hp = 1;
        strike(Play.hero(), enemy);
        // Flag 64 marks the actor as gone. The loop stops when it is set or after 100 frames, and
        // the assert catches the second case.
        for (int i = 0; i < 100 && !enemy.hasFlag(64); i++) {
            Play.frames(1);
        }
        assertTrue(enemy.hasFlag(64));
    }

    /**
     * The map's actor with the id, running but held by a script: no AI, no health lost.
     */
    static Actor heldEnemy(int id) {
        // Unfrozen so it keeps updating, but held so the AI stays off; hits on it still show
        // numbers and reactions.
        Actor enemy = Game.actorsById[id];
        enemy.setFlag(8, false);
        enemy.held = true;
        return enemy;
    }

    /**
     * Lets the pickup land and puts the hero on it.
     */
    static void walkOnto(Actor pickup) {
        // The 15 frames let the dropped pickup settle before the hero is moved onto it; the 2
        // frames after give the pickup check time to run.
        Play.frames(15);
        Actor hero = Play.hero();
        hero.posX = pickup.posX;
        hero.groundY = pickup.groundY;
        hero.posY = pickup.groundY;
        Play.frames(2);
    }

    @Test
    public void attackKeyChainsTheComboWhileHitsLand() throws Exception {
        Play.newGame();
        Play.freezeOthers();
        Actor hero = Play.hero();
        // Held 30 px away, so every swing connects without the enemy fighting back or losing
        // health.
        Actor enemy = heldEnemy(2);
        enemy.posX = hero.posX + 30;
        enemy.groundY = hero.groundY;
        // The key stays down for all 60 frames. Each new state of 9 or more is appended once, so a
        // four-step chain reads ",9,10,11,12".
        Game.keyEvent(16, true);
        String states = "";
        for (int i = 0; i < 60; i++) {
            Play.frames(1);
            if (hero.state >= 9 && !states.endsWith("," + hero.state)) {
                states += "," + hero.state;
            }
        }
        Play.release(16);
        assertTrue(states, states.startsWith(",9,10,11,12"));
        // comboCount counts the hits landed in the chain, and maxCombo must keep at least the
        // current count.
        assertTrue(Game.comboCount >= 4);
        assertTrue(Game.maxCombo >= Game.comboCount);
        // without hits the window closes and the chain starts again at 9
        Play.frames(45);
        assertEquals(0, Game.comboCount);
        assertEquals(9, hero.comboStep);
    }

    @Test
    public void skillKeysStartKnownSkillsAndPayEnergy() throws Exception {
        Play.newGame();
        Play.freezeOthers();
        Actor hero = Play.hero();
        // Mark taken before the skill, so find(69) sees only the effect that this skill spawned.
        int mark = Game.actorSlotCount;
        Play.tap(128);
        Play.frames(5);
        assertEquals(17, hero.state);
        // The first skill costs 20 energy, paid when it starts.
        assertEquals(hero.maxEnergy - 20, hero.energy);
        assertNotNull(find(69, mark));
        // Lets the first skill run out. With energy at 10, the skill on bit 256 then neither
        // starts nor charges anything.
        Play.frames(12);
        hero.energy = 10;
        Play.tap(256);
        Play.frames(2);
        assertEquals(0, hero.state);
        assertEquals(10, hero.energy);
        // not known before the book
        hero.energy = hero.maxEnergy;
        Play.tap(512);
        Play.frames(2);
        assertEquals(0, hero.state);
        // Learning item 3 adds the skill on bit 512; after that the same tap enters state 19.
        Game.learnItem(Game.itemDefs[3]);
        Play.tap(512);
        Play.frames(2);
        assertEquals(19, hero.state);
        // a tenth of the maximum every 101 frames
        Play.frames(20);
        hero.energy = 0;
        // idleTicks is cleared so the 101-frame count starts now; from 0 energy the single refill
        // comes to exactly maxEnergy / 10.
        hero.idleTicks = 0;
        Play.frames(101);
        assertEquals(hero.maxEnergy / 10, hero.energy);
    }

    @Test
    public void potionAndQuickSlotKeysUseItemsAndLowHealthUsesThePotion() throws Exception {
        Play.newGame();
        Play.freezeOthers();
        Actor hero = Play.hero();
        // 150 below max: the potion on bit 4096 fills hp back to max and slot 27 drops from its
        // starting 10 to 9.
        hero.hp = hero.maxHp - 150;
        Play.tap(4096);
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(9, Game.inventory[27]);
        // With slot 26 empty the quick slot on bit 8192 does nothing. Once one is given, it
        // restores 150 energy (capped at maxEnergy) and is used up.
        hero.energy = 0;
        Play.tap(8192);
        assertEquals(0, hero.energy);
        Game.inventory[26] = 1;
        Play.tap(8192);
        assertEquals(Math.min(150, hero.maxEnergy), hero.energy);
        assertEquals(0, Game.inventory[26]);
        // At a quarter of max hp one frame is enough for a potion to be used on its own, adding
        // 200; with slot 27 emptied, hp 10 stays 10.
        hero.hp = hero.maxHp / 4;
        Play.frames(1);
        assertEquals(hero.maxHp / 4 + 200, hero.hp);
        Game.inventory[27] = 0;
        hero.hp = 10;
        Play.frames(2);
        assertEquals(10, hero.hp);
        // Using item 6 starts the buff that activeBuff reports, worth 100 bonus damage.
        Game.inventory[6] = 1;
        Game.useItem(Game.itemDefs[6]);
        assertEquals(100, Game.activeBuff().bonusDamage());
    }

    @Test
    public void enemiesNoticeWalkUpAttackAndGoHome() throws Exception {
        Play.newGame();
        Play.freezeOthers();
        Actor hero = Play.hero();
        Actor enemy = Game.actorsById[2];
        // Only enemy 2 is unfrozen; with the hero far off it stays at its spawn x of 340 for 20
        // frames.
        enemy.setFlag(8, false);
        Play.frames(20);
        assertEquals(340, enemy.posX);
        // At 200 the hero is close enough to be noticed: within 300 frames the enemy walks left
        // below x 300 and enters one of the attack states 9 to 12.
        hero.posX = 200;
        int attacked = 0;
        for (int i = 0; i < 300 && attacked == 0; i++) {
            Play.frames(1);
            attacked = enemy.state >= 9 && enemy.state <= 12 ? 1 : 0;
        }
        assertEquals(1, attacked);
        assertTrue(enemy.posX < 300);
        // out of reach of its spawn point (the door at 630 would change the map)
        hero.posX = 600;
        Play.frames(300);
        assertTrue(Math.abs(enemy.posX - 340) < 16);
        // a boss attacks as soon as it is up, even with the hero far away
        Actor boss = Game.actorsById[4];
        boss.setFlag(8, false);
        hero.posX = 80;
        boss.setState((byte) 6);
        for (int i = 0; i < 20 && boss.aiMode != 2; i++) {
            Play.frames(1);
        }
        assertEquals(2, boss.aiMode);
        // the kind 30 shooter spawns kind 76
        Actor shooter = heldEnemy(3);
        int mark = Game.actorSlotCount;
        shooter.setState((byte) 9);
        Play.frames(8);
        assertNotNull(find(76, mark));
    }

    @Test
    public void hitsLandBothWaysWithNumbersFlashesAndReactions() throws Exception {
        Play.newGame();
        Play.freezeOthers();
        Actor hero = Play.hero();
        Actor enemy = heldEnemy(2);
        // playerDamage 300 with rig(2) makes each roll min + 1. Following the comment below, 300 -
        // 29 = 271, and the crit adds a third (90), giving 361.
        Game.playerDamage = 300;
        int mark = Game.actorSlotCount;
        Play.rig(2);
        Actor number = strike(hero, enemy);
        // spread -29, then a crit adds a third
        assertEquals(361, number.hp);
        // engaged marks a number that comes from a landed hit; find(1, mark) finds the flash that
        // the hit spawned.
        assertTrue(number.engaged);
        assertNotNull(find(1, mark));
        assertEquals(15, enemy.state);
        // stunned victims keep their health
        assertEquals(enemy.maxHp, enemy.hp);
        // 20 frames let both actors leave the hit reaction before the enemy swings back.
        Play.frames(20);
        // A dodgeStat of 0 removes the dodge, so the enemy's hit lands. Its number equals exactly
        // what the hero loses, and the hero enters reaction state 15.
        Game.dodgeStat = 0;
        int hp = hero.hp;
        number = strike(enemy, hero);
        assertEquals(19, number.hp);
        assertEquals(hp - 19, hero.hp);
        assertEquals(15, hero.state);
    }

    @Test
    public void damageRulesMissDoubleBuffAndDodge() throws Exception {
        Play.newGame();
        Play.freezeOthers();
        Actor hero = Play.hero();
        Actor enemy = heldEnemy(2);
        // rig(0) makes every roll its lowest, which here is a miss: the number is 0 and not
        // engaged.
        Play.rig(0);
        Actor number = strike(hero, enemy);
        assertEquals(0, number.hp);
        assertFalse(number.engaged);
        Play.frames(20);
        Play.rig(2);
        // Double damage and the item 6 buff of 100 are applied to playerDamage 300 with the same
        // min + 1 rolls, giving 822.
        Game.playerDamage = 300;
        Game.doubleDamage = true;
        Game.inventory[6] = 1;
        Game.useItem(Game.itemDefs[6]);
        assertEquals(822, strike(hero, enemy).hp);
        Play.frames(20);
        // the player takes half, and a crit rolled before a dodge is cancelled
        Game.dodgeStat = 0;
        assertEquals(9, strike(enemy, hero).hp);
        Play.frames(20);
        Game.doubleDamage = false;
        // doubleDamage is switched off first so it plays no part. With dodgeStat 30 and every roll
        // at its lowest, the dodge succeeds: number 0, not engaged.
        Game.dodgeStat = 30;
        Play.rig(0);
        number = strike(enemy, hero);
        assertEquals(0, number.hp);
        assertFalse(number.engaged);
    }

    @Test
    public void beatenEnemiesDropRewardAndLevelTheHeroAndDeathEndsThePlay() throws Exception {
        Play.newGame();
        Play.freezeOthers();
        Actor hero = Play.hero();
        // rig(100) makes each roll min + 50, which picks the drop entry named below.
        Play.rig(100);
        // From 95 experience this single kill takes the hero to level 2 with 10 left over and one
        // skill point. Starting at half hp, the level-up adds a fifth of maxHp, as the assert
        // below computes.
        Game.experience = 95;
        hero.hp = hero.maxHp / 2;
        int mark = Game.actorSlotCount;
        kill(Game.actorsById[2]);
        assertEquals(1, Game.killCounts[38]);
        assertEquals(2, hero.level);
        assertEquals(10, Game.experience);
        assertEquals(1, Game.skillPoints);
        assertEquals(hero.maxHp * 50 / 100 + hero.maxHp * 20 / 100, hero.hp);
        // The kill spawns a kind 10 actor and a kind 7 drop that carries its item id, 24, in hp.
        assertNotNull(find(10, mark));
        // roll 50 of 0-99 lands on stance entry 2: item 24
        assertEquals(24, find(7, mark).hp);
        // Emptying slot 27 keeps the low-hp potion from saving the hero, so the boss's hit at hp 1
        // is fatal.
        Game.inventory[27] = 0;
        hero.hp = 1;
        strike(heldEnemy(4), hero);
        // Waits up to 80 frames for the screen to switch to END.
        for (int i = 0; i < 80 && Play.screen.state != GameScreen.END; i++) {
            Play.frames(1);
        }
        assertTrue(Game.gameOver);
        assertEquals(GameScreen.END, Play.screen.state);
        // After 21 more frames, a tap of bit 16 leaves END for TITLE.
        Play.frames(21);
        Play.tap(16);
        Play.frames(1);
        assertEquals(GameScreen.TITLE, Play.screen.state);
    }

    @Test
    public void walkingOntoDropsTakesItemsAndGoldUnlessTooMany() throws Exception {
        Play.newGame();
        Play.freezeOthers();
        // rig(100) makes the kill drop item 24, as in the levelling test.
        Play.rig(100);
        int mark = Game.actorSlotCount;
        kill(Game.actorsById[2]);
        Actor pickup = find(7, mark);
        // Walking onto the drop adds one item 24 and sets flag 64 on the pickup.
        walkOnto(pickup);
        assertEquals(1, Game.inventory[24]);
        assertTrue(pickup.hasFlag(64));
        // At 99, the next item 24 is refused: the count stays 99 and the screen message shows the
        // item's name. addItem of 11 of item 27 likewise returns false.
        Game.inventory[24] = 99;
        mark = Game.actorSlotCount;
        kill(Game.actorsById[4]);
        pickup = find(7, mark);
        walkOnto(pickup);
        assertEquals(99, Game.inventory[24]);
        assertEquals(Game.itemDefs[24].name + "\u8fc7\u591a", Play.screen.message);
        assertFalse(Game.addItem(27, 11, false));
        // roll 1 lands on entry 0: gold, 20 + 1
        Play.rig(2);
        mark = Game.actorSlotCount;
        kill(Game.actorsById[3]);
        pickup = find(7, mark);
        // Gold drops use action 9; picking this one up leaves Game.gold at exactly the 21 dropped.
        assertEquals(9, pickup.getAction());
        walkOnto(pickup);
        assertEquals(21, Game.gold);
    }

    @Test
    public void statsComeFromLevelStatsAndEquipment() throws Exception {
        // No freezeOthers here, because only stats are read. At level 1, playerDamage is (20 + 5)
        // * 10 + 20 = 270 and maxHp is 30 * 10 + 5 * 2 = 310.
        Play.newGame();
        Actor hero = Play.hero();
        assertEquals(0, Game.equipment[0]);
        assertEquals((20 + 5) * 10 + 20, Game.playerDamage);
        assertEquals(30 * 10 + 5 * 2, hero.maxHp);
        // After equip(2) and equip(1), bonus[0] of 12 takes the place of the 5 in damage: (20 +
        // 12) * 10 + 20 = 340. maxHp becomes 35 * 10 + 10 * 2 = 370.
        Game.equip(2);
        Game.equip(1);
        int[] bonus = Game.equipmentStats(Game.equipment);
        assertEquals(12, bonus[0]);
        assertEquals(30, bonus[4]);
        assertEquals(20, bonus[5]);
        assertEquals((20 + 12) * 10 + 20, Game.playerDamage);
        assertEquals((30 + 5) * 10 + (5 + 5) * 2, hero.maxHp);
        // Equipping starts no buff.
        assertNull(Game.activeBuff());
    }

    @Test
    public void soundsPlayOrTheGameGoesOnSilent() throws Exception {
        // Plays sound ids 0 to 8 and music 0. The screen is still in PLAY after 5 frames, so sound
        // playback, working or not, does not stop the game.
        Play.newGame();
        for (int id = 0; id < 9; id++) {
            Game.playSound(id, 0);
        }
        Game.playMusic(0, 1);
        Play.frames(5);
        assertEquals(GameScreen.PLAY, Play.screen.state);
    }
}
