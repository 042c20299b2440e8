/*
 * A background thread drives the game frame by frame. Each frame applies any state change asked
 * for during the last frame, answers a pending unlock request and runs the current state, then
 * repaints and sleeps to keep about 50 ms per frame. Title, hero choice and the end screen read
 * keys themselves. Loading enters the map, and play and the stage-clear banner step the world.
 * Windows, messages and unlock requests are handed in by scripts and other classes and acted on at
 * the next frame or paint. Key events become bit masks through keyBits and go to Game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game screen the phone shows (240 x 320, full screen) and its frame loop. States: TITLE
 * (new game or continue), HERO (choose the hero), LOAD (load the next map or warp in this one),
 * PLAY, CLEAR (the stage-clear banner) and END (game over, or the end of the chapter for map ids
 * 6 and up), which goes back to the title.
 */
public final class GameScreen extends Canvas implements Runnable {
    static final int TITLE = 1;
    static final int PLAY = 2;
    static final int HERO = 3;
    static final int END = 4;
    static final int LOAD = 10;
    static final int CLEAR = 21;

    /**
     * Set while the screen loads or shows a banner: scripts pause.
     */
    public boolean busy;
    public Menu menu = new Menu();
    /**
     * Written by destroyApp on the platform's thread and read by the frame thread, hence volatile.
     */
    volatile boolean running = true;
    int state = TITLE;
    /**
     * -1 means no change is pending.
     */
    private int pendingState = -1;
    private int stateTimer;
    private int selection;
    private Window window;
    String message;
    private int messageTimer;
    /**
     * -1 means the record store has not been read yet.
     */
    int unlocked = -1;
    /**
     * -1 means no unlock is waiting for an answer.
     */
    private int askedUnlock = -1;
    private Actor[] heroes;

    public GameScreen() {
        setFullScreenMode(true);
        try {
            // A failed data load turns into an unchecked exception, so the screen is never built
            // half-loaded.
            Game.loadData();
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public Window activeWindow() {
        return window;
    }

    /**
     * Opens a window over the map. Held keys count as released, so the hero stops.
     */
    void open(Window next) {
        window = next;
        Game.keyEvent(-1, false);
    }

    void closeWindow(Window closing) {
        if (window == closing) {
            window = null;
        }
    }

    /**
     * Switches to the state at the start of the next frame.
     */
    public void changeState(int next, int mode, Object unused) {
        // Only the last call in a frame takes effect. mode and the third argument are ignored.
        pendingState = next;
    }

    /**
     * Unlocked features are kept in the record store "unlock", as bits 1 << feature.
     */
    public boolean isUnlocked(int feature) {
        if (unlocked == -1) {
            unlocked = 0;
            try {
                RecordStore store = RecordStore.openRecordStore("unlock", true);
                if (store.getNumRecords() > 0) {
                    // Only the first byte of record 1 is read, so only features 0 to 7 are kept.
                    unlocked = store.getRecord(1)[0];
                }
                store.closeRecordStore();
            } catch (Exception e) {
                // On any failure nothing counts as unlocked, and the store is not read again
                // because unlocked is no longer -1.
                unlocked = 0;
            }
        }
        // For example, feature 2 tests the mask 4.
        return (unlocked & 1 << feature) != 0;
    }

    /**
     * Asks to unlock the feature. The payment service answers at the start of the next frame,
     * once the asking script has started to wait.
     */
    public void unlock(int feature) {
        askedUnlock = feature;
    }

    /**
     * Paid, the unlock is stored and the waiting script goes on; unpaid, the player is told and
     * the script keeps waiting.
     */
    private void answerUnlock(int feature) {
        // askedUnlock was cleared before this call, so a refused purchase is not asked again until
        // unlock is called again.
        if (!PaymentService.purchase(feature)) {
            showMessage("\u529f\u80fd\u672a\u89e3\u9501", false, true);
            return;
        }
        // Loads the stored bits first, so the OR below adds to them instead of to the -1 marker.
        isUnlocked(feature);
        unlocked |= 1 << feature;
        try {
            RecordStore store = RecordStore.openRecordStore("unlock", true);
            byte[] data = {(byte) unlocked};
            // RMS gives the first record of a store the id 1, which is the record the other
            // accesses use.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, 1);
            } else {
                store.setRecord(1, data, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            showMessage(e.toString(), false, true);
        }
        // The field is cleared before resuming, so a script that starts a new wait while resuming
        // keeps its new waitingActor.
        if (Game.waitingActor != null) {
            Actor waiting = Game.waitingActor;
            Game.waitingActor = null;
            waiting.continueScript();
        }
    }

    /**
     * Rebuilds the live actor list and, with camera, puts the camera on its target now.
     */
    public void refresh(boolean actorList, boolean camera) {
        if (actorList) {
            Game.refreshActorList();
        }
        if (camera && Game.cameraTarget != null) {
            Game.scrollCameraX(Game.cameraTarget.posX, 0, 0, true);
        }
    }

    /**
     * A line shown over the map for two seconds.
     */
    public void showMessage(String text, boolean unused, boolean unusedToo) {
        message = text;
        // 40 frames at the loop's 50 ms pace give the two seconds.
        messageTimer = 40;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            frame();
            repaint();
            serviceRepaints();
            try {
                // Sleeps for the rest of 50 ms, but at least 10 ms. A 35 ms frame sleeps 15 ms,
                // and a 60 ms frame sleeps 10 ms.
                Thread.sleep(Math.max(10, 50 - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
                // An interrupt ends the loop for good.
                return;
            }
        }
    }

    /**
     * One frame: enters a pending state, then runs the current one.
     */
    public void frame() {
        // Changes take effect here, between frames, so a change asked for in the middle of a step
        // never cuts that step short.
        if (pendingState >= 0) {
            state = pendingState;
            pendingState = -1;
            stateTimer = 0;
            selection = 0;
            if (state == CLEAR) {
                // Counted once, on entering CLEAR. The later switch to PLAY does not go through
                // here.
                Game.currentStage++;
            }
            if (state == LOAD) {
                // Makes paint show the loading text until enterMap returns.
                Game.setLoading(true);
            }
            if (state != PLAY && state != CLEAR) {
                // An open window survives only into PLAY and CLEAR.
                window = null;
            }
        }
        if (askedUnlock >= 0) {
            int feature = askedUnlock;
            askedUnlock = -1;
            answerUnlock(feature);
        }
        stateTimer++;
        if (messageTimer > 0) {
            messageTimer--;
        }
        // Scripts pause in every state but PLAY, including under the CLEAR banner.
        busy = state != PLAY;
        switch (state) {
            case TITLE:
                Game.readKeys();
                // Up or down toggles between the two title choices.
                if (Game.isKeyPressed(4 | 8)) {
                    selection ^= 1;
                } else if (Game.isKeyPressed(16)) {
                    startGame();
                }
                break;
            case HERO:
                Game.readKeys();
                if (Game.isKeyPressed(1)) {
                    // Adding 2 mod 3 steps left with wrap: 0 becomes 2.
                    selection = (selection + 2) % 3;
                } else if (Game.isKeyPressed(2)) {
                    selection = (selection + 1) % 3;
                } else if (Game.isKeyPressed(16)) {
                    // The three choices give hero kinds 26, 27 and 28, the same kinds the HERO
                    // screen previews.
                    Game.heroKind = 26 + selection;
                    Game.newHeroStats();
                    Game.nextMapId = 0;
                    changeState(LOAD, 0, null);
                }
                break;
            case LOAD:
                try {
                    Game.enterMap();
                } catch (Exception e) {
                    // run does not catch this, so a map that fails to load ends the frame loop.
                    throw new IllegalStateException(Game.text("map ", Game.nextMapId, e.toString()));
                }
                Game.setLoading(false);
                // Set directly, not through changeState, so the stage counter and timers are left
                // as they are.
                state = PLAY;
                break;
            case END:
                Game.readKeys();
                // For the first 20 frames (one second) fire is ignored.
                if (stateTimer > 20 && Game.isKeyPressed(16)) {
                    changeState(TITLE, 0, null);
                }
                break;
            // PLAY and CLEAR both land here, so the world keeps stepping under the banner.
            default:
                if (state == CLEAR && stateTimer > 40) {
                    state = PLAY;
                }
                Game.step();
                // Checked after every step. The END screen then picks the game-over banner.
                if (Game.gameOver) {
                    changeState(END, 0, null);
                }
                break;
        }
    }

    /**
     * Title choice 0 starts a new game with the hero choice; 1 continues the saved game.
     */
    private void startGame() {
        if (selection == 0) {
            changeState(HERO, 0, null);
            return;
        }
        try {
            // A false result and an exception both lead to the no-save message below.
            if (Game.loadSave()) {
                changeState(LOAD, 0, null);
                return;
            }
        } catch (Exception e) {
            // an unreadable save counts as none
        }
        showMessage("\u6ca1\u6709\u5b58\u6863", false, true);
    }

    protected void paint(Graphics g) {
        // The whole canvas is cleared to black before each state draws.
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        int middle = Game.VIEW_WIDTH / 2;
        if (state == TITLE) {
            String[] choices = {"\u65b0\u6e38\u620f", "\u7ee7\u7eed"};
            for (int i = 0; i < 2; i++) {
                g.setColor(i == selection ? 0xffe060 : 0x808080);
                g.drawString(choices[i], middle, 150 + i * 24, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (state == HERO) {
            // The hero previews are built on the first paint of the HERO screen and reused
            // afterwards.
            if (heroes == null) {
                heroes = new Actor[3];
                for (int i = 0; i < 3; i++) {
                    heroes[i] = new Actor().spawn(-1, 26 + i, 0);
                }
            }
            g.setColor(0xffffff);
            g.drawString("\u9009\u62e9\u82f1\u96c4", middle, 100, Graphics.TOP | Graphics.HCENTER);
            for (int i = 0; i < 3; i++) {
                heroes[i].drawAt(g, 50 + i * 70, 200, false, false);
                if (i == selection) {
                    g.setColor(0xffe060);
                    // Each box starts 30 px left of its hero's x (50, 120, 190).
                    g.drawRect(20 + i * 70, 130, 60, 80);
                }
            }
        } else if (Game.loading) {
            g.setColor(0xffffff);
            g.drawString("\u8f7d\u5165\u4e2d", middle, 150, Graphics.TOP | Graphics.HCENTER);
        } else {
            Game.draw(g);
            String banner = state == CLEAR ? "\u8fc7\u5173" : state == END ? Game.gameOver ? "\u6e38\u620f\u7ed3\u675f"
                    : "\u672a\u5b8c\u5f85\u7eed" : null;
            if (banner != null) {
                g.setColor(0xffe060);
                g.drawString(banner, middle, 140, Graphics.TOP | Graphics.HCENTER);
            }
            if (window != null) {
                window.draw(g);
            }
        }
        // The message line is drawn over every state, title included.
        if (messageTimer > 0) {
            g.setColor(0xffffff);
            g.drawString(message, middle, 60, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Phone keys to key bits: the direction keys or 4, 6, 2, 8 walk, fire or 5 attacks, 1, 3, 7,
     * 9 and 0 are the skill keys, * the potion, # the quick slot, the soft keys 32 and 64.
     */
    static int keyBits(int keyCode, Canvas canvas) {
        // Exact codes are matched first, so the number keys work whatever getGameAction maps them
        // to. -6 and -7 are read as the soft keys.
        int[] codes = {KEY_NUM4, KEY_NUM6, KEY_NUM2, KEY_NUM8, KEY_NUM5, -6, -7, KEY_NUM1, KEY_NUM3, KEY_NUM7,
                KEY_NUM9, KEY_NUM0, KEY_STAR, KEY_POUND};
        int[] bits = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192};
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == keyCode) {
                return bits[i];
            }
        }
        try {
            // MIDP's getGameAction throws IllegalArgumentException for a key code that is not
            // valid, which counts as no key here.
            switch (canvas.getGameAction(keyCode)) {
                case LEFT:
                    return 1;
                case RIGHT:
                    return 2;
                case UP:
                    return 4;
                case DOWN:
                    return 8;
                case FIRE:
                    return 16;
                default:
                    return 0;
            }
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        Game.keyEvent(keyBits(keyCode, this), true);
    }

    protected void keyReleased(int keyCode) {
        // A release sends the same bit as the press, so Game can clear exactly that key.
        Game.keyEvent(keyBits(keyCode, this), false);
    }
}
