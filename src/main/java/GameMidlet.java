/*
 * Creates the single game screen on the first start and runs its frame loop on a thread of its
 * own. Every start or resume makes it the current display, and destroying the MIDlet ends the
 * loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the phone calls this MIDlet, which shows the game screen and runs its frame loop.
 */
public final class GameMidlet extends MIDlet {
    protected void startApp() {
        // The null check keeps a resume from starting a second frame loop over the same screen.
        if (Game.screen == null) {
            Game.screen = new GameScreen();
            new Thread(Game.screen).start();
        }
        Display.getDisplay(this).setCurrent(Game.screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Game.screen.running = false;
    }
}
