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
    static GameScreen screen;

    /**
     * A new game with the first hero on map 0, after the title and the hero choice.
     */
    static void newGame() throws Exception {
        if (screen == null) {
            Headless headless = new Headless();
            java.lang.reflect.Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            List<String> args = new ArrayList<String>();
            args.add("--rms");
            args.add("memory");
            ((Common) field.get(headless)).initParams(args,
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            screen = Game.screen = new GameScreen();
        }
        PaymentService.answerPaid(false);
        screen.changeState(GameScreen.TITLE, 0, null);
        frames(1);
        tap(16);
        tap(16);
        frames(2);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            screen.frame();
        }
    }

    /**
     * Presses and releases the key bits within one frame.
     */
    static void tap(int bits) {
        Game.keyEvent(bits, true);
        Game.keyEvent(bits, false);
        frames(1);
    }

    static void hold(int bits, int count) {
        Game.keyEvent(bits, true);
        frames(count);
    }

    static void release(int bits) {
        Game.keyEvent(bits, false);
        frames(1);
    }

    static Actor hero() {
        return Actor.player;
    }
}
