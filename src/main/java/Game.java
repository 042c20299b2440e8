/*
 * Holds the whole game in static fields and runs it. loadData reads items, quests and strings
 * once, getTemplate loads animations and their images on demand, and loadMap builds a map's tiles,
 * scripts and actors from one resource stream. Each frame step latches keys, feeds an open window,
 * drains posted events, updates every live actor and moves the camera; draw then paints tiles,
 * depth-sorted actors and the HUD. Actors live by id in actorsById, and refreshActorList rebuilds
 * the dense actors array from it. save and loadSave move stats, inventory, quests and script
 * variables through a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game's shared state: data, the actor lists, input, camera, HUD, player stats, inventory,
 * quests and the windows that scripts open. Everything is static, one game per phone.
 */
public final class Game {
    /**
     * Bounds actors, actorsById (one slot more) and actorRects at four shorts per actor.
     */
    public static final int MAX_ACTORS = 128;
    public static final int VIEW_WIDTH = 240;
    public static final int VIEW_HEIGHT = 320;

    /**
     * step, resetStage, exitStage and the shop calls use this without a null check, so it must be
     * set before play starts.
     */
    static GameScreen screen;
    static Random rng = new Random();

    // data
    public static AnimTemplate[] templates = new AnimTemplate[80];
    /**
     * Indexed by image id; getTemplate fills an entry the first time any template names it, and
     * later templates share it.
     */
    public static Image[] images = new Image[256];
    public static int[] imageUseCounts = new int[256];
    public static ItemDef[] itemDefs;
    public static Quest[] quests;
    public static String[] strings;
    public static short[][][] scripts;
    public static short[] scriptIds;
    /**
     * Written by triggerEvent and by windows through their resultVar, and saved and restored in
     * full by save and loadSave.
     */
    public static short[] scriptVars = new short[64];
    public static int[] eventData;

    // map
    public static int mapWidth;
    /**
     * The camera in this class does not use these; it clamps to mapWidth and the tile layers'
     * height instead.
     */
    public static int boundLeft;
    public static int boundRight;
    public static int boundTop;
    public static int boundBottom;
    public static boolean tileMode;
    /**
     * [0] is the look layer and [1] the collision layer, each tileColumns * rows bytes, row after
     * row.
     */
    private static byte[][] tileLayers;
    private static int tileColumns;
    /**
     * Pairs of x, y; warp point n is at 2n and 2n + 1.
     */
    private static short[] warpPoints;

    // actors
    public static Actor[] actors = new Actor[MAX_ACTORS];
    /**
     * Count of valid entries at the front of actors.
     */
    public static int actorCount;
    /**
     * Slot per actor id. Entries stay after an actor is freed, and spawnActor reuses their Actor
     * objects.
     */
    public static Actor[] actorsById = new Actor[MAX_ACTORS + 1];
    /**
     * One past the highest id in use; refreshActorList and spawnActor work below it.
     */
    public static int actorSlotCount;
    /**
     * The map's own actors hold ids below this; refreshActorList never trims below it and
     * spawnActor never picks an id under it.
     */
    public static int persistentActorCount;
    public static short[] actorRects = new short[4 * MAX_ACTORS];
    public static ObjectList bossActors = new ObjectList();
    /**
     * Saved first by save and restored by loadSave.
     */
    public static int heroKind = 26;
    public static Actor comboIndicator;
    public static Actor portrait;
    public static Actor cameraTarget;
    /**
     * While set, updateCamera re-aims at cameraTarget every frame.
     */
    public static boolean cameraFollow;
    public static Actor waitingActor;

    // input: key bits held now, gone down and gone up since the last frame
    private static int keysHeld;
    /**
     * keyEvent ORs bits in here and readKeys takes and clears them; both are synchronized so bits
     * set between frames are not lost during the handover.
     */
    private static int pendingPressed;
    private static int pendingReleased;
    /**
     * Held keys plus this frame's presses, so a key pressed and released between two frames still
     * reads as down for one frame.
     */
    private static int keyState;
    private static int keyPressed;
    private static int keyReleased;

    // camera and screen
    private static int cameraPosX;
    private static int cameraPosY;
    private static int cameraGoalX;
    private static int cameraGoalY;
    /**
     * One speed for both axes, set only by scrollCameraX; 0 means gliding a quarter of the gap.
     */
    private static int cameraSpeed;
    /**
     * Jitter from step while shaking, added to tile positions in draw.
     */
    public static int screenOffsetX;
    public static int screenOffsetY;
    public static boolean shaking;
    public static boolean letterbox;
    public static boolean screenDark;
    /**
     * draw clears this after painting once.
     */
    public static boolean screenFlash;
    public static boolean hudHidden;
    public static boolean loading;

    // player stats and combat
    public static int experience;
    public static int nextLevelExperience;
    public static int attackStat;
    public static int defenseStat;
    public static int healthStat;
    public static int energyStat;
    public static int critStat;
    public static int dodgeStat;
    public static int speedStat;
    public static int skillPoints;
    public static int bonusCrit;
    public static int bonusDodge;
    /**
     * Set by updatePlayerStats from attack, equipment and level.
     */
    public static int playerDamage;
    public static boolean doubleDamage;
    /**
     * Item id per equipment slot, -1 for empty; an item goes to the index its definition's slot
     * names.
     */
    public static int[] equipment = {-1, -1, -1, -1};
    /**
     * Only one at a time; useItem replaces it and step drops it when its frames run out.
     */
    private static Buff buff;
    public static boolean attackLocked;
    /**
     * The player state each skill key starts (keys 128, 256, 512, 1024, 2048), 0 for none.
     */
    public static int[] skills = new int[5];
    /**
     * Energy each skill state costs, indexed by state - 17.
     */
    private static final int[] SKILL_COSTS = {20, 30, 40, 60, 50, 50};
    public static int comboCount;
    public static int comboTimer;
    public static boolean comboActive;
    /**
     * Counted up once per updateHud call; past 40 it clears comboCount.
     */
    public static int comboIdleTime;
    public static int maxCombo;
    public static int attackCount;
    /**
     * Summed by showSummary; newHeroStats replaces it with zeros.
     */
    public static int[] killCounts = new int[80];
    public static boolean gameOver;
    public static int soundMode = 2;
    public static int altSoundMode = 0;
    public static boolean soundOn = true;
    /**
     * One player per sound id, created on first use and kept for replays.
     */
    private static Player[] sounds = new Player[16];
    /**
     * At most one track; playMusic closes it before starting another.
     */
    private static Player music;

    // inventory
    public static int[] inventory;
    public static int[] quickSlots = {27, 26};
    public static int gold;

    // maps and stages
    public static boolean mapChanged;
    /**
     * Decides in enterMap between a warp inside this map and a full map load.
     */
    public static boolean warpInMap;
    /**
     * Set by loadSave and cleared at the end of loadMap.
     */
    public static boolean loadingSave;
    /**
     * -1 leaves the position open; resolveWarp fills warpX and warpY from a warp point only while
     * warpX is -1, so a position set beforehand wins.
     */
    public static int warpX = -1;
    public static int warpY = -1;
    public static boolean warpFacingLeft;
    /**
     * enterMap uses warpPointId for a warp inside this map, and loadMap uses nextWarpPoint.
     */
    public static int warpPointId = -1;
    public static int nextWarpPoint = -1;
    public static int nextMapId;
    public static int currentMapId;
    /**
     * Only loadSave fills the saved values; nothing in this class reads them back.
     */
    public static int savedLevel;
    public static int savedHp;
    public static int savedEnergy;
    public static int savedMaxHp;
    public static int savedMaxEnergy;
    public static int storedArea = -1;
    public static int storedStage = -1;
    public static int currentArea;
    public static int currentStage;
    public static boolean skipEnabled = true;
    /**
     * First in, first out queue of {type, data} pairs, drained at the start of each step.
     */
    private static Vector postedEvents = new Vector();

    public static GameScreen screen() {
        return screen;
    }

    // ---------------------------------------------------------------- data

    /**
     * before, the number and after joined, with StringBuffer as CLDC has it.
     */
    static String text(String before, int number, String after) {
        return new StringBuffer(before).append(number).append(after).toString();
    }

    /**
     * A missing resource fails here with its name, not later as a null stream.
     */
    static DataInputStream open(String name) {
        InputStream in = Game.class.getResourceAsStream(name);
        if (in == null) {
            throw new IllegalStateException(name);
        }
        return new DataInputStream(in);
    }

    /**
     * Reads items, quests and strings. Templates and maps are read when first needed.
     */
    public static void loadData() throws Exception {
        DataInputStream in = open("/items.bin");
        // The header gives the size of the id range, not the number of entries that follow.
        itemDefs = new ItemDef[in.readShort()];
        // Entries name their id; ids without one stay null. Id -1 ends the list.
        for (int id = in.readShort(); id >= 0; id = in.readShort()) {
            // The chained assignment stores the definition and keeps it for filling.
            ItemDef def = itemDefs[id] = new ItemDef();
            def.id = id;
            def.name = in.readUTF();
            def.spriteKind = in.readByte();
            def.type = in.readByte();
            def.slot = in.readByte();
            def.skill = in.readByte();
            // Stats in the order that equipmentStats sums them: attack, defense, health, energy,
            // crit, dodge.
            for (int k = 0; k < 6; k++) {
                def.stats[k] = in.readShort();
            }
            def.price = in.readShort();
            def.maxCount = in.readShort();
        }
        in.close();
        // One count per item id, so the inventory always matches the id range.
        inventory = new int[itemDefs.length];
        in = open("/quests.bin");
        quests = new Quest[in.readShort()];
        for (int i = 0; i < quests.length; i++) {
            Quest quest = quests[i] = new Quest();
            quest.id = in.readShort();
            quest.name = in.readUTF();
            quest.text = in.readUTF();
        }
        in.close();
        in = open("/strings.bin");
        strings = new String[in.readShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = in.readUTF();
        }
        in.close();
        // Both have id -1 and are never put in actorsById, so the frame loop skips them; updateHud
        // and the windows drive them instead.
        comboIndicator = new Actor().spawn(-1, 3, 1);
        portrait = new Actor().spawn(-1, 4, 0);
    }

    /**
     * Loads the kind's template and its images once and returns it.
     */
    public static AnimTemplate getTemplate(int kind) {
        // Reads each kind once; every later call returns the cached template.
        if (templates[kind] == null) {
            try {
                DataInputStream in = open(text("/anim/", kind, ".bin"));
                templates[kind] = new AnimTemplate(in);
                in.close();
                int[] ids = templates[kind].imageIds;
                for (int i = 0; i < ids.length; i++) {
                    // Images shared with other templates are loaded only once.
                    if (images[ids[i]] == null) {
                        images[ids[i]] = Image.createImage(open(text("/img/", ids[i], ".png")));
                    }
                }
            } catch (Exception e) {
                // Any read or image failure becomes an unchecked exception naming the kind and the
                // cause, so callers need no throws clause.
                throw new IllegalStateException(text("template ", kind, e.toString()));
            }
        }
        return templates[kind];
    }

    /**
     * Reads /mapN.bin: the map header, its tile layers, warp points, scripts and event data, then
     * one Actor.load record per actor. Each actor is configured from its kind once all are loaded.
     */
    public static void loadMap(int mapId) throws Exception {
        // The reads must follow the file layout exactly: header, both tile layers, warp points,
        // scripts, event data, then the actor records.
        DataInputStream in = open(text("/map", mapId, ".bin"));
        mapWidth = in.readShort();
        boundLeft = in.readShort();
        boundRight = in.readShort();
        boundTop = in.readShort();
        boundBottom = in.readShort();
        tileMode = in.readBoolean();
        tileColumns = in.readShort();
        int rows = in.readShort();
        tileLayers = new byte[2][tileColumns * rows];
        in.readFully(tileLayers[0]);
        in.readFully(tileLayers[1]);
        // The warp count is one unsigned byte, doubled for the x, y pairs.
        warpPoints = new short[in.readUnsignedByte() * 2];
        for (int i = 0; i < warpPoints.length; i++) {
            warpPoints[i] = in.readShort();
        }
        scripts = new short[in.readShort()][][];
        scriptIds = new short[scripts.length];
        for (int i = 0; i < scripts.length; i++) {
            scriptIds[i] = in.readShort();
            scripts[i] = new short[in.readShort()][];
            for (int step = 0; step < scripts[i].length; step++) {
                // Each script step is a row of shorts whose length is one unsigned byte.
                short[] row = scripts[i][step] = new short[in.readUnsignedByte()];
                for (int k = 0; k < row.length; k++) {
                    row[k] = in.readShort();
                }
            }
        }
        eventData = new int[in.readShort()];
        for (int i = 0; i < eventData.length; i++) {
            eventData[i] = in.readShort();
        }
        // Dropping every slot also forgets the previous map's spawned actors; spawnActor creates
        // new ones as needed.
        for (int i = 0; i < actorsById.length; i++) {
            actorsById[i] = null;
        }
        bossActors.clear();
        // Ids below persistentActorCount are the map's own: reset() only hides them.
        int count = in.readShort();
        // Both counters equal the map's actor count, so spawns take ids right after the map's own
        // actors.
        persistentActorCount = count;
        actorSlotCount = count;
        for (short id = 0; id < count; id++) {
            Actor actor = new Actor();
            actorsById[id] = actor;
            // Each actor reads its own record, so the stream must sit at the next record when it
            // returns.
            actor.load(in, id);
        }
        in.close();
        currentMapId = mapId;
        currentArea = mapId;
        // Runs before any actor is configured, so warpX and warpY are final by then.
        resolveWarp(nextWarpPoint);
        for (int id = 0; id < count; id++) {
            actorsById[id].configureFromKind();
        }
        // The camera calls below read Actor.player without a null check, so the map must contain
        // the hero.
        updatePlayerStats();
        loadingSave = false;
        gameOver = false;
        buff = null;
        // Fills the live list only after every actor is configured.
        refreshActorList();
        cameraTarget = Actor.player;
        cameraFollow = true;
        // Snaps instead of gliding, so the first frame already shows the hero.
        scrollCameraX(Actor.player.posX, 0, 0, true);
        scrollCameraY(Actor.player.groundY, 0, 0, true);
    }

    /**
     * Runs the change that changeMap or the title prepared: a warp inside this map sets the
     * hero up again at the warp, anything else loads map nextMapId.
     */
    static void enterMap() throws Exception {
        // A warp inside the map keeps all actors and only places the hero again, snapping the
        // camera on x.
        if (warpInMap) {
            // Does nothing when warpX was already set, so a position set beforehand wins over the
            // warp point.
            resolveWarp(warpPointId);
            Actor.player.configureFromKind();
            scrollCameraX(Actor.player.posX, 0, 0, true);
            return;
        }
        loadMap(nextMapId);
    }

    /**
     * A warp point fills in the position that the warp left open (-1).
     */
    private static void resolveWarp(int point) {
        // A point of -1 or one past the list leaves the warp as it is; point 2 reads entries 4 and
        // 5.
        if (warpX == -1 && point >= 0 && point * 2 < warpPoints.length) {
            warpX = warpPoints[point * 2];
            warpY = warpPoints[point * 2 + 1];
        }
    }

    /**
     * The tile at a map point in layer 0 (look) or 1 (collision). -1 is a blocking tile; points
     * off the map block too.
     */
    public static int tileAt(int x, int y, int layer, boolean projected, boolean unused) {
        // Tiles are 16 pixels square. x 35, y 20 gives column 2, row 1 and index tileColumns + 2.
        int column = x / 16;
        int row = y / 16;
        // Negative points are tested on the coordinates, not the column, since division rounds
        // toward zero and -5 / 16 is 0. The index test catches rows below the map.
        if (x < 0 || y < 0 || column >= tileColumns || row * tileColumns + column >= tileLayers[layer].length) {
            return -1;
        }
        return tileLayers[layer][row * tileColumns + column];
    }

    // ---------------------------------------------------------------- actors

    /**
     * Rebuilds the live list: every actor in use whose bit 64 is clear.
     */
    public static void refreshActorList() {
        // Trims free ids off the top, never into the map's own actors, so the next spawn reuses
        // the lowest trailing slot.
        while (actorSlotCount > persistentActorCount && isFree(actorsById[actorSlotCount - 1])) {
            actorSlotCount--;
        }
        actorCount = 0;
        for (int i = 0; i < actorSlotCount; i++) {
            // Bit 64 marks a freed or hidden actor, which keeps its slot but leaves the live list.
            // Live actors stay in id order.
            if (actorsById[i] != null && !actorsById[i].hasFlag(64)) {
                actors[actorCount++] = actorsById[i];
            }
        }
    }

    private static boolean isFree(Actor actor) {
        return actor == null || actor.hasFlag(64);
    }

    /**
     * Takes the next free id above the map's own actors, resets its actor and builds the kind
     * there at the owner's position and facing. With activate the actor is configured and
     * brought to life here; otherwise the caller calls onSpawned.
     */
    public static Actor spawnActor(int kind, int anim, boolean activate, Actor owner) {
        // Appends after the highest id in use when there is room.
        int id = actorSlotCount;
        if (id >= MAX_ACTORS) {
            // When the table is full, the first free id at or above persistentActorCount is taken,
            // searching up to MAX_ACTORS - 1.
            for (id = persistentActorCount; id < MAX_ACTORS - 1 && !isFree(actorsById[id]); id++) {
            }
        }
        // Actor objects are made once per slot and reused by later spawns.
        if (actorsById[id] == null) {
            actorsById[id] = new Actor();
        }
        Actor actor = actorsById[id];
        // Only grows here; refreshActorList shrinks it.
        if (id >= actorSlotCount) {
            actorSlotCount = id + 1;
        }
        // Clears whatever the slot's previous occupant left before the new kind is built.
        actor.reset();
        actor.spawn(id, kind, anim);
        actor.owner = owner;
        if (owner != null) {
            actor.copyPosition(owner);
            // Flag 1 is the facing that save stores as warpFacingLeft, so a spawn faces the same
            // way as its owner.
            actor.setFlag(1, owner.hasFlag(1));
        }
        // Without activate the actor is built but not configured, so the caller can adjust it
        // before calling onSpawned.
        if (activate) {
            actor.configureFromKind();
            actor.onSpawned();
        }
        return actor;
    }

    // ---------------------------------------------------------------- frame

    /**
     * One frame of play: keys, posted events, every live actor's update, the camera and the HUD
     * counters. The actors run from a copy of the live list, since spawns and deaths rebuild it.
     */
    public static void step() {
        readKeys();
        // An open window takes the keys; the actors, and the scripts it lets go on, see only
        // releases.
        Window window = screen.activeWindow();
        if (window != null) {
            // The window gets this frame's presses; the actors keep only keyReleased.
            int pressed = keyPressed;
            keyState = 0;
            keyPressed = 0;
            window.tick(pressed);
        }
        // Events posted while draining are handled in this same loop.
        while (postedEvents.size() > 0) {
            int[] event = (int[]) postedEvents.elementAt(0);
            postedEvents.removeElementAt(0);
            // Only type 2048 does anything here; other types are dropped.
            if (event[0] == 2048) {
                triggerEvent(event[1]);
            }
        }
        // Updates may spawn or free actors and so rewrite actors mid-loop; the copy fixes this
        // frame's set.
        Actor[] live = new Actor[actorCount];
        System.arraycopy(actors, 0, live, 0, actorCount);
        for (int i = 0; i < live.length; i++) {
            live[i].update();
        }
        // A buff of 3 frames is dropped after the third step; one of 0 or fewer is dropped at the
        // first.
        if (buff != null && --buff.framesLeft <= 0) {
            buff = null;
        }
        updateCamera();
        // A fresh random jitter from -3 to 3 each frame while shaking.
        screenOffsetX = shaking ? random(-3, 3) : 0;
        screenOffsetY = shaking ? random(-3, 3) : 0;
    }

    /**
     * Draws the tiles, the live actors from back to front, then the HUD.
     */
    public static void draw(Graphics g) {
        int left = cameraX();
        int top = cameraY();
        g.setColor(0x202030);
        g.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        // Starts at the tile edge at or before the camera, so top 37 begins the rows at 32.
        for (int y = top / 16 * 16; y < top + VIEW_HEIGHT; y += 16) {
            for (int x = left / 16 * 16; x < left + VIEW_WIDTH; x += 16) {
                // Look tiles of -1 and points off the map are not painted, leaving the background.
                int tile = tileAt(x, y, 0, false, false);
                if (tile >= 0) {
                    // Blocking collision tiles get one grey; other tiles are shaded by their look
                    // value.
                    g.setColor(tileAt(x, y, 1, false, false) == -1 ? 0x505060 : 0x406030 + tile * 0x080808);
                    g.fillRect(x - left + screenOffsetX, y - top + screenOffsetY, 16, 16);
                }
            }
        }
        // Insertion sort on groundY, so actors lower on the screen are drawn later and on top;
        // actors with equal groundY keep their id order.
        Actor[] order = new Actor[actorCount];
        for (int i = 0; i < actorCount; i++) {
            int k = i;
            while (k > 0 && order[k - 1].groundY > actors[i].groundY) {
                order[k] = order[k - 1];
                k--;
            }
            order[k] = actors[i];
        }
        for (int i = 0; i < order.length; i++) {
            order[i].draw(g);
        }
        // The dark, flash and letterbox fills come before the HUD, so the HUD stays visible over
        // them.
        if (screenDark) {
            g.setColor(0);
            g.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        }
        if (screenFlash) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            screenFlash = false;
        }
        if (letterbox) {
            g.setColor(0);
            g.fillRect(0, 0, VIEW_WIDTH, 40);
            g.fillRect(0, VIEW_HEIGHT - 40, VIEW_WIDTH, 40);
        }
        if (!hudHidden && Actor.player != null) {
            drawHud(g);
        }
    }

    /**
     * Health and energy bars with the level, and the combo count beside comboIndicator.
     */
    private static void drawHud(Graphics g) {
        // Reads the hero's current values every frame.
        Actor hero = Actor.player;
        g.setColor(0);
        g.fillRect(4, 4, 102, 14);
        g.setColor(0xd03030);
        // Bars are 100 pixels at full: 45 of 90 hp draws 50. Math.max keeps a zero maximum from
        // dividing by zero.
        g.fillRect(5, 5, 100 * hero.hp / Math.max(1, hero.maxHp), 6);
        g.setColor(0x3060e0);
        g.fillRect(5, 12, 100 * hero.energy / Math.max(1, hero.maxEnergy), 5);
        g.setColor(0xffffff);
        g.drawString(text("Lv", hero.level, ""), 110, 4, Graphics.TOP | Graphics.LEFT);
        // The combo shows from two hits up.
        if (comboCount > 1) {
            comboIndicator.drawAt(g, 190, 40, false, false);
            // The comboIndicator's second image is the digit sheet, ten glyphs of equal width.
            Image digits = images[comboIndicator.imageIds[1]];
            drawDigits(g, digits, String.valueOf(comboCount), "0123456789", 190, 60, digits.getWidth() / 10,
                    digits.getHeight(), Graphics.TOP | Graphics.HCENTER, 1, 0);
        }
    }

    /**
     * Combo display: the count lapses after 40 frames without a hit.
     */
    public static void updateHud() {
        // The 41st call without a reset of comboIdleTime clears the count.
        if (++comboIdleTime > 40) {
            comboCount = 0;
        }
        comboIndicator.advanceAnimation();
        // When action 2 has played through, the indicator switches to action 1, looping.
        if (comboIndicator.animDone && comboIndicator.getAction() == 2) {
            comboIndicator.setAction(1, true);
        }
    }

    /**
     * Draws text with glyphs cut from a sheet laid out in the order of glyphs. anchor takes
     * HCENTER or RIGHT for the whole line; spacing is added between glyphs.
     */
    public static void drawDigits(Graphics g, Image image, String text, String glyphs, int x, int y, int glyphWidth,
            int glyphHeight, int anchor, int spacing, int transform) {
        // n glyphs with n - 1 gaps: "12" with width 8 and spacing 1 is 17 wide, so HCENTER at 190
        // starts at 182.
        int width = text.length() * (glyphWidth + spacing) - spacing;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        for (int i = 0; i < text.length(); i++) {
            // A character missing from glyphs still takes its slot and leaves a gap.
            int glyph = glyphs.indexOf(text.charAt(i));
            if (glyph >= 0) {
                g.drawRegion(image, glyph * glyphWidth, 0, glyphWidth, glyphHeight, transform,
                        x + i * (glyphWidth + spacing), y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // ---------------------------------------------------------------- input

    /**
     * Called from the screen's key events with the key bits of the phone key.
     */
    static synchronized void keyEvent(int bits, boolean down) {
        // Pending bits stay set until readKeys, so a press and a release within one frame both
        // register.
        if (down) {
            keysHeld |= bits;
            pendingPressed |= bits;
        } else {
            keysHeld &= ~bits;
            pendingReleased |= bits;
        }
    }

    /**
     * Latches the keys for this frame. A key tapped between two frames counts as down for one.
     */
    static synchronized void readKeys() {
        keyPressed = pendingPressed;
        keyReleased = pendingReleased;
        pendingPressed = 0;
        pendingReleased = 0;
        // Adding keyPressed keeps a tap released before this frame down for one frame.
        keyState = keysHeld | keyPressed;
    }

    public static boolean isKeyDown(int bits) {
        return (keyState & bits) != 0;
    }

    public static boolean isKeyPressed(int bits) {
        return (keyPressed & bits) != 0;
    }

    public static boolean isKeyReleased(int bits) {
        return (keyReleased & bits) != 0;
    }

    /**
     * Also forgets held keys, so a key still down counts only after its next press event.
     */
    public static synchronized void clearInput() {
        keysHeld = 0;
        keyState = 0;
        keyPressed = 0;
        keyReleased = 0;
        pendingPressed = 0;
    }

    /**
     * Takes the bits out of this frame's state and out of the held keys.
     */
    public static synchronized void clearKey(int bits) {
        keysHeld &= ~bits;
        keyState &= ~bits;
        keyPressed &= ~bits;
        keyReleased &= ~bits;
    }

    // ---------------------------------------------------------------- maths

    /**
     * A random number from min to max, both included.
     */
    public static int random(int min, int max) {
        // An empty or reversed range gives min.
        if (max <= min) {
            return min;
        }
        // The unsigned shift makes the value non-negative, so the modulo is too; random(-3, 3) is
        // -3 plus a value from 0 to 6.
        return min + (rng.nextInt() >>> 1) % (max - min + 1);
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        return MathUtil.length(x2 - x1, y2 - y1);
    }

    /**
     * Sine of a whole-degree angle, any angle, with 14 fraction bits (16384 is 1).
     */
    public static int sinFixed(int degrees) {
        // Brings any angle into 0-359; -30 becomes 330.
        degrees %= 360;
        if (degrees < 0) {
            degrees += 360;
        }
        // 330 becomes -sin(150), and 150 folds to 30 below.
        if (degrees > 180) {
            return -sinFixed(degrees - 180);
        }
        if (degrees > 90) {
            degrees = 180 - degrees;
        }
        // Bhaskara's approximation on 0-90 degrees
        int rest = degrees * (180 - degrees);
        return (rest << 16) / (40500 - rest) >> 2;
    }

    public static int cosFixed(int degrees) {
        return sinFixed(degrees + 90);
    }

    /**
     * The offset after progress steps at speed along the given direction, x packed in the high
     * 16 bits and y in the low 16.
     */
    public static int packedOffset(int progress, int directionX, int speed, int directionY) {
        // Each delta is direction * speed * progress; the caller gives the direction in whatever
        // scale it wants.
        int dx = directionX * speed * progress;
        int dy = directionY * speed * progress;
        // Masking keeps a negative y from filling the x half: dx 2, dy -1 packs to 0x0002FFFF, and
        // the low half read back as a short gives -1.
        return dx << 16 | dy & 0xffff;
    }

    /**
     * The screen point of a map point, x packed in the high 16 bits and y in the low 16.
     */
    public static int project(int x, int y) {
        // Same packing as packedOffset; the shake offsets are not included.
        return (x - cameraX()) << 16 | (y - cameraY()) & 0xffff;
    }

    // ---------------------------------------------------------------- camera and screen

    public static int cameraX() {
        return cameraPosX;
    }

    public static int cameraY() {
        return cameraPosY;
    }

    public static int viewWidth() {
        return VIEW_WIDTH;
    }

    /**
     * Aims the camera so that center + offset is in the middle of the view; snap moves it there
     * now, otherwise it glides by speed pixels a frame (0: a quarter of the gap).
     */
    public static void scrollCameraX(int center, int offset, int speed, boolean snap) {
        // Centre 500 on a 1000-wide map aims at 380; centre 50 clamps to 0, and so does a map
        // narrower than the view.
        cameraGoalX = clamp(center + offset - VIEW_WIDTH / 2, 0, mapWidth - VIEW_WIDTH);
        // This speed is also used for the y glide that follows.
        cameraSpeed = speed;
        if (snap) {
            cameraPosX = cameraGoalX;
        }
    }

    public static void scrollCameraY(int center, int offset, int speed, boolean snap) {
        // Puts the point two thirds down the view (213 pixels) and clamps to the map height, rows
        // * 16.
        cameraGoalY = clamp(center + offset - VIEW_HEIGHT * 2 / 3, 0, tileLayers[0].length / tileColumns * 16
                - VIEW_HEIGHT);
        if (snap) {
            cameraPosY = cameraGoalY;
        }
    }

    /**
     * Follows the camera target when cameraFollow is set, then moves toward the goal.
     */
    public static void updateCamera() {
        // Re-aims at the target each frame at the current speed, so moving targets are chased
        // smoothly.
        if (cameraFollow && cameraTarget != null) {
            scrollCameraX(cameraTarget.posX, 0, cameraSpeed, false);
            scrollCameraY(cameraTarget.groundY, 0, cameraSpeed, false);
        }
        cameraPosX = glide(cameraPosX, cameraGoalX);
        cameraPosY = glide(cameraPosY, cameraGoalY);
    }

    private static int glide(int position, int goal) {
        // A gap of 10 moves 3, then 2; any gap above 0 moves at least 1, and min/max stop exactly
        // on the goal.
        int step = cameraSpeed > 0 ? cameraSpeed : (Math.abs(goal - position) + 3) / 4;
        if (position < goal) {
            return Math.min(goal, position + step);
        }
        return Math.max(goal, position - step);
    }

    private static int clamp(int value, int low, int high) {
        // When high is below low, as on a map smaller than the view, low is returned.
        return value > high ? Math.max(low, high) : Math.max(value, low);
    }

    public static void setLetterbox(boolean on) {
        letterbox = on;
    }

    public static void startShake() {
        shaking = true;
    }

    public static void stopShake() {
        shaking = false;
    }

    /**
     * dark blacks the map view out until cleared; flash whitens the next frame.
     */
    public static void setScreenMode(boolean dark, boolean flash) {
        screenDark = dark;
        screenFlash = flash;
    }

    public static void setLoading(boolean on) {
        loading = on;
    }

    // ---------------------------------------------------------------- sounds

    /**
     * Plays /snd/ID.wav. Mode 0 restarts the sound; any other mode leaves it alone while it is
     * still playing. Without a sound device the game goes on silent.
     */
    public static void playSound(int id, int mode) {
        // After any sound failure this stays off, and music stops starting too.
        if (!soundOn) {
            return;
        }
        try {
            Player player = sounds[id];
            // A non-zero mode lets a sound that is already playing run on instead of cutting it
            // off.
            if (player != null && mode != 0 && player.getState() == Player.STARTED) {
                return;
            }
            // Players are created and realized once per id, then reused.
            if (player == null) {
                player = sounds[id] = Manager.createPlayer(Game.class.getResourceAsStream(text("/snd/", id, ".wav")),
                        "audio/x-wav");
                player.realize();
            }
            // Stop, rewind and start restart the sound from its beginning.
            player.stop();
            player.setMediaTime(0);
            player.start();
        } catch (Throwable noSound) {
            // Any failure, including a missing file or device, turns sound off for the rest of the
            // run instead of stopping the game.
            soundOn = false;
        }
    }

    /**
     * Plays /snd/mID.wav as music in place of the last, looping when mode is 1; id -1 stops it.
     */
    public static void playMusic(int id, int mode) {
        try {
            // The old track is closed first, so id -1 simply stops the music.
            if (music != null) {
                music.close();
                music = null;
            }
            if (id < 0 || !soundOn) {
                return;
            }
            music = Manager.createPlayer(Game.class.getResourceAsStream(text("/snd/m", id, ".wav")), "audio/x-wav");
            // A loop count of -1 repeats until closed; 1 plays once.
            music.setLoopCount(mode == 1 ? -1 : 1);
            music.start();
        } catch (Throwable noSound) {
            soundOn = false;
        }
    }

    // ---------------------------------------------------------------- player

    /**
     * Base stats of a new hero.
     */
    public static void newHeroStats() {
        // Inventory, quests and skills have their own resets and are not touched here.
        experience = 0;
        nextLevelExperience = 100;
        attackStat = 20;
        defenseStat = 5;
        healthStat = 30;
        energyStat = 10;
        critStat = 50;
        dodgeStat = 30;
        speedStat = 10;
        skillPoints = 0;
        gold = 0;
        maxCombo = 0;
        attackCount = 0;
        killCounts = new int[80];
        // Clears every event and script answer of a previous game.
        for (int i = 0; i < scriptVars.length; i++) {
            scriptVars[i] = 0;
        }
    }

    /**
     * Sets the player's maxima and playerDamage from its level, the stats and the equipment,
     * and the next level's experience.
     */
    public static void updatePlayerStats() {
        // Without a hero it uses level 1 and leaves the maxima alone.
        Actor hero = Actor.player;
        int[] bonus = equipmentStats(equipment);
        int level = hero != null ? hero.level : 1;
        nextLevelExperience = 100 * level;
        // Attack 20 at level 1 with nothing equipped gives 220.
        playerDamage = (attackStat + bonus[0]) * 10 + level * 20;
        if (hero != null) {
            // Health 30 and defense 5 give 310 hp; energy 10 gives 100.
            hero.maxHp = (healthStat + bonus[2]) * 10 + (defenseStat + bonus[1]) * 2;
            hero.maxEnergy = (energyStat + bonus[3]) * 10;
        }
    }

    /**
     * Sums the stats of the equipped items: attack, defense, health, energy, crit, dodge.
     */
    public static int[] equipmentStats(int[] equipped) {
        // Empty slots (-1) add nothing; items count by id into itemDefs.
        int[] sum = new int[6];
        for (int i = 0; i < equipped.length; i++) {
            if (equipped[i] >= 0) {
                for (int k = 0; k < 6; k++) {
                    sum[k] += itemDefs[equipped[i]].stats[k];
                }
            }
        }
        return sum;
    }

    public static Buff activeBuff() {
        return buff;
    }

    /**
     * Starts the skill on the key when the hero knows it and has its energy, paying the energy.
     */
    public static void useSkillKey(int keyBit) {
        // keyBit must be exactly one of 128, 256, 512, 1024 or 2048; the slot is its shift from
        // 128, so 512 is slot 2.
        int slot = 0;
        while ((128 << slot) != keyBit) {
            slot++;
        }
        int state = skills[slot];
        Actor hero = Actor.player;
        // State 0 means no skill. Costs are indexed from state 17, so state 18 needs 30 energy.
        if (state == 0 || hero.energy < SKILL_COSTS[state - 17]) {
            return;
        }
        // Energy is paid before the state starts.
        hero.energy -= SKILL_COSTS[state - 17];
        hero.setState((byte) state);
    }

    /**
     * A new hero knows the first two skills.
     */
    public static void resetSkills() {
        // States 17 and 18 go on the first two keys.
        skills = new int[]{17, 18, 0, 0, 0};
    }

    /**
     * A skill book puts its skill state on its key slot.
     */
    public static void learnItem(ItemDef item) {
        // Type 2 items are skill books; their slot names the skill key from 0 to 4.
        if (item.type == 2) {
            skills[item.slot] = item.skill;
        }
    }

    /**
     * Puts an equipment item in its slot and updates the stats.
     */
    public static void equip(int item) {
        // Only type 1 items are equipped; their slot picks one of the four equipment entries and
        // replaces what was there.
        if (item >= 0 && itemDefs[item].type == 1) {
            equipment[itemDefs[item].slot] = item;
            updatePlayerStats();
        }
    }

    // ---------------------------------------------------------------- inventory

    public static void resetInventory() {
        // Equipment and quick slots go back to their starting values along with the counts and
        // gold.
        inventory = new int[itemDefs.length];
        equipment = new int[]{-1, -1, -1, -1};
        quickSlots = new int[]{27, 26};
        gold = 0;
    }

    /**
     * Adds count of the item, equipping it when equipIt is set. False when that would pass the
     * item's limit, and then nothing is added.
     */
    public static boolean addItem(int id, int count, boolean equipIt) {
        // With a limit of 9, holding 8 and adding 2 returns false and leaves 8.
        if (inventory[id] + count > itemDefs[id].maxCount) {
            return false;
        }
        inventory[id] += count;
        if (equipIt) {
            // Equips only after the count is raised.
            equip(id);
        }
        return true;
    }

    public static void removeItem(int id, int count) {
        // Never goes below zero.
        inventory[id] = Math.max(0, inventory[id] - count);
    }

    /**
     * Uses one of a consumable: it heals, refills energy or starts its buff. Nothing happens
     * when none is held.
     */
    public static void useItem(ItemDef item) {
        // Only type 0 items are consumed.
        if (item.type != 0 || inventory[item.id] <= 0) {
            return;
        }
        inventory[item.id]--;
        // Heal and energy always apply, with 0 when the item gives none.
        Actor.player.heal(item.stats[0]);
        Actor.player.gainEnergy(item.stats[1]);
        if (item.stats[2] > 0) {
            // Stat 2 is the extra damage and stat 3 the frames; a new buff replaces the running
            // one.
            buff = new Buff(item.stats[2], item.stats[3]);
        }
        playSound(3, 0);
    }

    public static void addGold(int amount) {
        gold += amount;
    }

    /**
     * The definitions with ids from..to, both included.
     */
    public static ItemDef[] itemsInRange(ItemDef[] defs, int from, int to) {
        ObjectList found = new ObjectList();
        // from is raised to 0 and to stops at the array end; ids 5 to 7 with id 6 empty give two
        // entries.
        for (int i = Math.max(0, from); i <= to && i < defs.length; i++) {
            if (defs[i] != null) {
                found.add(defs[i]);
            }
        }
        ItemDef[] result = new ItemDef[found.size];
        found.copyInto(result);
        return result;
    }

    /**
     * Adds (add set) or takes away amount of the item without a notice.
     */
    public static void applyItemChange(int id, int amount, boolean add) {
        if (add) {
            // The add's result is not checked, so an add past the limit changes nothing without a
            // sign.
            addItem(id, amount, false);
        } else {
            removeItem(id, amount);
        }
    }

    // ---------------------------------------------------------------- quests

    public static void resetQuests() {
        // Clears all four flags on every quest.
        for (int i = 0; i < quests.length; i++) {
            quests[i].accepted = false;
            quests[i].claimed = false;
            quests[i].finished = false;
            quests[i].tracked = false;
        }
    }

    public static void acceptQuest(Quest quest) {
        // A quest becomes the tracked one as it is accepted.
        quest.accepted = true;
        quest.tracked = true;
    }

    public static void completeQuest(Quest quest) {
        // Finishing also stops tracking, so currentQuest moves on.
        quest.finished = true;
        quest.tracked = false;
    }

    /**
     * The accepted, unfinished quest with this id, or null.
     */
    public static Quest findQuest(int id) {
        // The first match wins; finished or unaccepted quests with the id are skipped.
        for (int i = 0; i < quests.length; i++) {
            if (quests[i].id == id && quests[i].accepted && !quests[i].finished) {
                return quests[i];
            }
        }
        return null;
    }

    /**
     * The tracked quest in progress, or null.
     */
    public static Quest currentQuest() {
        // The first tracked quest in progress in list order.
        for (int i = 0; i < quests.length; i++) {
            if (quests[i].tracked && quests[i].accepted && !quests[i].finished) {
                return quests[i];
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- stages and events

    /**
     * Marks event id as happened: script variable id becomes 1, which op 3 can test.
     */
    public static void triggerEvent(int id) {
        // id must be below 64, the size of scriptVars.
        scriptVars[id] = 1;
    }

    /**
     * Queues an event for the start of the next frame. Type 2048 triggers event data.
     */
    public static void postEvent(int type, int data) {
        // Handled at the start of the next step, before any actor updates.
        postedEvents.addElement(new int[]{type, data});
    }

    /**
     * Restarts the current map with its actors anew; the hero keeps its stats.
     */
    public static void resetStage() {
        // Sends the screen to LOAD with nextMapId set to this map.
        mapChanged = true;
        nextMapId = currentMapId;
        // With no warp point, resolveWarp leaves warpX and warpY as they are.
        nextWarpPoint = -1;
        screen.changeState(GameScreen.LOAD, 0, null);
    }

    /**
     * Ends the play and goes back to the title.
     */
    public static void exitStage() {
        // Only changes the screen state; stats stay until newHeroStats or loadSave.
        screen.changeState(GameScreen.TITLE, 0, null);
    }

    // ---------------------------------------------------------------- saving

    /**
     * Writes what resuming needs to the record store "save": the hero, stats, map and position,
     * inventory, equipment, skills, quests and script variables.
     */
    public static void save() throws Exception {
        // The layout must match loadSave: 21 values, four int arrays, one byte per quest, then 64
        // shorts.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Actor hero = Actor.player;
        // The order of this array is the order loadSave reads: index 16 is the map, 17 and 18 the
        // position, 19 the facing.
        int[] values = {heroKind, hero.level, hero.hp, hero.energy, hero.maxHp, hero.maxEnergy, experience,
                attackStat, defenseStat, healthStat, energyStat, critStat, dodgeStat, speedStat, skillPoints, gold,
                currentMapId, hero.posX, hero.groundY, hero.hasFlag(1) ? 1 : 0, currentStage};
        writeInts(out, values);
        writeInts(out, inventory);
        writeInts(out, equipment);
        writeInts(out, skills);
        writeInts(out, quickSlots);
        // Quests are saved by list position, so the quest list must not change between a save and
        // its load.
        for (int i = 0; i < quests.length; i++) {
            out.writeByte((quests[i].accepted ? 1 : 0) | (quests[i].claimed ? 2 : 0) | (quests[i].finished ? 4 : 0)
                    | (quests[i].tracked ? 8 : 0));
        }
        for (int i = 0; i < scriptVars.length; i++) {
            out.writeShort(scriptVars[i]);
        }
        byte[] data = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore("save", true);
        // The game keeps one record; the first one added gets id 1, which later saves overwrite.
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    private static void writeInts(DataOutputStream out, int[] values) throws Exception {
        // The length goes first as a short, then each value as four bytes.
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static int[] readInts(DataInputStream in) throws Exception {
        int[] values = new int[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    /**
     * Reads the save back and sets loadingSave, the saved values and the warp that place the
     * hero; the map is loaded by the screen. False when there is no save.
     */
    public static boolean loadSave() throws Exception {
        // Opening with create set makes an empty store on the first run, which then reads as no
        // save.
        RecordStore store = RecordStore.openRecordStore("save", true);
        byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
        store.closeRecordStore();
        if (data == null) {
            return false;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int[] values = readInts(in);
        heroKind = values[0];
        savedLevel = values[1];
        savedHp = values[2];
        savedEnergy = values[3];
        savedMaxHp = values[4];
        savedMaxEnergy = values[5];
        experience = values[6];
        attackStat = values[7];
        defenseStat = values[8];
        healthStat = values[9];
        energyStat = values[10];
        critStat = values[11];
        dodgeStat = values[12];
        speedStat = values[13];
        skillPoints = values[14];
        gold = values[15];
        nextMapId = values[16];
        // Setting warpX here means resolveWarp will not move the hero to a warp point during the
        // load.
        warpX = values[17];
        warpY = values[18];
        warpFacingLeft = values[19] == 1;
        currentStage = values[20];
        // The same formula that updatePlayerStats uses.
        nextLevelExperience = 100 * savedLevel;
        // The arrays take the saved lengths, replacing the current ones.
        inventory = readInts(in);
        equipment = readInts(in);
        skills = readInts(in);
        quickSlots = readInts(in);
        // The quests from loadData must already exist.
        for (int i = 0; i < quests.length; i++) {
            int bits = in.readByte();
            quests[i].accepted = (bits & 1) != 0;
            quests[i].claimed = (bits & 2) != 0;
            quests[i].finished = (bits & 4) != 0;
            quests[i].tracked = (bits & 8) != 0;
        }
        for (int i = 0; i < scriptVars.length; i++) {
            scriptVars[i] = in.readShort();
        }
        // The screen loads nextMapId next; loadMap clears this when it is done.
        loadingSave = true;
        return true;
    }

    // ---------------------------------------------------------------- windows

    public static void showTalk(GameScreen screen, String name, String text, int position, boolean withPortrait,
            Actor caller, Object unused) {
        Window window = new Window(Window.TALK, name, new String[]{text}, caller);
        window.position = position;
        // Uses the shared portrait actor when asked for one.
        window.portrait = withPortrait ? portrait : null;
        screen.open(window);
    }

    /**
     * The inventory panel: every item held with its count, and the gold.
     */
    public static void showPanel(GameScreen screen, Actor caller, Object unused) {
        Vector lines = new Vector();
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] > 0) {
                // Each line is the item's name with its count.
                lines.addElement(new StringBuffer(itemDefs[i].name).append(" x").append(inventory[i]).toString());
            }
        }
        // The gold line always comes last, even when no item is held.
        lines.addElement(text("\u91d1 ", gold, ""));
        String[] text = new String[lines.size()];
        lines.copyInto(text);
        screen.open(new Window(Window.PANEL, "\u7269\u54c1", text, caller));
    }

    /**
     * type 0 asks yes or no and puts 1 or 0 in script variable resultVar; type 1 only tells.
     */
    public static void showNotice(GameScreen screen, String title, String text, int resultVar, int type,
            boolean unused, Actor caller, Object unusedToo) {
        Window window = new Window(Window.NOTICE, title, new String[]{text}, caller);
        // Only type 0 gets options; the values 1 and 0 are what goes to resultVar.
        if (type == 0) {
            window.options = new String[]{"\u662f", "\u5426"};
            window.values = new int[]{1, 0};
            window.resultVar = resultVar;
        }
        screen.open(window);
    }

    /**
     * The chosen option's index goes to script variable resultVar.
     */
    public static void showMenu(GameScreen screen, String[] options, int resultVar, Actor caller) {
        // No values are set, so the chosen index itself is the answer.
        Window window = new Window(Window.CHOICE, null, new String[0], caller);
        window.options = options;
        window.resultVar = resultVar;
        screen.open(window);
    }

    /**
     * Slot choices: the chosen slot's index goes to resultVar; null slots are not shown. With
     * cancelable the back key answers -1.
     */
    public static void showOptions(GameScreen screen, int resultVar, Actor caller, Object unused, int selected,
            String prompt, String[] choices, boolean cancelable) {
        Window window = new Window(Window.CHOICE, null, new String[]{prompt}, caller);
        window.options = choices;
        window.resultVar = resultVar;
        window.selected = selected;
        window.cancelable = cancelable;
        // Hides null choices while the answer stays the slot's index.
        window.skipNulls();
        screen.open(window);
    }

    /**
     * Shows a quest. Mode 1 offers choices, whose slot goes to resultVar with prompt above them.
     */
    public static void showQuest(GameScreen screen, String title, Quest quest, int mode, int resultVar, String prompt,
            String[] choices, int questKey, Actor caller, Object unused) {
        Window window = new Window(Window.QUEST, title, new String[]{quest.name, quest.text, prompt}, caller);
        // Other modes only show the quest; no answer is expected.
        if (mode == 1) {
            window.options = choices;
            window.resultVar = resultVar;
            window.skipNulls();
        }
        screen.open(window);
    }

    /**
     * Lists the item ids given (-1 for none). With choose the chosen item's id goes to resultVar.
     */
    public static void showItemList(GameScreen screen, boolean choose, int resultVar, short[] items, Actor caller,
            Object unused) {
        Vector names = new Vector();
        Vector ids = new Vector();
        // Ids below 0 are skipped; names and ids are added together, so their positions match.
        for (int i = 0; i < items.length; i++) {
            if (items[i] >= 0) {
                names.addElement(itemDefs[items[i]].name);
                ids.addElement(new Integer(items[i]));
            }
        }
        String[] text = new String[names.size()];
        names.copyInto(text);
        // When choosing, the names become options and the body is empty.
        Window window = new Window(Window.ITEMS, "\u7269\u54c1", choose ? new String[0] : text, caller);
        if (choose) {
            window.options = text;
            // The values hold item ids, so the answer is an id, not a position in the list.
            window.values = new int[ids.size()];
            for (int i = 0; i < window.values.length; i++) {
                window.values[i] = ((Integer) ids.elementAt(i)).intValue();
            }
            window.resultVar = resultVar;
        }
        screen.open(window);
    }

    public static void showStatus(GameScreen screen, Actor caller, Object unused) {
        Actor hero = Actor.player;
        // The values are captured when the window opens and do not update while it is shown.
        screen.open(new Window(Window.STATUS, "\u72b6\u6001", new String[]{text("Lv ", hero.level, ""),
                text("HP ", hero.hp, text("/", hero.maxHp, "")), text("EN ", hero.energy, text("/", hero.maxEnergy, "")),
                text("ATK ", attackStat, ""), text("DEF ", defenseStat, ""), text("CRI ", critStat, ""),
                text("DOD ", dodgeStat, ""), text("SPD ", speedStat, ""), text("SP ", skillPoints, ""),
                text("EXP ", experience, text("/", nextLevelExperience, ""))}, caller));
    }

    /**
     * Talk beside a portrait actor playing action anim, on the right when onRight is set.
     */
    public static void showPortraitTalk(GameScreen screen, String[] text, Actor portraitActor, int anim,
            boolean onRight, Actor caller, Object unused) {
        Window window = new Window(Window.TALK, null, text, caller);
        window.portrait = portraitActor;
        window.position = onRight ? 1 : 0;
        // Without a portrait actor the talk is shown without one.
        if (portraitActor != null) {
            portraitActor.setAnimation(anim, true, true);
        }
        screen.open(window);
    }

    /**
     * Text that closes by itself after frames frames at height y; fire skips it while
     * skipEnabled is set.
     */
    public static void showTimedText(GameScreen screen, String text, int frames, int y, Actor caller, Object unused) {
        Window window = new Window(Window.TIMED, null, new String[]{text}, caller);
        // The window counts this down and closes itself.
        window.timer = frames;
        window.position = y;
        screen.open(window);
    }

    public static void showSummary(GameScreen screen, boolean unused, Actor caller) {
        // The total of all kill counts.
        int kills = 0;
        for (int i = 0; i < killCounts.length; i++) {
            kills += killCounts[i];
        }
        screen.open(new Window(Window.SUMMARY, "\u6210\u7ee9", new String[]{text("\u51fb\u8d25 ", kills, ""),
                text("\u6700\u9ad8\u8fde\u51fb ", maxCombo, ""), text("\u653b\u51fb ", attackCount, "")}, caller));
    }

    /**
     * The shop sells every item that has a price; fire buys one for gold.
     */
    public static void openShop(Actor caller) {
        // The window builds the shop list itself.
        screen.open(Window.trade(true, caller));
    }

    /**
     * The trade buys back what the hero holds, for half the price.
     */
    public static void openTrade(Actor caller) {
        // Same window as the shop, in buy-back mode.
        screen.open(Window.trade(false, caller));
    }
}
