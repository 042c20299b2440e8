/*
 * Starts the headless emulator once and keeps the single GameScreen in a static field shared with
 * Game.screen; newGame then resets the game state for each test. Tests drive everything by sending
 * key bits through Game.keyEvent and running frames through GameScreen.frame, always after
 * newGame. rig replaces Game.rng with fixed answers. addScript and host append to Game's parallel
 * script tables, so a test can run its own op rows.
 */
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: the emulator's headless phone with the game screen on it, and ways to press keys
 * and run frames through the screen's own frame step.
 */
final class Play {
    /**
     * Built on the first newGame call and reused by every later test in the same JVM.
     */
    static GameScreen screen;

    /**
     * A new game with the first hero on map 0, after the title and the hero choice.
     */
    static void newGame() throws Exception {
        // The emulator and screen are set up once; later calls only reset state.
        if (screen == null) {
            Headless headless = new Headless();
            // The emulator object sits in a private field of Headless, so it is read through
            // reflection to call initParams before any screen exists.
            java.lang.reflect.Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            List<String> args = new ArrayList<String>();
            // "--rms memory" keeps record stores in memory, so nothing a test writes outlives the
            // run.
            args.add("--rms");
            args.add("memory");
            ((Common) field.get(headless)).initParams(args,
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            screen = Game.screen = new GameScreen();
        }
        // Payment answers no and the unlock count is cleared, so each test starts locked.
        PaymentService.answerPaid(false);
        screen.unlocked = 0;
        // Opening with create set to true makes sure the store exists, so deleteRecordStore cannot
        // throw RecordStoreNotFoundException.
        javax.microedition.rms.RecordStore.openRecordStore("unlock", true).closeRecordStore();
        javax.microedition.rms.RecordStore.deleteRecordStore("unlock");
        // A fixed seed makes every roll repeat from run to run, so the numbers the tests assert on
        // stay the same.
        Game.rng = new java.util.Random(1);
        screen.changeState(GameScreen.TITLE, 0, null);
        frames(1);
        // The two taps of bit 16 pass the title and the hero choice; two more frames settle the
        // play screen.
        tap(16);
        tap(16);
        frames(2);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Each call runs one full game step, the same one the running game uses.
            screen.frame();
        }
    }

    /**
     * Presses and releases the key bits within one frame.
     */
    static void tap(int bits) {
        // Both events are sent before the frame runs, so the key is not down afterwards.
        Game.keyEvent(bits, true);
        Game.keyEvent(bits, false);
        frames(1);
    }

    static void hold(int bits, int count) {
        // The key stays down after this returns; release sends the matching up event and runs one
        // more frame.
        Game.keyEvent(bits, true);
        frames(count);
    }

    static void release(int bits) {
        Game.keyEvent(bits, false);
        frames(1);
    }

    /**
     * Makes every Game.random call answer its lowest value (and a tie-free high one with
     * high set): min + (value >>> 1) % range.
     */
    static void rig(final int value) {
        // Only nextInt() is overridden; other Random methods still draw from an unseeded
        // generator. With value 2, value >>> 1 is 1, so a roll over 0-99 gives 1; with 100 it
        // gives 50.
        Game.rng = new java.util.Random() {
            public int nextInt() {
                return value;
            }
        };
    }

    /**
     * Freezes the map's enemies and the NPC (ids 1-4), as script op 32 does.
     */
    static void freezeOthers() {
        // Setting flag 8 keeps all four still until a test clears it for the one it needs.
        for (int id = 1; id <= 4; id++) {
            Game.actorsById[id].setFlag(8, true);
        }
    }

    /**
     * Adds a script with the given id; the last row is never run.
     */
    static void addScript(int id, short[]... rows) {
        // Both tables grow by one, and the old entries are copied, so the new script and its id
        // share the new last index and existing scripts keep their positions.
        short[][][] scripts = new short[Game.scripts.length + 1][][];
        short[] ids = new short[scripts.length];
        System.arraycopy(Game.scripts, 0, scripts, 0, Game.scripts.length);
        System.arraycopy(Game.scriptIds, 0, ids, 0, Game.scriptIds.length);
        scripts[Game.scripts.length] = rows;
        ids[Game.scripts.length] = (short) id;
        Game.scripts = scripts;
        Game.scriptIds = ids;
    }

    /**
     * A kind 0 host that runs the rows as its script from the next frame, with its own id as
     * script id. A last row that freezes the host keeps it from starting again.
     */
    static Actor host(short[]... rows) {
        // The current slot count is also the id the spawned host receives, so the script is
        // registered under the host's own id before the spawn.
        int id = Game.actorSlotCount;
        short[][] script = new short[rows.length + 2][];
        System.arraycopy(rows, 0, script, 0, rows.length);
        // Appended after the caller's rows: op 32 with the host's id freezes the host so it never
        // restarts, and the row(9) after it is the last row, which never runs.
        script[rows.length] = row(32, id, 0);
        script[rows.length + 1] = row(9);
        addScript(id, script);
        // Spawns a kind 0 actor, whose script starts on the next frame.
        return Game.spawnActor(0, 0, true, null);
    }

    static short[] row(int... values) {
        short[] row = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each value is narrowed to short, so numbers outside -32768 to 32767 wrap; -1 stays
            // -1.
            row[i] = (short) values[i];
        }
        return row;
    }

    static Actor hero() {
        // Actor.player is read fresh on each call, so it is the hero of the latest newGame.
        return Actor.player;
    }
}
