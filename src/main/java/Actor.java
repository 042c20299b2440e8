/*
 * Models every on-screen entity (the player, enemies, projectiles, effects, damage numbers,
 * pickups and script-driven actors) in one class whose behaviour is chosen by kind. Each update()
 * call skips hitstop ticks, moves scripted walkers, advances the animation, runs the actor's
 * script, commits a queued state and then dispatches to the per-kind routine, ending with
 * stepCounter++. States are stateTable rows of five bytes. setState only queues a state, and
 * applyQueuedState commits it, resetting stepCounter and victims. checkCollisions marks a victim
 * as engaged with its attacker, and the victim's own update then applies damage and picks a
 * reaction.
 */
import java.io.DataInputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    /**
     * posX is the horizontal map position. Tile tests, the depth bounds and the scripted walk use
     * groundY, the line the actor stands on. Attack and body bounds are built from posY, so an
     * airborne actor's boxes rise with it.
     */
    public int posX;
    public int posY;
    public int groundY;
    /**
     * hitstopTimer counts whole update() calls still to skip. hitstop is what this actor's current
     * attack gives a victim as its hitstopTimer in updateEnemy; attack code sets it on an attack's
     * first frame.
     */
    public int hitstopTimer = 0;
    public int hitstop = 0;
    public AnimTemplate template;
    /**
     * -1 makes drawAt show the animation frame in animState[0]; setAnimation puts it back to -1.
     */
    private byte frameOverride = -1;
    /**
     * animState[0] is the frame index from template.frameIndex, [1] the action (getAction) and [2]
     * the sub-frame within it (getSubFrame). setAnimation zeroes [2] and [3], and template.advance
     * moves them on.
     */
    private int[] animState = new int[4];
    private boolean hidden;
    /**
     * Holds the last template.advance result, which most states test before moving on;
     * setAnimation clears it.
     */
    public boolean animDone;
    public short[] imageIds;
    /**
     * While set, insideBox and overlapsRect report no contact.
     */
    private boolean collisionOff;
    /**
     * Passed to template.advance. applyQueuedState sets it from column 4 of the new state's row,
     * and the animation loops only when that byte is 1.
     */
    private boolean animLoop = true;
    /**
     * Set on an attacker when its hit registers. Enemies clear it once their animation finishes.
     */
    public boolean alerted;
    /**
     * Set by checkCollisions when this actor is hit, with attacker naming the hitter. The victim's
     * update applies the hit and clears both. Damage numbers reuse engaged as their critical-hit
     * mark.
     */
    public boolean engaged;
    public byte hitCount;
    /**
     * Among Game.bossActors, only the boss hit most recently keeps this set.
     */
    public boolean pushed;
    /**
     * Set by setAnimation so that the next advanceAnimation is skipped and the first frame of a
     * new action shows for one tick.
     */
    public boolean dirty;
    /**
     * Fields for the scripted walk of script op 40. moving, moveAnim, speed and targetX/targetY
     * drive the walk in update(). linkedId is the id of the actor whose script waits for arrival,
     * or -1 for none. State 21's leap reuses targetX and targetY.
     */
    public boolean moving;
    private short linkedId = -1;
    private byte moveAnim;
    public byte speed;
    private short targetX;
    private short targetY;
    /**
     * player is the current player actor. initPlayer assigns it, and AI, drops, rewards and damage
     * read it. Script op 76 sets lastSpeaker.
     */
    public static Actor player;
    public static Actor lastSpeaker;
    /**
     * Actors the current attack has already struck. Attack code clears it on chosen frames to land
     * another hit, and applyQueuedState clears it on each committed state change.
     */
    public ObjectList victims = new ObjectList();
    /**
     * owner is the actor that spawned a projectile or effect. attacker is set only while a hit is
     * pending.
     */
    public Actor owner;
    public Actor attacker;
    /**
     * Set by script op 32. A held actor ignores input, runs no AI and loses no health. It gives no
     * drop or experience when it dies.
     */
    public boolean held = false;
    /**
     * Direction bits for facingFlags: up 1, down 2, left 4, right 8. XOR with 0xf flips both axes,
     * so left|up (5) becomes right|down (10).
     */
    public static byte flagUp = 1;
    public static byte flagDown = 2;
    public static byte flagLeft = 4;
    public static byte flagRight = 8;
    /**
     * The template index and the switch key in update(). Kinds 26-28 run updatePlayer, 29-57 run
     * updateEnemy and 58 is a blast. Kinds 1, 2, 7 and 10 are the hit flash, the damage number,
     * the pickup and the level-up effect.
     */
    public int kind;
    /**
     * Bit flags as the code uses them. 1 mirrors the actor (set when the player faces left).
     * checkDeath sets 4 once hp reaches 0. 8 freezes updates. 16 and 64 hide the actor from draw,
     * and 64 also stops update(). 0x100 marks a boss. The start value 68 is 64|4, so a new actor
     * stays inactive until onSpawned clears these bits.
     */
    public int statusFlags = 68;
    /**
     * While above zero, checkCollisions ignores hits on this actor. The player gets 10 ticks of it
     * after lying down.
     */
    public byte pauseTimer;
    /**
     * The home point. Enemy AI measures its patrol range and retreat against spawnX and spawnH,
     * and script op 40 moves them to the walk target.
     */
    public short spawnX;
    public short spawnY;
    public short spawnH;
    public short actorId;
    /**
     * Direction bits from flagUp to flagRight. applyStepTable and moveTowardTarget read them to
     * sign velX and velY.
     */
    public int facingFlags;
    /**
     * Loaded from level data; a stored 10 keeps the default of 1.
     */
    public byte frameRate = 1;
    /**
     * A step budget. moveTowardTarget stores the number of steps to walk and AI mode 6 counts it
     * down. The scripted walk uses it as a started mark that stays 0 until its first tick.
     */
    public short phaseTimer;
    /**
     * Ticks since the current state began. update() adds 1 per call that reaches its end, and
     * applyQueuedState resets it, so attack events fire on exact values such as 3 or 7.
     */
    public short stepCounter;
    /**
     * The player's next combo attack state, 9 to 12. It advances only when the finished attack
     * connected and drops back to 9 otherwise.
     */
    public byte comboStep;
    /**
     * Extra values from level data. Enemies take params[0] as their level in configureFromKind.
     */
    private short[] params;
    /**
     * Scratch arrays refilled by computeAttackBounds and computeBodyBounds, so a returned array
     * changes on the next call.
     */
    private short[] attackBounds = new short[4];
    private short[] bodyBounds = new short[4];
    /**
     * hitOffset and hitBox are the solid box that moveWithCollision tests between actors.
     * bodyOffset and bodyBox are the trigger area used for script starts and pickup collection.
     * The offsets are relative and the boxes absolute.
     */
    public short[] hitOffset = new short[4];
    public short[] hitBox = new short[4];
    public short[] bodyOffset = new short[4];
    public short[] bodyBox = new short[4];
    /**
     * velX and velY move the actor on the ground plane. vertVel and gravity move the drawn height.
     * bumpX and bumpY are knockback that moveWithCollision adds.
     */
    public short velX;
    public short velY;
    public short vertVel;
    public short bumpX;
    public short gravity;
    public short bumpY;
    /**
     * Five bytes per state: [0] is the action to play, or -1 when the actor lacks the state. [1]
     * is the attack type the victim reads. [2] is 1 when the attack ignores depth. [3] is the AI
     * reach in tens of pixels. [4] is 1 to loop, or a sound byte whose high nibble is the frame
     * and low nibble the sound.
     */
    public byte[] stateTable;
    /**
     * state is the committed state and prevState the one before it. queuedState below is the
     * pending one, set to -1 after each commit.
     */
    public byte state;
    public byte prevState;
    /**
     * Forward speed per sub-frame for the player's ground combo, using row comboStep - 9. For
     * example, comboStep 12 at sub-frame 5 moves 4 px, mirrored when flag 1 is set. Sub-frames
     * past a row's end keep the last velX.
     */
    public static final byte[][] stepTable = {{0, 0, 3, 2, 1, 0}, {0, 0, 0, -1, 0, 0}, {0, 0, 0, 0, 0, 0},
            {0, 1, 2, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 2, 1, 1}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}};
    public short cooldown = 0;
    public int idleTicks = 0;
    /**
     * Min and max gold amounts. The drop tables copy one pair into entries 6 and 7.
     */
    public static short lowMin = 20;
    public static short lowMax = 100;
    public static short midMin = 50;
    public static short midMax = 200;
    public static short highMin = 333;
    public static short highMax = 666;
    public static short topMin = 555;
    public static short topMax = 999;
    /**
     * Drop tables. rollDrop picks an item id from entries 0-4 with the odds in weightCounts.
     * Entries 4 and 5 also bound itemsInRange, and entries 6 and 7 are the gold range for gold
     * pickups.
     */
    public static final short[] dropsA = {29, 29, 24, 23, 1, 40, lowMin, lowMax};
    public static final short[] dropsB = {29, 29, 24, 25, 1, 40, lowMin, lowMax};
    public static final short[] dropsC = {29, 29, 29, 26, 1, 40, lowMin, lowMax};
    public static final short[] dropsD = {29, 29, 23, 26, 1, 40, lowMin, lowMax};
    public static final short[] dropsE = {24, 23, 25, 26, 1, 40, midMin, midMax};
    public static final short[] dropsF = {29, 24, 24, 29, 1, 40, midMin, midMax};
    public static final short[] dropsG = {23, 29, 29, 29, 1, 40, lowMin, lowMax};
    public static final short[] dropsH = {29, 29, 29, 25, 1, 40, lowMin, lowMax};
    public static final short[] dropsI = {29, 29, 29, 26, 1, 40, lowMin, lowMax};
    public static final short[] dropsJ = {29, 29, 29, 25, 1, 40, lowMin, lowMax};
    public static final short[] dropsK = {24, 23, 25, 26, 1, 40, lowMin, lowMax};
    public static final short[] dropsL = {29, 29, 25, 29, 1, 40, lowMin, lowMax};
    /**
     * blastStates serves kind 58, shooterStates kinds 29-37, walkerStates kinds 38-57 and
     * heroStates the player kinds. Each uses five bytes per state, read through tableValue.
     */
    public static byte[] blastStates;
    public static final byte[] walkerStates;
    public static final byte[] shooterStates;
    public static byte[] heroStates;
    /**
     * The pending state and its force flag. queueState fills them and applyQueuedState commits
     * them.
     */
    public byte queuedState = state;
    public boolean queuedForce;
    /**
     * attackKind is the attack state picked by chooseAttack, -1 until the first pick. aiMode is
     * the AI phase: 0 idle, 1 patrol wait, 2 decide, 3 and 4 wait for the attack to end, 5 return
     * home, 6 timed walk.
     */
    public byte attackKind = -1;
    public byte aiMode;
    /**
     * maxHp and maxEnergy start at 1 so that divisions by them have a nonzero divisor before
     * setLevel runs.
     */
    public int level = 1;
    public int hp = 0;
    public int maxHp = 1;
    public int energy = 0;
    public int maxEnergy = 1;
    public int baseDamage = 0;
    /**
     * scriptIndex points into Game.scripts (-1 for none) and scriptStep is the position within
     * that script. scriptWaiting pauses the script until continueScript or advanceScriptStep
     * clears it. scriptStack holds {index, step} pairs pushed by op 10 calls.
     */
    public int scriptIndex = -1;
    public int scriptStep = -1;
    public boolean scriptRunning = false;
    public boolean scriptWaiting;
    public Stack scriptStack = new Stack();
    /**
     * Tick counter for script op 0's wait.
     */
    public short loopCounter;
    /**
     * Edge trigger: the script starts once each time the player enters this actor's body box.
     */
    public boolean wasNear;
    /**
     * summoned attackers record no victims, so they can hit on every tick. charging lets an attack
     * connect at any depth.
     */
    public boolean summoned = false;
    public boolean charging = false;
    /**
     * Chosen in configureFromKind; null means the actor drops nothing.
     */
    public short[] dropTable;
    /**
     * Weights of drop entries 0-4 out of 100 rolls. They sum to 86, so 14 rolls in 100 drop
     * nothing.
     */
    public static final byte[] weightCounts;
    /**
     * Built on first use by rollDrop and shared by all actors.
     */
    public static byte[] weightLut;

    static {
        blastStates = new byte[]{0, 2, -1, 15, 68, 0, -1, -1, -1, 1, 0, -1, -1, -1, 1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0,
                -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1,
                -1, -1, 0, 2, -1, 15, 68, 0, 3, -1, 15, 68, 0, 3, -1, 15, 68, 0, 3, -1, 15, 68, 0, -1, -1, -1, -1, -1,
                -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1};
        walkerStates = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 7, -1, -1, -1, -1, 8, -1, -1, -1, -1, 9,
                -1, -1, -1, -1, 10, -1, -1, -1, -1, 11, -1, -1, -1, -1, 12, -1, -1, -1, -1, 3, 0, -1, 6, -1, 4, 0, -1,
                6, -1, 3, 0, -1, 6, -1, 4, 0, -1, 6, -1, 4, 0, -1, 6, -1, 4, 2, -1, 6, -1, 5, -1, -1, -1, -1, 6, -1, -1,
                -1, -1, 8, -1, -1, -1, -1};
        shooterStates = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 5, -1, -1, -1, -1, 6, -1, -1, -1, -1, 4, 1, -1, 12, 68, 4, 0,
                -1, 12, 68, 3, 0, -1, 12, -1, 3, 1, -1, 18, -1, 4, 1, -1, 12, -1, 4, 0, -1, 12, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        heroStates = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 10, -1, -1, -1, -1, 11, -1, -1, -1, -1,
                10, -1, -1, -1, -1, 13, -1, -1, -1, -1, 12, -1, -1, -1, -1, 14, -1, -1, -1, -1, 3, 0, -1, -1, -1, 4, 1,
                -1, -1, -1, 5, 3, -1, -1, -1, 6, 2, -1, -1, -1, 3, 2, -1, -1, -1, 4, 2, -1, -1, -1, 8, -1, -1, -1, -1,
                9, -1, -1, -1, -1, 15, 2, -1, -1, -1, 16, 3, -1, -1, -1, 17, 2, -1, -1, -1, 18, 1, -1, -1, -1, 19, 1,
                -1, -1, -1, 16, 2, -1, -1, -1};
        weightCounts = new byte[]{25, 20, 20, 20, 1};
    }

    /**
     * imageIds holds the template's image ids, one per image. The damage number reads slots 0 and 1.
     */
    public final void loadFrames(int index) {
        AnimTemplate frames = Game.getTemplate(index);
        // An actor without frames yet (new or reset) counts one use of each of its images.
        short[] previous = imageIds;
        // A fresh array, so per-actor edits such as updateDamageNumber overwriting imageIds[0]
        // leave the template's ids intact.
        imageIds = new short[frames.imageIds.length];
        for (int i = 0; i < frames.imageIds.length; i++) {
            // Counting only when previous is null stops a reload from counting the same images
            // twice; reset sets imageIds back to null.
            if (previous == null) {
                Game.imageUseCounts[frames.imageIds[i]]++;
            }
            imageIds[i] = (short) frames.imageIds[i];
        }
    }

    /**
     * Reads one actor record in this order: an ignored short, the kind byte, the animation byte,
     * the flags int, the frame-rate byte, a parameter byte count, x, y, four body-rect shorts and
     * then the parameters. The id selects four shorts in Game.actorRects.
     */
    public final void load(DataInputStream stream, short id) throws Exception {
        actorId = id;
        stream.readShort();
        kind = stream.readUnsignedByte();
        // Level data naming kind 26 gets Game.heroKind instead.
        if (kind == 26 && Game.heroKind != kind) {
            kind = Game.heroKind;
        }
        template = Game.getTemplate(kind);
        loadFrames(kind);
        int animIndex = stream.readUnsignedByte();
        statusFlags = stream.readInt();
        // Boss actors (0x100) are registered so checkCollisions can move the pushed mark among
        // them.
        if ((statusFlags & 0x100) != 0) {
            Game.bossActors.add(this);
        }
        byte rate = stream.readByte();
        if (rate != 10) {
            frameRate = rate;
        }
        // The stored count is halved before use: 6 gives three parameters, each read as a short.
        int paramCount = stream.readByte() >> 1;
        posX = stream.readShort();
        spawnX = (short) posX;
        groundY = stream.readShort();
        spawnY = (short) groundY;
        // The actor starts on the ground. posY equals groundY, and spawnY and spawnH both take the
        // ground line.
        posY = groundY;
        spawnH = (short) posY;
        Game.actorRects[id * 4] = stream.readShort();
        Game.actorRects[id * 4 + 1] = stream.readShort();
        Game.actorRects[id * 4 + 2] = stream.readShort();
        Game.actorRects[id * 4 + 3] = stream.readShort();
        params = new short[paramCount];
        for (int i = 0; i < paramCount; i++) {
            params[i] = stream.readShort();
        }
        // id << 2 equals id * 4, the same slot the four shorts were just written to.
        System.arraycopy(Game.actorRects, id << 2, bodyOffset, 0, 4);
        setAnimation(animIndex, true, true);
        // Template flag 2 marks solid actors. Their hit offsets become a one-unit box, which
        // computeHitBox scales by 4 outside tile mode, giving a 4 x 4 px box.
        if ((template.flags & 2) != 0) {
            hitOffset[0] = 0;
            hitOffset[1] = 0;
            hitOffset[2] = 1;
            hitOffset[3] = 1;
        }
        // stateTable stays null until configureFromKind, so any state queued before then is
        // dropped.
        state = 0;
        setLevel(1);
    }

    /**
     * Builds an actor at run time without level data. Parameters and body offsets are set to -1,
     * and the method returns the actor so callers can chain, as script op 24 does with new
     * Actor().spawn.
     */
    public final Actor spawn(int id, int kind, int animIndex) {
        actorId = (short) id;
        this.kind = kind;
        template = Game.getTemplate(kind);
        loadFrames(kind);
        params = new short[]{-1, -1, -1, -1};
        bodyOffset = new short[]{-1, -1, -1, -1};
        setAnimation(animIndex, true, true);
        if ((template.flags & 2) != 0) {
            hitOffset[0] = 0;
            hitOffset[1] = 0;
            hitOffset[2] = 1;
            hitOffset[3] = 1;
        }
        prevState = 0;
        state = 0;
        setLevel(1);
        return this;
    }

    public final void reset() {
        // actors loaded with the level are only hidden, never cleared
        if (actorId < Game.persistentActorCount && actorId >= 0) {
            statusFlags = 20;
            return;
        }
        // Runtime actors return to a blank state. Flags 84 (64|16|4) keep them out of update and
        // draw until onSpawned, and imageIds = null makes the next loadFrames count image uses
        // again.
        stateTable = null;
        prevState = 0;
        state = 0;
        attacker = null;
        alerted = false;
        engaged = false;
        for (int i = 0; i < bodyOffset.length; i++) {
            bodyOffset[i] = 0;
            bodyBox[i] = 0;
            hitOffset[i] = 0;
            hitBox[i] = 0;
        }
        actorId = 0;
        phaseTimer = 0;
        stepCounter = 0;
        kind = 0;
        bumpX = 0;
        gravity = 0;
        bumpY = 0;
        facingFlags = 0;
        statusFlags = 84;
        owner = null;
        frameRate = 1;
        spawnX = 0;
        spawnY = 0;
        spawnH = 0;
        params = null;
        comboStep = 0;
        animDone = false;
        resetAnimState();
        template = null;
        imageIds = null;
        animLoop = true;
        collisionOff = false;
        posX = 0;
        groundY = 0;
        posY = 0;
        velX = 0;
        velY = 0;
        vertVel = 0;
    }

    /**
     * True when any bit of the mask is set, so hasFlag(80) tests 16 or 64.
     */
    public final boolean hasFlag(int flag) {
        return (statusFlags & flag) != 0;
    }

    /**
     * Sets or clears every bit of the mask. Masks that include 16 or 64, such as finishAction's
     * 68, also make Game rebuild its actor list.
     */
    public final void setFlag(int flag, boolean on) {
        if (on) {
            statusFlags |= flag;
        } else {
            statusFlags &= ~flag;
        }
        if ((flag & 0x10) != 0 || (flag & 0x40) != 0) {
            Game.refreshActorList();
        }
    }

    /**
     * Reads column 0-4 of a state's row; for example, row 3, column 0 is state 3's action.
     */
    private int tableValue(int row, int column) {
        return stateTable[row * 5 + column];
    }

    /**
     * Returns the direction bits pointing from this actor toward other, with ties going left and
     * up. For example, other at a larger x and a smaller groundY gives flagRight|flagUp = 9.
     */
    private byte directionTo(Actor other) {
        byte result = 0;
        if (posX >= other.posX) {
            result = flagLeft;
        } else if (posX < other.posX) {
            result = flagRight;
        }
        if (groundY >= other.groundY) {
            result |= flagUp;
        } else if (groundY < other.groundY) {
            result |= flagDown;
        }
        return result;
    }

    /**
     * Sets up the player actor. It starts a fresh game, or carries stats over after a map change,
     * an in-map warp or a save load.
     */
    private void initPlayer() {
        stateTable = heroStates;
        comboStep = 9;
        setState((byte) 0);
        hitOffset[0] = -1;
        hitOffset[1] = -1;
        hitOffset[2] = 1;
        hitOffset[3] = 1;
        Game.comboCount = 0;
        if (!Game.mapChanged && !Game.warpInMap && !Game.loadingSave) {
            // fresh game
            player = this;
            Game.resetInventory();
            Game.resetQuests();
            Game.resetSkills();
            // Item 27 is also what the 4096 hotkey and the automatic low-health use spend.
            Game.addItem(0, 1, true);
            Game.addItem(27, 10, false);
            level = 1;
            Game.updatePlayerStats();
            refillHealth();
            refillEnergy();
        } else {
            // A warpX of -1 keeps the position loaded from level data.
            if (Game.warpX != -1) {
                posX = Game.warpX;
                groundY = Game.warpY;
                posY = groundY;
            }
            if (Game.loadingSave) {
                level = Game.savedLevel;
                hp = Game.savedHp;
                energy = Game.savedEnergy;
                maxEnergy = Game.savedMaxEnergy;
                maxHp = Game.savedMaxHp;
            } else {
                // player still refers to the previous player object here, which is why player =
                // this comes after the copy.
                level = player.level;
                hp = player.hp;
                energy = player.energy;
                maxEnergy = player.maxEnergy;
                maxHp = player.maxHp;
            }
            setFlag(1, Game.warpFacingLeft);
            if (Game.mapChanged) {
                Game.maxCombo = 0;
            }
            player = this;
        }
        // Clearing the transition flags makes the next initPlayer a fresh game unless changeMap or
        // a load sets them again.
        Game.warpInMap = false;
        Game.mapChanged = false;
        Game.warpX = -1;
        Game.warpY = -1;
    }

    /**
     * Reads movement and attack keys for the player. Without force it does nothing while a window
     * is open. A downed (flag 4) or held player is ignored with or without force.
     */
    public final void handleInput(boolean force) {
        if (!force && Game.screen().activeWindow() != null || hasFlag(4)) {
            return;
        }
        if (held) {
            return;
        }
        // Key 1 moves left, 2 right, 4 up and 8 down. Motion row 1 supplies the horizontal speed
        // and row 2 the depth speed, each signed by facingFlags in applyStepTable.
        if (Game.isKeyDown(1)) {
            facingFlags &= ~flagRight;
            facingFlags |= flagLeft;
            setFlag(1, true);
            applyStepTable(1);
            setAnimation(1, false, true);
        } else if (Game.isKeyDown(2)) {
            facingFlags &= ~flagLeft;
            facingFlags |= flagRight;
            setFlag(1, false);
            applyStepTable(1);
            setAnimation(1, false, true);
        }
        if (Game.isKeyDown(4)) {
            facingFlags &= ~flagDown;
            facingFlags |= flagUp;
            applyStepTable(2);
            setAnimation(1, false, true);
        } else if (Game.isKeyDown(8)) {
            facingFlags &= ~flagUp;
            facingFlags |= flagDown;
            applyStepTable(2);
            setAnimation(1, false, true);
        }
        // Releasing a key stops that axis. Once both axes are still, facing is cleared and idle is
        // queued.
        if (Game.isKeyReleased(4)) {
            facingFlags &= ~flagUp;
            velY = 0;
            if (velX == 0) {
                facingFlags = 0;
                queueState((byte) 0, true);
            }
        }
        if (Game.isKeyReleased(8)) {
            facingFlags &= ~flagDown;
            velY = 0;
            if (velX == 0) {
                facingFlags = 0;
                queueState((byte) 0, true);
            }
        }
        if (Game.isKeyReleased(1)) {
            facingFlags &= ~flagLeft;
            velX = 0;
            if (velY == 0) {
                facingFlags = 0;
                queueState((byte) 0, true);
            }
        }
        if (Game.isKeyReleased(2)) {
            facingFlags &= ~flagRight;
            velX = 0;
            if (velY == 0) {
                facingFlags = 0;
                queueState((byte) 0, true);
            }
        }
        // Key 16 queues the next combo state. Because setState only queues, the attack starts at
        // the next update's applyQueuedState. Hotkeys are read only while key 16 is up.
        if (Game.isKeyDown(16)) {
            if (!Game.attackLocked) {
                setState(comboStep);
            }
        } else {
            handleHotkeys();
        }
    }

    /**
     * Skill and item hotkeys. The first pressed key in this order acts and the method returns.
     * Nothing fires while the player is held or Game.attackLocked is set.
     */
    private void handleHotkeys() {
        if (held) {
            return;
        }
        if (!Game.attackLocked) {
            if (Game.isKeyPressed(128)) {
                Game.useSkillKey(128);
                return;
            }
            if (Game.isKeyPressed(256)) {
                Game.useSkillKey(256);
                return;
            }
            if (Game.isKeyPressed(512)) {
                Game.useSkillKey(512);
                return;
            }
            if (Game.isKeyPressed(1024)) {
                Game.useSkillKey(1024);
                return;
            }
            if (Game.isKeyPressed(2048)) {
                Game.useSkillKey(2048);
                return;
            }
            if (Game.isKeyPressed(4096)) {
                // Key 4096 uses item 27. Key 8192 uses the item in quickSlots[1] when that slot
                // holds more than 0.
                Game.clearInput();
                Game.useItem(Game.itemDefs[27]);
                return;
            }
            if (Game.isKeyPressed(8192)) {
                Game.clearInput();
                if (Game.quickSlots[1] > 0) {
                    Game.useItem(Game.itemDefs[Game.quickSlots[1]]);
                }
            }
        }
    }

    /**
     * True during state 11, or once the current attack has struck someone. updatePlayer uses it to
     * keep the combo alive.
     */
    private boolean isBusy() {
        return state == 11 || victims.size > 0;
    }

    /**
     * Runs once per tick for the player, after update() has committed the queued state. It clamps
     * stats, handles regeneration and combo timing and applies a pending hit. It then runs the
     * state switch and moves the actor.
     */
    private void updatePlayer() {
        if (cooldown > 0) {
            cooldown--;
        }
        // Clamps through the static player, which is this actor once initPlayer has run.
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        }
        if (player.energy > player.maxEnergy) {
            player.energy = player.maxEnergy;
        }
        // Below a third of max health, item 27 is used automatically; maxHp 300 triggers at 99 or
        // less.
        if (player.hp < player.maxHp / 3) {
            Game.useItem(Game.itemDefs[27]);
        }
        // idleTicks must reach 101 before the check passes, so a tenth of maxEnergy is restored
        // every 101 ticks; maxEnergy 50 gives 5.
        if (++idleTicks > 100) {
            player.energy += player.maxEnergy / 10;
            if (player.energy > player.maxEnergy) {
                player.energy = player.maxEnergy;
            }
            idleTicks = 0;
        }
        checkCollisions();
        // A landed hit restarts the combo window. Once comboTimer passes 20 without a new hit,
        // comboStep returns to 9.
        if (isBusy()) {
            Game.comboTimer = 0;
            Game.comboActive = true;
        }
        if (Game.comboActive) {
            Game.comboTimer++;
            if (Game.comboTimer > 20) {
                Game.comboActive = false;
                comboStep = 9;
            }
        }
        Game.updateHud();
        // A pending hit from another actor is applied here. Hits from the player's own projectiles
        // (owner == this) are skipped but still cleared.
        if (engaged) {
            if (attacker.owner != this) {
                comboStep = 9;
                if (attacker.stateTable != null) {
                    // Column 1 of the attacker's current row is its attack type. Type 3 launches
                    // (state 5, with the horizontal speed cut), 2 knocks down (state 3), 1
                    // flinches into 16 and other types into 15. A player already in state 3, 4 or
                    // 5 is knocked down again.
                    byte attackType = attacker.stateTable[attacker.state * 5 + 1];
                    // The player turns to face the attacker: flag 1 becomes the opposite of the
                    // attacker's flag 1.
                    facingFlags = attacker.hasFlag(1) ? flagRight : flagLeft;
                    setFlag(1, !attacker.hasFlag(1));
                    boolean reeling = state == 5 || state == 3 || state == 4;
                    if (!reeling) {
                        if (attackType == 3) {
                            setState((byte) 5);
                            velX = 0;
                        } else if (attackType != 2) {
                            if (attackType == 1) {
                                setState((byte) 16);
                            } else {
                                setState((byte) 15);
                            }
                        } else {
                            setState((byte) 3);
                        }
                    } else {
                        setState((byte) 3);
                    }
                } else if (attacker.kind == 60) {
                    setState((byte) 16);
                } else {
                    setState((byte) 3);
                }
                // Damage comes after the reaction is queued. A kill then overrides the reaction
                // with state 3, since the last queued state wins.
                applyDamage(attacker, this);
                Game.comboCount = 0;
                // stepCounter and phaseTimer restart so that state timers run from the hit.
                stepCounter = 0;
                phaseTimer = 0;
                checkDeath();
                if (hasFlag(4)) {
                    setState((byte) 3);
                }
            }
            engaged = false;
            attacker = null;
            // Commits the reaction now, since update() already applied its queued state for this
            // frame before updatePlayer ran.
            applyQueuedState();
        }
        // Levels the player up whenever experience has reached the threshold, refilling health and
        // energy.
        advanceLevel();
        if (pauseTimer > 0) {
            pauseTimer--;
        }
        // States 0-2 take input. States 3, 4 and 5 wait for a landing. State 7 leads to 6 or, when
        // downed, to 8, which ends the game. States 9-14 are the combo attacks, 15 and 16
        // flinches, and 17-22 spawn shots or dash.
        switch (state) {
            case 0:
                handleInput(true);
                break;
            case 1:
            case 2:
                handleInput(true);
                break;
            case 3:
                // State 3 lands only while falling (vertVel > 0). States 4 and 5 below also accept
                // vertVel 0, so a row with no vertical impulse lands at once.
                if (posY >= groundY && vertVel > 0) {
                    posY = groundY;
                    setState((byte) 4);
                }
                break;
            case 4:
                if (posY >= groundY && vertVel >= 0) {
                    posY = groundY;
                    setState((byte) 7);
                }
                break;
            case 5:
                if (posY >= groundY && vertVel >= 0) {
                    posY = groundY;
                    setState((byte) 4);
                }
                break;
            case 6:
                if (animDone) {
                    setState((byte) 0);
                }
                break;
            case 7:
                hitCount = 0;
                if (animDone) {
                    if (hasFlag(4)) {
                        setState((byte) 8);
                        break;
                    }
                    // Ten ticks of pauseTimer keep the player from being hit while state 6 plays.
                    pauseTimer = 10;
                    setState((byte) 6);
                }
                break;
            case 8:
                if (animDone) {
                    Game.gameOver = true;
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                // hitstop, set at the first frame of an attack, is the hitstop length given to
                // enemies it hits: 2 for states 11 and 12, 1 for the rest.
                if (stepCounter == 0) {
                    if (state == 12) {
                        hitstop = 2;
                    } else if (state == 11) {
                        hitstop = 2;
                    } else {
                        hitstop = 1;
                    }
                }
                // State 12 clears victims at frame 7 for a second hit, with a stronger 4-frame
                // hitstop.
                if (state == 12) {
                    if (stepCounter == 7) {
                        victims.clear();
                        hitstop = 4;
                    }
                    if (stepCounter == 10) {
                        Game.playSound(8, 0);
                    }
                }
                // While cooldown runs (state 19 sets it to 500), attacks 9-12 clear victims on one
                // more frame, so each lands an extra hit; state 12 gets two.
                if (cooldown > 0) {
                    if (state == 9) {
                        if (stepCounter == 4) {
                            victims.clear();
                        }
                    } else if (state == 10) {
                        if (stepCounter == 3) {
                            victims.clear();
                        }
                    } else if (state == 11) {
                        if (stepCounter == 4) {
                            victims.clear();
                        }
                    } else if (state == 12) {
                        if (stepCounter == 5) {
                            victims.clear();
                        }
                        if (stepCounter == 9) {
                            victims.clear();
                        }
                    }
                }
                // Sub-frame speed from stepTable. For example, comboStep 10 uses row 1, whose
                // sub-frame 3 steps back 1 px.
                if (getSubFrame() < stepTable[comboStep - 9].length) {
                    velX = stepTable[comboStep - 9][getSubFrame()];
                    if (hasFlag(1)) {
                        velX = (short) -velX;
                    }
                }
                // A connecting attack advances the combo 9, 10, 11, 12 and back to 9 when its
                // animation ends. It then re-reads input so a held move key takes over at once.
                if (isBusy()) {
                    if (animDone) {
                        if (comboStep + 1 > 12) {
                            comboStep = 9;
                        } else {
                            comboStep++;
                        }
                        setState((byte) 0);
                        handleInput(true);
                        break;
                    }
                    // Past action 1, the skill hotkeys are read again during a connecting attack.
                    if (getAction() > 1) {
                        handleHotkeys();
                        if (queuedState != state) {
                            Game.attackCount += 2;
                        }
                    }
                    break;
                }
                // An attack that struck nobody resets the combo to its first attack.
                if (animDone) {
                    comboStep = 9;
                    setState((byte) 0);
                    handleInput(true);
                }
                handleHotkeys();
                break;
            case 15:
            case 16:
                if (animDone) {
                    setState((byte) 0);
                }
                break;
            case 17:
                // Shots of kinds 69 and 70 appear at frames 3 and 7. They are placed 65 and 95 px
                // to the side chosen by flag 1 and 20 px above the drawn height, at the player's
                // level.
                if (stepCounter == 3) {
                    int offset = -65;
                    if (hasFlag(1)) {
                        offset = 65;
                    }
                    Actor shot = Game.spawnActor(69, 0, true, this);
                    shot.posX = posX + offset;
                    shot.posY = posY - 20;
                    shot.setLevel(level);
                    Game.attackCount++;
                }
                if (stepCounter == 7) {
                    int offset = -95;
                    if (hasFlag(1)) {
                        offset = 95;
                    }
                    Actor shot = Game.spawnActor(70, 0, true, this);
                    shot.posX = posX + offset;
                    shot.posY = posY - 20;
                    shot.setLevel(level);
                    Game.attackCount++;
                }
                if (animDone) {
                    comboStep = 9;
                    setState((byte) 0);
                }
                break;
            case 18:
                // Kind 71 starts at frame 2 on one side and kind 72 at frame 12 on the other, both
                // on the drawn height. Kind 72 takes the opposite of the player's flag 1.
                if (stepCounter == 2) {
                    int offset = 65;
                    if (hasFlag(1)) {
                        offset = -65;
                    }
                    Actor shot = Game.spawnActor(71, 0, true, this);
                    shot.posX = posX + offset;
                    shot.posY = posY;
                    shot.groundY = posY;
                    shot.setLevel(level);
                    Game.attackCount++;
                }
                if (stepCounter == 12) {
                    int offset = 65;
                    if (!hasFlag(1)) {
                        offset = -65;
                    }
                    Actor shot = Game.spawnActor(72, 0, true, this);
                    shot.posX = posX + offset;
                    shot.posY = posY;
                    shot.groundY = posY;
                    if (player.hasFlag(1)) {
                        shot.setFlag(1, false);
                    } else {
                        shot.setFlag(1, true);
                    }
                    shot.setLevel(level);
                    Game.attackCount++;
                }
                if (animDone) {
                    comboStep = 9;
                    setState((byte) 0);
                }
                break;
            case 19:
                // Each tick of state 19 sets cooldown to 500, so the count runs down from 500 once
                // the state ends. The kind 75 effect spawned at frame 0 lasts until then. charging
                // holds only while this state's animation plays.
                cooldown = 500;
                if (stepCounter == 0) {
                    spawnEffect(this, 75, 0);
                    charging = true;
                    Game.attackCount++;
                }
                if (animDone) {
                    charging = false;
                    comboStep = 9;
                    setState((byte) 0);
                }
                break;
            case 20:
                // Frame 13 spawns kind 60 with action 1, which fans out more shots itself. Frames
                // 19-38 drop one kind 60 shot per tick at a random offset of up to 80 px, applied
                // to both x and height. Frames 44-48 lunge 4 px per tick.
                if (stepCounter == 13) {
                    Actor shot = Game.spawnActor(60, 1, true, this);
                    shot.setLevel(level);
                    Game.attackCount++;
                }
                if (stepCounter > 18 && stepCounter <= 38) {
                    Actor shot = Game.spawnActor(60, 0, true, this);
                    int offset = Game.random(-80, 80);
                    if (hasFlag(1)) {
                        offset = -offset;
                    }
                    shot.posX = posX + offset;
                    shot.posY = posY + offset;
                    shot.groundY = posY;
                    shot.setLevel(level);
                    Game.attackCount++;
                } else if (stepCounter > 43 && stepCounter < 49) {
                    if (hasFlag(1)) {
                        velX = -4;
                    } else {
                        velX = 4;
                    }
                } else {
                    velX = 0;
                }
                if (animDone) {
                    comboStep = 9;
                    setState((byte) 0);
                }
                break;
            case 21:
                // Wind-up speeds rise from 0 to 6 over frames 0-6. Frames 7-11 dash at 130 - 10 *
                // frame, giving 60, 50, 40, 30 and 20 px. After that the actor stops and clears
                // victims on even frames for repeated hits.
                if (stepCounter < 7) {
                    if (hasFlag(1)) {
                        velX = (short) -stepCounter;
                    } else {
                        velX = stepCounter;
                    }
                } else if (stepCounter < 12) {
                    if (stepCounter == 8) {
                        Game.playSound(8, 0);
                    }
                    if (hasFlag(1)) {
                        velX = (short) -(130 - stepCounter * 10);
                    } else {
                        velX = (short) (130 - stepCounter * 10);
                    }
                } else {
                    if (stepCounter % 2 == 0) {
                        victims.clear();
                    }
                    velX = 0;
                }
                if (stepCounter == 0) {
                    hitstop = 1;
                    charging = true;
                    Game.attackCount++;
                }
                if (animDone) {
                    charging = false;
                    comboStep = 9;
                    setState((byte) 0);
                }
                break;
            case 22:
                // Same as state 21, except that updateEnemy's long hitstop for frames 8-11 checks
                // only state 21.
                if (stepCounter < 7) {
                    if (hasFlag(1)) {
                        velX = (short) -stepCounter;
                    } else {
                        velX = stepCounter;
                    }
                } else if (stepCounter < 12) {
                    if (stepCounter == 8) {
                        Game.playSound(8, 0);
                    }
                    if (hasFlag(1)) {
                        velX = (short) -(130 - stepCounter * 10);
                    } else {
                        velX = (short) (130 - stepCounter * 10);
                    }
                } else {
                    if (stepCounter % 2 == 0) {
                        victims.clear();
                    }
                    velX = 0;
                }
                if (stepCounter == 0) {
                    hitstop = 1;
                    charging = true;
                    Game.attackCount++;
                }
                if (animDone) {
                    charging = false;
                    comboStep = 9;
                    setState((byte) 0);
                }
                break;
            default:
                if (animDone) {
                    setState((byte) 0);
                }
                break;
        }
        moveWithCollision();
        // 310 is the lowest ground line the player may reach, enforced after movement.
        if (groundY > 310) {
            groundY = 310;
            posY = 310;
        }
    }

    /**
     * Spawns an effect on owner's ground line with owner's level and home point, runs its
     * onSpawned setup and assigns owner afterwards.
     */
    private static void spawnEffect(Actor owner, int kind, int animIndex) {
        Actor effect = Game.spawnActor(kind, animIndex, false, owner);
        effect.level = owner.level;
        effect.posX = owner.posX;
        effect.posY = owner.groundY;
        effect.groundY = owner.groundY;
        effect.spawnX = (short) owner.posX;
        effect.spawnY = (short) owner.groundY;
        effect.spawnH = (short) owner.groundY;
        effect.onSpawned();
        effect.owner = owner;
    }

    /**
     * Per-tick logic for kind 58. Clearing victims on even frames lets it hit the same actor every
     * 2 ticks, and it ends when its animation does.
     */
    private void updateBlast() {
        if (stepCounter % 2 == 0) {
            victims.clear();
        }
        // high nibble: frame to play on, low nibble: sound id
        byte sound = stateTable[state * 5 + 4];
        // Only bytes above 15 carry a sound, so frame 0 cannot have one. For example, 0x35 (53)
        // plays sound 5 at frame 3. Bytes with bit 7 set read as negative and play nothing.
        if (sound > 15 && stepCounter == (sound >> 4 & 0xf)) {
            Game.playSound(sound & 0xf, Game.soundMode);
        }
        if (animDone) {
            finishAction();
        }
    }

    /**
     * Kind 62 stays 1 px above its owner's ground line and ends once the owner's cooldown has run
     * out.
     */
    private void followOwner() {
        if (owner != null) {
            posX = owner.posX;
            posY = owner.groundY - 1;
            groundY = owner.groundY - 1;
        }
        if (owner != null && owner.cooldown <= 0) {
            finishAction();
        }
    }

    /**
     * Per-tick logic for enemies. It registers hits and applies a pending hit with its reaction
     * and hitstop, then runs the AI and the state machine.
     */
    private void updateEnemy() {
        checkCollisions();
        if (alerted && animDone) {
            alerted = false;
        }
        if (engaged) {
            // Attackers without a state table count as attack type 1.
            byte attackType = attacker.stateTable != null ? attacker.stateTable[attacker.state * 5 + 1] : 1;
            // Enemies whose table lacks state 15 or 16 do not flinch. They react only when already
            // in state 3, 4 or 5, or when a type 3 hit can launch them.
            boolean cannotFlinch = tableValue(15, 0) == -1 || tableValue(16, 0) == -1;
            facingFlags = attacker.hasFlag(1) ? flagRight : flagLeft;
            // The enemy turns toward the attacker: flag 1 is set when the attacker is to its left.
            setFlag(1, attacker.posX < posX);
            applyDamage(attacker, this);
            checkDeath();
            boolean reeling = state == 5 || state == 3 || state == 4;
            // A killed enemy with no state 3 row drops straight to state 7 with a sound. Otherwise
            // it is knocked into state 3 and hitCount grows.
            if (hasFlag(4)) {
                if (tableValue(3, 0) == -1) {
                    Game.playSound(8, 0);
                    setState((byte) 7);
                } else {
                    hitCount++;
                    setState((byte) 3);
                }
            } else if (attackType != 2 && attacker.kind != 60) {
                if (attackType == 3) {
                    if (cannotFlinch) {
                        if (reeling) {
                            if (hitCount > 0) {
                                hitCount--;
                            }
                            setState((byte) 5);
                        } else if (tableValue(5, 0) != -1 && motionRow(tableValue(5, 0))[2] != 0) {
                            setState((byte) 5);
                        }
                    } else if (motionRow(tableValue(5, 0))[2] == 0) {
                        setState((byte) 16);
                    } else {
                        setState((byte) 5);
                    }
                } else if (attackType == 0) {
                    if (cannotFlinch) {
                        if (reeling) {
                            setState((byte) 3);
                        }
                    } else if (reeling) {
                        setState((byte) 3);
                    } else {
                        setState((byte) 15);
                    }
                } else if (attackType == 1) {
                    if (cannotFlinch) {
                        if (reeling) {
                            setState((byte) 3);
                        }
                    } else if (reeling) {
                        setState((byte) 3);
                    } else {
                        setState((byte) 16);
                    }
                } else if (attackType == 4) {
                    if (cannotFlinch) {
                        if (reeling) {
                            setState((byte) 3);
                        }
                    } else {
                        // Type 4 throws the enemy into state 17 with a bumpX of 3 px, signed by
                        // its current velX.
                        setState((byte) 17);
                        if (velX < 0) {
                            bumpX = -3;
                        } else {
                            bumpX = 3;
                        }
                    }
                } else if (cannotFlinch) {
                    if (reeling) {
                        setState((byte) 3);
                    }
                } else if (reeling) {
                    setState((byte) 3);
                } else {
                    setState((byte) 15);
                }
            } else if (cannotFlinch) {
                if (reeling) {
                    setState((byte) 3);
                }
            } else if (reeling) {
                setState((byte) 3);
            } else if (motionRow(tableValue(3, 0))[2] == 0) {
                setState((byte) 16);
            } else {
                setState((byte) 3);
            }
            // Hitstop: the attacker's hitstop becomes the number of frames update() skips for
            // the victim, and the attacker freezes at least as long. The fast frames 8-11 of the
            // attacker's state 21 freeze the victim for 15.
            if (attacker != null) {
                if (attacker.state == 21) {
                    if (attacker.stepCounter > 7 && attacker.stepCounter < 12) {
                        hitstopTimer = 15;
                    } else if (attacker.hitstop > 0) {
                        hitstopTimer = attacker.hitstop;
                        if (attacker.hitstopTimer < attacker.hitstop) {
                            attacker.hitstopTimer = attacker.hitstop;
                        }
                    }
                } else if (attacker.hitstop > 0) {
                    hitstopTimer = attacker.hitstop;
                    if (attacker.hitstopTimer < attacker.hitstop) {
                        attacker.hitstopTimer = attacker.hitstop;
                    }
                }
            }
            engaged = false;
            attacker = null;
            // Commits the reaction before updateStateMachine, so the state switch below already
            // sees it.
            applyQueuedState();
        }
        updateStateMachine();
    }

    /**
     * Marks the actor downed and knocks it into state 3.
     */
    public final void stagger() {
        setFlag(4, true);
        setState((byte) 3);
    }

    /**
     * Brings an actor back. It clears 84 (64|16|4) so the actor updates, draws and counts as
     * alive, queues idle, and refills health and energy.
     */
    public final void resetToIdle() {
        setState((byte) 0);
        setFlag(84, false);
        refillHealth();
        refillEnergy();
    }

    /**
     * Spawns kind 1 with action 7 at the given point. Its onSpawned then picks the real action
     * from owner's attacker.
     */
    private static Actor spawnHitFlash(Actor owner, int x, int y, int ground) {
        Actor beam = Game.spawnActor(1, 7, false, owner);
        beam.posX = x;
        beam.posY = y;
        beam.groundY = ground;
        beam.onSpawned();
        return beam;
    }

    /**
     * Chooses the flash for the attack that hit owner. The player's states 9, 10, 11, 12, 17, 18
     * and 21 map to actions 0, 1, 6, 3, 4, 5 and 2, and anything else to 7. It needs
     * owner.attacker to still be set, which holds because applyDamage runs before the victim
     * clears attacker.
     */
    private void initHitFlash() {
        facingFlags |= owner.hasFlag(1) ? flagLeft : flagRight;
        setFlag(1, !owner.hasFlag(1));
        if (owner.attacker != null) {
            byte attackerState = owner.attacker.state;
            if (owner.attacker == player) {
                if (attackerState == 9) {
                    setAction(0, true);
                    return;
                }
                if (attackerState == 10) {
                    setAction(1, true);
                    return;
                }
                if (attackerState == 11) {
                    setAction(6, true);
                    return;
                }
                if (attackerState == 12) {
                    setAction(3, true);
                    return;
                }
                if (attackerState == 17) {
                    setAction(4, true);
                    return;
                }
                if (attackerState == 18) {
                    setAction(5, true);
                    return;
                }
                if (attackerState == 21) {
                    setAction(2, true);
                    return;
                }
                setAction(7, true);
                return;
            }
            setAction(7, true);
        }
    }

    /**
     * Removes the flash (64|4) once its animation ends.
     */
    private void updateHitFlash() {
        if (animDone) {
            setFlag(68, true);
        }
    }

    /**
     * Spawns kind 2 to show amount, storing it in hp and the critical mark in engaged for draw,
     * plus a hit flash at the same point.
     */
    private static Actor spawnDamageNumber(Actor owner, int amount, boolean critical) {
        Actor number = Game.spawnActor(2, 0, false, owner);
        number.hp = amount;
        number.engaged = critical;
        number.onSpawned();
        // bodyCoord gives owner's body edges on the current frame; absolute values over 80 mean a
        // wide body.
        int left = number.owner.bodyCoord(0, false);
        int right = number.owner.bodyCoord(2, false);
        if (left < 0) {
            left = -left;
        }
        if (right < 0) {
            right = -right;
        }
        // Narrow or non-hostile owners get the number at their own position. A wide hostile owner
        // gets it 30 px beside the player, on the side set by the player's flag 1.
        if (left <= 80 && right <= 80 || (number.owner.template.flags & 4) == 0) {
            number.copyPosition(number.owner);
        } else {
            number.copyPosition(player);
            if (player.hasFlag(1)) {
                number.posX -= 30;
            } else {
                number.posX += 30;
            }
        }
        number.facingFlags |= number.owner.hasFlag(1) ? flagLeft : flagRight;
        number.setFlag(1, number.owner.hasFlag(1));
        // Moved 10 px down in depth and drawn 46 px above that line.
        number.groundY += 10;
        number.posY = number.groundY - 46;
        // Restarting the current action with force loads its velocities from the motion row.
        number.setAction(number.getAction(), true);
        spawnHitFlash(number.owner, number.posX, number.posY, number.groundY);
        return number;
    }

    /**
     * Action 0 lasts until stepCounter reaches 2. Action 1 then copies image slot 1 into slot 0,
     * so the digits come from the second image, until its own stepCounter reaches 6 and it is
     * removed.
     */
    private void updateDamageNumber() {
        switch (getAction()) {
            case 0:
                if (stepCounter == 2) {
                    setAction(1, true);
                    stepCounter = 0;
                }
                break;
            case 1:
                imageIds[0] = imageIds[1];
                if (stepCounter == 6) {
                    setFlag(68, true);
                    stepCounter = 0;
                }
                break;
            default:
                break;
        }
        moveWithCollision();
    }

    /**
     * Prepares a warp and switches screen state. Map ids of 6 and above go to the end screen.
     * Another map of 0 or above sets mapChanged. The same map or a negative id warps within the
     * map to warpPoint. These flags choose the branch in initPlayer.
     */
    private static void changeMap(boolean altTransition, boolean transitionBit, short mapId, short warpPoint, int x,
            int y, boolean facingLeft) {
        Game.warpX = x;
        Game.warpY = y;
        Game.nextWarpPoint = warpPoint;
        Game.nextMapId = mapId;
        Game.warpFacingLeft = facingLeft;
        Game.clearInput();
        // Transition mode is 4, or 5 with altTransition, and transitionBit adds bit 2; both true
        // give 7.
        int mode = 4;
        if (altTransition) {
            mode = 5;
        }
        if (transitionBit) {
            mode |= 2;
        }
        if (mapId >= 6) {
            Game.setLoading(false);
            Game.screen().changeState(GameScreen.END, mode, null);
            return;
        }
        if (Game.currentMapId != mapId && mapId >= 0) {
            Game.mapChanged = true;
            Game.screen().changeState(GameScreen.LOAD, mode, null);
            return;
        }
        Game.warpPointId = warpPoint;
        Game.warpInMap = true;
        Game.screen().changeState(GameScreen.LOAD, mode, null);
    }

    /**
     * Commits queuedState if the actor has a table and that state's action is 0 or above. A state
     * whose action is -1 stays queued and is retried each tick until something replaces it.
     */
    private void applyQueuedState() {
        if (queuedState >= 0 && stateTable != null) {
            byte action = stateTable[queuedState * 5];
            if (action >= 0) {
                stepCounter = 0;
                prevState = state;
                state = queuedState;
                // setAnimation inside setAction sets animLoop to true, so the table's loop byte
                // has to be applied after this call.
                setAction(action, queuedForce);
                victims.clear();
                animLoop = stateTable[queuedState * 5 + 4] == 1;
                queuedState = -1;
            }
        }
    }

    /**
     * Only stores the request, so of several calls in one tick the last one wins. Negative states
     * and actors without a table are ignored.
     */
    private void queueState(byte next, boolean force) {
        if (next >= 0 && stateTable != null) {
            queuedState = next;
            queuedForce = force;
        }
    }

    /**
     * Queues with force, so the animation restarts even when the new state plays the current
     * action.
     */
    public final void setState(byte next) {
        queueState(next, true);
    }

    /**
     * Plays the action, and reloads velocities from its motion row when force is set.
     */
    public final void setAction(int action, boolean force) {
        setAnimation(action, force, true);
        if (force || getAction() != action) {
            applyStepTable(action);
        }
    }

    /**
     * Motion rows are five bytes: a mask, then velX, velY, vertVel and gravity. Mask bits 1, 2, 4
     * and 8 choose which values load. velX flips when facing left or mirrored, and velY when
     * facing up. For example, mask 5 loads velX and vertVel and leaves velY and gravity as they
     * were.
     */
    private void applyStepTable(int action) {
        byte[] motion = template.motion;
        int base = action * 5;
        byte mask = motion[base];
        if ((mask & 1) != 0) {
            velX = motion[1 + base];
            if ((facingFlags & flagLeft) != 0 || hasFlag(1)) {
                velX = (short) -velX;
            }
        }
        if ((mask & 2) != 0) {
            velY = motion[2 + base];
        }
        if ((mask & 4) != 0) {
            vertVel = motion[3 + base];
        }
        if ((mask & 8) != 0) {
            gravity = motion[4 + base];
        }
        if ((facingFlags & flagUp) != 0 && (mask & 2) != 0) {
            velY = (short) -velY;
        }
        // Any knockback bump ends when a new action starts.
        bumpX = 0;
    }

    /**
     * Returns the four motion values without the mask and without facing signs: [0] velX, [1]
     * velY, [2] vertVel, [3] gravity, in a new array each call.
     */
    private byte[] motionRow(int action) {
        byte[] motion = template.motion;
        int base = action * 5;
        return new byte[]{motion[1 + base], motion[2 + base], motion[3 + base], motion[4 + base]};
    }

    /**
     * Hit detection with this actor as the victim. other is the attacker, and other.victims
     * lists the actors its current attack has already hit. An attack hits a given actor once until
     * that list is cleared, which is why attack states call victims.clear() on chosen frames to
     * land extra hits.
     */
    private void checkCollisions() {
        for (int i = 0; i < Game.actorCount; i++) {
            Actor other = Game.actors[i];
            int selfHostile = (template.flags & 4) != 0 ? 1 : 0;
            int otherHostile = (other.template.flags & 4) != 0 ? 1 : 0;
            // A hit needs all of these: a different actor, no pause on this one, template flag 8
            // on this one, opposite hostility (template flag 4 on exactly one side), ground
            // positions within 240 x 320, and an overlap of the other's attack bounds with this
            // actor's body bounds.
            if (other != this && pauseTimer <= 0 && (template.flags & 8) != 0 && (selfHostile ^ otherHostile) != 0
                    && inRange(other.posX, other.groundY, posX, groundY, 240, 320)
                    && overlaps(other.computeAttackBounds(other.hasFlag(1)), computeBodyBounds(hasFlag(1)))) {
                // An attacker that has already hit this actor ends the scan for this tick.
                if (other.victims.indexOf(this) != -1) {
                    return;
                }
                // Depth must also match: the attack row's column 2 is 1, the ground lines are
                // within 12 px, or the attacker is charging. Only one hit registers per tick,
                // because engaged stays set until the victim's update consumes it.
                if ((other.stateTable != null && other.tableValue(other.state, 2) == 1 || isYClose(other)
                        || other.charging) && !engaged) {
                    engaged = true;
                    attacker = other;
                    // Summoned attackers record no victims, so they can hit again on the next
                    // tick.
                    if (!other.summoned) {
                        other.victims.add(this);
                    }
                    if (Game.bossActors.indexOf(this) != -1) {
                        for (int j = 0; j < Game.bossActors.size; j++) {
                            ((Actor) Game.bossActors.get(j)).pushed = false;
                        }
                        pushed = true;
                    }
                    // Hits by the player or its projectiles raise the combo count, replay the
                    // combo indicator and track the best combo.
                    if (other == player || other.owner == player) {
                        Game.comboIdleTime = 0;
                        Game.comboCount++;
                        Game.comboIndicator.setAction(2, true);
                        if (Game.comboCount > Game.maxCombo) {
                            Game.maxCombo = Game.comboCount;
                        }
                    }
                    other.alerted = true;
                    return;
                }
            }
        }
    }

    private void resetSubState() {
        stepCounter = 0;
        aiMode = 0;
    }

    /**
     * Starts the patrol wait, or picks an attack at once right after state 6.
     */
    private void beginPatrol() {
        if (prevState == 6) {
            stepCounter = 8;
            chooseAttack();
            return;
        }
        stepCounter = 0;
        aiMode = 1;
    }

    /**
     * Heads home only once an attack has been chosen before, since attackKind starts at -1.
     */
    private void beginRetreat() {
        if (attackKind != -1) {
            stepCounter = 0;
            aiMode = 5;
        }
    }

    /**
     * Picks a random attack state the table has: 9-12, plus 20 for tables of more than 20 rows. A
     * roll of 20 is rerolled among 9-12 with 30% odds. After 42 tries without a match it keeps the
     * last roll.
     */
    private void chooseAttack() {
        aiMode = 2;
        stepCounter = 0;
        attackKind = 9;
        byte[] choices = {9, 10, 11, 12};
        if (stateTable.length / 5 > 20) {
            choices = new byte[]{9, 10, 11, 12, 20};
        }
        int tries = 0;
        do {
            attackKind = choices[Game.random(0, choices.length - 1)];
            if (attackKind == 20 && Game.random(0, 99) < 30) {
                attackKind = choices[Game.random(0, 3)];
            }
            if (tableValue(attackKind, 0) != -1) {
                return;
            }
        } while (tries++ <= 40);
    }

    /**
     * Queues and commits the attack at once, then waits in mode 3 until the enemy is idle again.
     */
    private void executeAttack() {
        queueState(attackKind, true);
        aiMode = 3;
        applyQueuedState();
    }

    private void beginWait() {
        stepCounter = 0;
        aiMode = 6;
    }

    /**
     * True within 15 px of the home point on both axes.
     */
    private boolean isNearHome() {
        int dx = posX - spawnX;
        int dy = groundY - spawnH;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        return dy < 16 && dx < 16;
    }

    /**
     * Enemy decisions, made by aiMode and only in states 0-2.
     */
    private void updateAI() {
        if (state == 0 || state == 1 || state == 2) {
            if (aiMode == 0) {
                // A player within 220 x 320 of the home point starts a patrol; otherwise an enemy
                // away from home heads back.
                if (inRange(spawnX, spawnH, player.posX, player.groundY, 220, 320)) {
                    beginPatrol();
                } else if (!isNearHome()) {
                    beginRetreat();
                }
            } else if (aiMode == 1) {
                // stepCounter counts from beginPatrol, and after 10 ticks an attack is chosen.
                if (stepCounter >= 10) {
                    chooseAttack();
                }
            } else if (aiMode == 2) {
                int distX = player.posX - posX;
                if (distX < 0) {
                    distX = -distX;
                }
                // Reach comes from the attack's row: column 3 times 10 px, with the same reach in
                // depth when column 2 is 1 and 12 px otherwise. A column 3 of 5 gives 50 px.
                int reachX = tableValue(attackKind, 3) * 10;
                int reachY = tableValue(attackKind, 2) == 1 ? reachX : 12;
                int roll = Game.random(0, 99);
                if (isNear(player, reachX, reachY)) {
                    // In reach, 80% of rolls act: a player within 30 x 12 gets a 20% sidestep
                    // away, and otherwise the enemy attacks. The other 20% walk distX / walk speed
                    // steps toward the player, 30% of them reversed, and then wait.
                    if (roll < 80) {
                        int dodgeRoll = Game.random(0, 99);
                        if (isNear(player, 30, 12) && dodgeRoll < 20) {
                            facingFlags = directionTo(player);
                            facingFlags ^= 0xf;
                            moveTowardTarget(8);
                            stepCounter = 0;
                        } else {
                            executeAttack();
                        }
                    } else {
                        facingFlags = directionTo(player);
                        byte[] walk = motionRow(tableValue(1, 0));
                        // A walk row with no speed counts as 4, so the division has a nonzero
                        // divisor; distX 100 at speed 4 gives 25 steps.
                        walk[0] = walk[0] == 0 ? 4 : walk[0];
                        if (Game.random(0, 99) < 30) {
                            facingFlags ^= 0xf;
                        }
                        moveTowardTarget(distX / walk[0]);
                        beginWait();
                    }
                } else {
                    // Out of reach, a player within 30 x 12 gets a 4-step move, 20% of them
                    // reversed. Rolls under 90 approach for distance / speed steps, cut by a
                    // random 2-6 when 40 px or more away, with a 30% chance to flip the depth
                    // direction. The rest reset to mode 0.
                    int dodgeRoll = Game.random(0, 99);
                    if (isNear(player, 30, 12) && dodgeRoll < 20) {
                        if (Game.random(0, 99) < 20) {
                            facingFlags ^= 0xf;
                            moveTowardTarget(4);
                        } else {
                            moveTowardTarget(4);
                        }
                    } else if (dodgeRoll < 90) {
                        facingFlags = directionTo(player);
                        byte walkSpeed = motionRow(tableValue(1, 0))[0];
                        byte step = walkSpeed == 0 ? 4 : walkSpeed;
                        int steps = Game.distance(player.posX, player.groundY, posX, groundY) / step;
                        if (Game.random(0, 99) < 30) {
                            facingFlags ^= flagUp | flagDown;
                        }
                        if (distX < 40) {
                            moveTowardTarget(steps);
                        } else {
                            moveTowardTarget(steps / Game.random(2, 6));
                        }
                        beginWait();
                    } else {
                        resetSubState();
                    }
                }
            } else if (aiMode == 3) {
                // Modes 3 and 4 end once the attack has finished and the enemy is idle.
                if (state == 0) {
                    resetSubState();
                }
            } else if (aiMode == 4) {
                if (state == 0) {
                    resetSubState();
                }
            } else if (aiMode == 5) {
                // Heading home walks at the current action's speed and at the depth step of state
                // 2's action. Each axis stops once within one step of home.
                if (inRange(spawnX, spawnH, player.posX, player.groundY, 220, 320)) {
                    resetSubState();
                } else if (!isNearHome()) {
                    if (state != 1) {
                        setState((byte) 1);
                    }
                    byte[] moveData = motionRow(getAction());
                    byte stepY = motionRow(tableValue(2, 0))[1];
                    if (posX > spawnX + moveData[0]) {
                        velX = (short) -moveData[0];
                    } else if (posX < spawnX - moveData[0]) {
                        velX = (short) moveData[0];
                    } else {
                        velX = 0;
                    }
                    if (groundY - stepY > spawnH) {
                        velY = (short) -stepY;
                    } else if (groundY + stepY < spawnH) {
                        velY = (short) stepY;
                    } else {
                        velY = 0;
                    }
                } else {
                    setState((byte) 0);
                    phaseTimer = 0;
                    resetSubState();
                }
            } else if (aiMode == 6) {
                // Counts down the walk steps. At zero the enemy holds while within 10 x 10 of the
                // player, because the ++ undoes the --, and goes idle otherwise.
                phaseTimer--;
                if (phaseTimer <= 0) {
                    if (isNear(player, 10, 10)) {
                        phaseTimer++;
                    } else {
                        setState((byte) 0);
                        phaseTimer = 0;
                        resetSubState();
                    }
                }
            }
        }
        // Enemies whose walk row has no speed lose their ground-plane velocity after every AI
        // pass.
        if (motionRow(tableValue(1, 0))[0] == 0) {
            velY = 0;
            velX = 0;
        }
    }

    /**
     * Spawns kind at the point, owned by owner and on its level.
     */
    private static void spawnMarker(Actor owner, int x, int ground, int kind) {
        Actor marker = Game.spawnActor(kind, 0, true, owner);
        marker.posX = x;
        marker.groundY = ground;
        marker.posY = ground;
        marker.setLevel(owner.level);
    }

    /**
     * Like spawnMarker, but shifted by +offset, or by -offset when owner has flag 1.
     */
    private static void spawnSummon(Actor owner, int x, int ground, int kind, int offset) {
        Actor summon = Game.spawnActor(kind, 0, true, owner);
        summon.posX = x + offset;
        summon.groundY = ground;
        summon.posY = ground;
        if (owner.hasFlag(1)) {
            summon.posX = x - offset;
        }
        summon.setLevel(owner.level);
    }

    /**
     * Starts a walk of steps ticks at 6 px horizontally and 1 px in depth in the facing direction.
     * An axis is reversed if its next position is a blocking tile or past the bounds.
     */
    private void moveTowardTarget(int steps) {
        phaseTimer = (short) steps;
        setState((byte) 1);
        if ((facingFlags & flagLeft) != 0) {
            velX = -6;
            if ((facingFlags & flagDown) != 0) {
                velY = 1;
            } else {
                velY = -1;
            }
        } else {
            velX = 6;
            if ((facingFlags & flagDown) != 0) {
                velY = 1;
            } else {
                velY = -1;
            }
        }
        if (collisionTile(posX + velX, groundY) == -1 || isPastLeftEdge(posX + velX) || isPastRightEdge(posX + velX)) {
            facingFlags ^= flagLeft | flagRight;
            velX = (short) -velX;
        }
        if (collisionTile(posX, groundY + velY) == -1 || isAboveTop(groundY + velY) || isBelowBottom(groundY + velY)) {
            facingFlags ^= flagUp | flagDown;
            velY = (short) -velY;
        }
    }

    /**
     * Runs the AI unless held, then the enemy state switch, then movement.
     */
    private void updateStateMachine() {
        if (!held) {
            updateAI();
        }
        switch (state) {
            case 0:
                // Idle and walking enemies face the player: flag 1 is set when the player is at or
                // to the left of them.
                if (posX >= player.posX) {
                    setFlag(1, true);
                    break;
                }
                if (posX < player.posX) {
                    setFlag(1, false);
                }
                break;
            case 1:
            case 2:
                if (posX >= player.posX) {
                    setFlag(1, true);
                    break;
                }
                if (posX < player.posX) {
                    setFlag(1, false);
                }
                break;
            case 3:
                // Landing also happens at once when the state's row has no vertical impulse.
                if (posY >= groundY && vertVel > 0 || motionRow(tableValue(state, 0))[2] == 0) {
                    posY = groundY;
                    setState((byte) 4);
                }
                break;
            case 4:
                if (posY >= groundY && vertVel > 0 || motionRow(tableValue(state, 0))[2] == 0) {
                    posY = groundY;
                    phaseTimer = 0;
                    stepCounter = 0;
                    Game.playSound(2, Game.soundMode);
                    setState((byte) 7);
                }
                break;
            case 5:
                if (posY >= groundY && vertVel > 0 || motionRow(tableValue(state, 0))[2] == 0) {
                    posY = groundY;
                    phaseTimer = 0;
                    stepCounter = 0;
                    Game.playSound(2, Game.soundMode);
                    setState((byte) 7);
                }
                break;
            case 6:
                if (animDone) {
                    setState((byte) 0);
                    // Bosses (0x100) pick their next attack as soon as state 6 ends.
                    if (hasFlag(256)) {
                        chooseAttack();
                    }
                }
                break;
            case 7:
                if (animDone) {
                    // hitCount goes back to 0 once it reaches 8.
                    if (hitCount >= 8) {
                        hitCount = 0;
                    }
                    if (hasFlag(4)) {
                        setState((byte) 8);
                        break;
                    }
                    if (posX >= player.posX) {
                        setFlag(1, true);
                    } else if (posX < player.posX) {
                        setFlag(1, false);
                    }
                    setState((byte) 6);
                }
                break;
            case 8:
                if (animDone) {
                    // Unless held, death rolls a drop, gives experience from computeReward and
                    // counts the kill. The actor is then removed with flag 64.
                    if (!held) {
                        spawnDrop(this);
                        player.gainExperience(computeReward());
                        Game.killCounts[kind]++;
                    }
                    setFlag(64, true);
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {
                // The column 4 sound byte, read as in updateBlast.
                byte sound = stateTable[state * 5 + 4];
                if (sound > 15 && stepCounter == (sound >> 4 & 0xf)) {
                    Game.playSound(sound & 0xf, Game.soundMode);
                }
                // Extras for attacks 9 and 10. Kind 30 drops a kind 76 marker at frame 5, and kind
                // 31 summons kind 77 at frames 4 and 9. Kind 32 summons kind 78 at frame 6, then
                // drops kind 78 markers under the player every third frame from 12. Kind 33 fires
                // three rows of kind 79 on even frames 6-18. In their other attacks, kinds 31-33
                // clear victims for extra hits.
                if (kind == 29) {
                    // no extra attack effects for this kind
                } else if (kind == 30) {
                    if (state == 9 || state == 10) {
                        if (stepCounter == 5) {
                            spawnMarker(this, posX, groundY, 76);
                        }
                        Game.playSound(8, 2);
                    }
                } else if (kind == 31) {
                    if (state == 9 || state == 10) {
                        if (stepCounter == 4 || stepCounter == 9) {
                            spawnSummon(this, posX, groundY, 77, 20);
                        }
                        Game.playSound(8, 2);
                    } else if (stepCounter == 9) {
                        victims.clear();
                    }
                } else if (kind == 32) {
                    if (state == 9 || state == 10) {
                        if (stepCounter == 6) {
                            spawnSummon(this, posX, groundY, 78, 20);
                        } else if (stepCounter > 11 && stepCounter % 3 == 0) {
                            spawnMarker(this, player.posX, player.groundY, 78);
                        }
                        Game.playSound(8, 2);
                    } else if (stepCounter > 12) {
                        victims.clear();
                    }
                } else if (kind == 33) {
                    if (state == 9 || state == 10) {
                        if (stepCounter > 5 && stepCounter < 20 && stepCounter % 2 == 0) {
                            spawnSummon(this, posX, groundY, 79, 20);
                            spawnSummon(this, posX, groundY + 20, 79, 20);
                            spawnSummon(this, posX, groundY - 20, 79, 20);
                        }
                    } else {
                        victims.clear();
                    }
                }
                // An attack that lifts the enemy ends when it lands; a grounded one ends with its
                // animation.
                if (posY >= groundY && vertVel > 0) {
                    posY = groundY;
                    setState((byte) 0);
                    phaseTimer = 0;
                    charging = false;
                    break;
                }
                if (animDone && posY == groundY) {
                    setState((byte) 0);
                    phaseTimer = 0;
                    charging = false;
                }
                break;
            }
            case 15:
            case 16:
                // Flinches hold their timers at zero, so those timers restart when the flinch
                // ends.
                phaseTimer = 0;
                stepCounter = 0;
                if (hitCount >= 8) {
                    hitCount = 0;
                }
                if (animDone) {
                    setState((byte) 0);
                }
                break;
            case 17:
                // Tests against the 240 px view with a 20 px margin.
                if (posX - 20 > Game.cameraX() && posX + 20 < Game.cameraX() + Game.viewWidth()) {
                    if (posY >= groundY && vertVel > 0) {
                        posY = groundY;
                        Game.playSound(2, Game.soundMode);
                        setState((byte) 19);
                    }
                    break;
                }
                // bounced off the screen edge
                Game.playSound(1, Game.altSoundMode);
                setState((byte) 18);
                vertVel = -10;
                velX = (short) -velX;
                if (velX < 0) {
                    bumpX = -2;
                    break;
                }
                bumpX = 2;
                break;
            // States 18 and 19 each wait for a landing: 18 leads to 19, and 19 to 7.
            case 18:
                if (posY >= groundY && vertVel > 0) {
                    posY = groundY;
                    bumpX = 0;
                    setState((byte) 19);
                }
                break;
            case 19:
                if (posY >= groundY && vertVel > 0) {
                    posY = groundY;
                    bumpX = 0;
                    setState((byte) 7);
                }
                break;
            case 20:
                // The leap target is fixed when state 20 ends, at the player's position at that
                // moment.
                if (animDone) {
                    setState((byte) 21);
                    setFlag(1, player.posX < posX);
                    targetX = (short) player.posX;
                    targetY = (short) player.groundY;
                }
                break;
            case 21: {
                // Each tick the velocity aims straight at the target over distance / 8 steps (14
                // for bosses). At 80 px away that is 10 steps, so velX is a tenth of the
                // horizontal gap. Gravity grows by 1 while falling, and a blocking tile zeroes
                // that axis.
                int distX = Math.abs(targetX - posX + velX);
                int distY = Math.abs(targetY - groundY + velY);
                int divisor = 8;
                if (hasFlag(256)) {
                    divisor = 14;
                }
                int steps = MathUtil.length(distX, distY) / divisor;
                if (vertVel > 0) {
                    gravity++;
                }
                if (posY >= groundY && vertVel > 0) {
                    posY = groundY;
                    Game.playSound(1, Game.soundMode);
                    setState((byte) 22);
                    break;
                }
                if (steps > 0) {
                    velX = (short) ((targetX - posX) / steps);
                    velY = (short) ((targetY - groundY) / steps);
                    int blockedY = collisionTile(posX, groundY + velY);
                    int blockedX = collisionTile(posX + velX, groundY);
                    if (blockedY == -1) {
                        velY = 0;
                    }
                    if (blockedX == -1) {
                        velX = 0;
                    }
                }
                break;
            }
            case 22:
                if (animDone) {
                    posY = groundY;
                    setState((byte) 0);
                    Game.playSound(1, Game.soundMode);
                }
                break;
            default:
                if (animDone) {
                    setState((byte) 0);
                }
                break;
        }
        moveWithCollision();
    }

    /**
     * Marks the actor downed once hp is 0 or less.
     */
    private void checkDeath() {
        if (hp <= 0) {
            setFlag(4, true);
        }
    }

    public final void refillHealth() {
        hp = maxHp;
    }

    private void refillEnergy() {
        energy = maxEnergy;
    }

    public final void heal(int amount) {
        hp += amount;
        if (hp >= maxHp) {
            hp = maxHp;
        }
    }

    /**
     * Health floors at 0.
     */
    private void takeDamage(int amount) {
        hp -= amount;
        if (hp < 0) {
            hp = 0;
        }
    }

    public final void gainEnergy(int amount) {
        energy += amount;
        if (energy >= maxEnergy) {
            energy = maxEnergy;
        }
    }

    /**
     * Experience for killing this enemy, by level gap (player minus enemy): 1 gives 14, 2 gives
     * 10, 3 gives 8, 4 gives 4, and 5 or more gives 1. An equal or higher enemy gives (gap + 1) *
     * 15, so one two levels above gives 45. That is multiplied by 4 when unlock 4 is on.
     */
    private int computeReward() {
        if (player.level - level == 1) {
            return 14;
        }
        if (player.level - level == 2) {
            return 10;
        }
        if (player.level - level == 3) {
            return 8;
        }
        if (player.level - level == 4) {
            return 4;
        }
        if (player.level - level >= 5) {
            return 1;
        }
        int reward = (level - player.level + 1) * 15;
        if (Game.screen().isUnlocked(4)) {
            return reward * 4;
        }
        return reward;
    }

    /**
     * leveled, the old maxima and the shares of health and energy are taken before the loop,
     * because advanceLevel changes the player's stats and refills them.
     */
    private void gainExperience(int amount) {
        // Worked example: maxHp 200 at hp 50 is 25%. If a level raises maxHp to 210, the player
        // gets 52 + 42 = 94 health.
        Game.experience += amount;
        boolean leveled = Game.experience >= Game.nextLevelExperience;
        int oldMaxHp = player.maxHp;
        int oldMaxEnergy = player.maxEnergy;
        int hpPercent = player.hp * 100 / oldMaxHp;
        int energyPercent = player.energy * 100 / oldMaxEnergy;
        // Loops so that one large reward can give several levels.
        while (Game.experience >= Game.nextLevelExperience) {
            advanceLevel();
        }
        if (leveled) {
            // Kind 10 is the level-up effect. onSpawned places it on the player, and update
            // removes it when its animation ends.
            Actor effect = Game.spawnActor(10, 0, false, player);
            effect.configureFromKind();
            effect.onSpawned();
            effect.setFlag(1, false);
            // keep the same share of health and energy, plus 20%
            player.hp = player.maxHp * hpPercent / 100 + player.maxHp * 20 / 100;
            if (player.hp > player.maxHp) {
                player.hp = player.maxHp;
            }
            player.energy = player.maxEnergy * energyPercent / 100 + player.maxEnergy * 20 / 100;
            if (player.energy > player.maxEnergy) {
                player.energy = player.maxEnergy;
            }
        }
    }

    /**
     * Levels the actor once if experience has reached the threshold and carries over the surplus.
     * Each level adds 2 to attackStat, defenseStat and speedStat, 10 to healthStat, 5 to
     * energyStat and 1 to critStat and dodgeStat. Even levels up to 50 also give a skill point.
     */
    private boolean advanceLevel() {
        if (Game.experience >= Game.nextLevelExperience) {
            level++;
            int rest = Game.experience - Game.nextLevelExperience;
            Game.attackStat += 2;
            Game.defenseStat += 2;
            Game.healthStat += 10;
            Game.energyStat += 5;
            Game.critStat++;
            Game.dodgeStat++;
            Game.speedStat += 2;
            if (level % 2 == 0 && level <= 50) {
                Game.skillPoints++;
            }
            Game.updatePlayerStats();
            Game.experience = rest > 0 ? rest : 0;
            refillHealth();
            refillEnergy();
            return true;
        }
        return false;
    }

    /**
     * Sets the level and scales stats. The player recomputes from Game. Actors owned by a boss get
     * 200 * (2L + 1) health and 10L damage, bosses get 900 * (2L + 1) and 14L, and other actors
     * 400 * (2L + 1) and 20L. A level-3 plain enemy has 2800 health and 60 damage. Health then
     * refills.
     */
    private void setLevel(int level) {
        this.level = level;
        if (this == player) {
            Game.updatePlayerStats();
        } else if (owner != null && (owner.statusFlags & 0x100) != 0) {
            maxHp = 200 * (level * 2 + 1);
            maxEnergy = 1000;
            baseDamage = level * 10;
        } else if ((statusFlags & 0x100) != 0) {
            maxHp = 900 * (level * 2 + 1);
            maxEnergy = 1000;
            baseDamage = level * 14;
        } else {
            maxHp = 400 * (level * 2 + 1);
            maxEnergy = 1000;
            baseDamage = level * 20;
        }
        refillHealth();
    }

    /**
     * Damage to anything but the player comes from Game.playerDamage ±10%, whoever the attacker
     * is: 100 gives 90-110. A 1% miss deals 0. Otherwise the crit chance, in tenths of a percent
     * from the crit stats, adds a third. doubleDamage doubles the result, and an active buff adds
     * its bonus to hits.
     */
    private static void applyDamage(Actor attacker, Actor victim) {
        if (victim != player) {
            int damage = Game.playerDamage + Game.random(-Game.playerDamage / 10, Game.playerDamage / 10);
            boolean missed = Game.random(0, 99) < 1;
            int critChance = Game.critStat + Game.bonusCrit + Game.equipmentStats(Game.equipment)[4];
            boolean critical = false;
            if (missed) {
                damage = 0;
                critical = false;
            } else if (Game.random(0, 999) < critChance) {
                critical = true;
                damage += damage / 3;
            }
            if (Game.doubleDamage) {
                damage *= 2;
            }
            Buff buff = Game.activeBuff();
            if (!missed && buff != null) {
                damage += buff.bonusDamage();
            }
            // Victims held by a script lose no health, but the damage number is still shown.
            if (!victim.held) {
                victim.takeDamage(damage);
            }
            spawnDamageNumber(victim, damage, critical);
            return;
        }
        // Damage to the player is the attacker's baseDamage ±10%, so 60 gives 54-66. The dodge
        // chance, in tenths of a percent, zeroes it, a 1% critical adds a third, and doubleDamage
        // halves it, so 25 becomes 12.
        int damage = attacker.baseDamage + Game.random(-attacker.baseDamage / 10, attacker.baseDamage / 10);
        int dodgeChance = Game.dodgeStat + Game.bonusDodge + Game.equipmentStats(Game.equipment)[5];
        boolean critical = Game.random(0, 99) < 1;
        if (Game.random(0, 999) < dodgeChance) {
            damage = 0;
            critical = false;
        } else if (critical) {
            damage += damage / 3;
        }
        if (Game.doubleDamage) {
            damage /= 2;
        }
        if (!victim.held) {
            victim.takeDamage(damage);
        }
        spawnDamageNumber(victim, damage, critical);
    }

    /**
     * The horizontal bounds keep a 10 px margin; the depth bounds below use the edges as they are.
     */
    private static boolean isPastLeftEdge(int x) {
        return x < Game.boundLeft + 10;
    }

    private static boolean isPastRightEdge(int x) {
        return x > Game.boundRight - 10;
    }

    private static boolean isAboveTop(int y) {
        return y < Game.boundTop;
    }

    private static boolean isBelowBottom(int y) {
        return y > Game.boundBottom;
    }

    /**
     * Moves by velocity plus bump, in this order: keep posX 10 px inside the map, stop the player
     * at the horizontal bounds, clamp the ground line to the depth bounds, test solid actors, test
     * tiles, then apply whatever is still allowed.
     */
    private void moveWithCollision() {
        int oldX = posX;
        int oldGround = groundY;
        int nextX = posX + velX + bumpX;
        int nextGround = groundY + velY + bumpY;
        boolean canMoveX = true;
        boolean canMoveY = true;
        if (posX < 10) {
            posX = 10;
            bumpX = 0;
            velX = 0;
        } else if (posX > Game.mapWidth - 10) {
            posX = Game.mapWidth - 10;
            bumpX = 0;
            velX = 0;
        }
        // Only the player is stopped at boundLeft and boundRight; other actors can pass them.
        if (isPastLeftEdge(nextX) && this == player) {
            posX = Game.boundLeft + 10;
            canMoveX = false;
        } else if (isPastRightEdge(nextX) && this == player) {
            posX = Game.boundRight - 10;
            canMoveX = false;
        }
        if (isAboveTop(nextGround)) {
            groundY = Game.boundTop + 1;
            canMoveY = false;
        } else if (isBelowBottom(nextGround)) {
            groundY = Game.boundBottom - 1;
            canMoveY = false;
        }
        if ((template.flags & 2) != 0) {
            // test the next position against solid actors
            posX = nextX;
            groundY = nextGround;
            for (int i = 0; i < Game.actorCount; i++) {
                Actor other = Game.actors[i];
                if (other != this && other.actorId > -1 && owner != other && !hasFlag(8)
                        && overlaps(computeHitBox(), other.computeHitBox()) && !hasFlag(16) && !hasFlag(4)) {
                    if ((facingFlags & flagUp) == 0 && (facingFlags & flagDown) == 0) {
                        if ((facingFlags & flagLeft) != 0 || (facingFlags & flagRight) != 0) {
                            canMoveX = false;
                        }
                    } else {
                        canMoveY = false;
                    }
                }
            }
            posX = oldX;
            groundY = oldGround;
        }
        // collisionTile() returning -1 means the tile at that point blocks.
        int blockedY = collisionTile(posX, nextGround);
        int blockedX = collisionTile(nextX, groundY);
        // A blocked depth move zeroes velY and bumpY; a blocked horizontal move keeps velX for the
        // next try.
        if (blockedY == -1 && (velY != 0 || bumpY != 0)) {
            bumpY = 0;
            velY = 0;
            canMoveY = false;
        }
        if (blockedX == -1 && (velX != 0 || bumpX != 0)) {
            canMoveX = false;
        }
        if (canMoveX) {
            // bumpX is folded into velX on each tick the actor moves, so a bump of 3 adds 3 px per
            // tick to the speed.
            velX += bumpX;
            posX += velX;
        }
        // Gravity is applied even when depth movement is blocked; depth movement moves the drawn
        // height with the ground line. posY is the drawn height, so y values below groundY mean
        // airborne, and the actor lands once vertVel turns downward.
        vertVel += gravity;
        posY += vertVel;
        if (canMoveY) {
            groundY += velY;
            posY += velY;
        }
        if (posY >= groundY && vertVel > 0) {
            posY = groundY;
        }
    }

    /**
     * Sets up behaviour for the actor's kind. It finds the script index by actorId, then sets the
     * state table, the drop table and the level from params[0]. Player kinds go to initPlayer.
     * Kinds not listed keep a null table, so setState does nothing for them.
     */
    public final void configureFromKind() {
        wasNear = false;
        held = false;
        scriptStep = 0;
        for (int i = 0; i < Game.scriptIds.length; i++) {
            if (Game.scriptIds[i] == actorId) {
                scriptIndex = i;
                break;
            }
        }
        switch (kind) {
            case 26:
            case 27:
            case 28:
                initPlayer();
                return;
            case 29:
                stateTable = shooterStates;
                dropTable = dropsA;
                setLevel(params[0]);
                return;
            case 30:
                stateTable = shooterStates;
                dropTable = dropsB;
                setLevel(params[0]);
                return;
            case 31:
                stateTable = shooterStates;
                dropTable = dropsC;
                setLevel(params[0]);
                return;
            case 32:
                stateTable = shooterStates;
                dropTable = dropsD;
                setLevel(params[0]);
                return;
            case 33:
                stateTable = shooterStates;
                dropTable = dropsE;
                setLevel(params[0]);
                return;
            case 34:
                stateTable = shooterStates;
                dropTable = dropsF;
                setLevel(params[0]);
                return;
            case 35:
                stateTable = shooterStates;
                dropTable = dropsG;
                setLevel(params[0]);
                return;
            case 36:
                stateTable = shooterStates;
                dropTable = dropsH;
                setLevel(params[0]);
                return;
            case 37:
                stateTable = shooterStates;
                dropTable = dropsI;
                setLevel(params[0]);
                return;
            case 38:
                stateTable = walkerStates;
                dropTable = dropsA;
                setLevel(params[0]);
                return;
            case 39:
                stateTable = walkerStates;
                dropTable = dropsB;
                setLevel(params[0]);
                return;
            case 40:
                stateTable = walkerStates;
                dropTable = dropsC;
                setLevel(params[0]);
                return;
            case 41:
                stateTable = walkerStates;
                dropTable = dropsD;
                setLevel(params[0]);
                return;
            case 42:
                stateTable = walkerStates;
                dropTable = dropsE;
                setLevel(params[0]);
                return;
            case 43:
                stateTable = walkerStates;
                dropTable = dropsF;
                setLevel(params[0]);
                return;
            case 44:
                stateTable = walkerStates;
                dropTable = dropsG;
                setLevel(params[0]);
                return;
            case 45:
                stateTable = walkerStates;
                dropTable = dropsH;
                setLevel(params[0]);
                return;
            case 46:
                stateTable = walkerStates;
                dropTable = dropsI;
                setLevel(params[0]);
                return;
            case 47:
                stateTable = walkerStates;
                dropTable = dropsJ;
                setLevel(params[0]);
                return;
            case 48:
                stateTable = walkerStates;
                dropTable = dropsK;
                setLevel(params[0]);
                return;
            case 49:
                stateTable = walkerStates;
                dropTable = dropsL;
                setLevel(params[0]);
                return;
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                stateTable = walkerStates;
                dropTable = dropsA;
                setLevel(params[0]);
                return;
            case 58:
                stateTable = blastStates;
                setLevel(params[0]);
                break;
            default:
                break;
        }
    }

    /**
     * Activates a spawned actor by clearing 92 (64|16|8|4), then does per-kind setup: kind 1 picks
     * its flash action and kind 10 moves onto the player.
     */
    public final void onSpawned() {
        setFlag(92, false);
        switch (kind) {
            case 1:
                initHitFlash();
                return;
            case 2:
                return;
            case 7:
                return;
            case 10:
                posX = player.posX;
                posY = player.posY;
                groundY = posY;
                break;
            default:
                break;
        }
    }

    /**
     * One tick of the actor, where order matters. Hitstop skips the tick, scripted walking moves
     * the actor, and the animation advances. Unless flag 8 freezes it, the script runs and the
     * queued state commits before the per-kind routine, which may queue more states for the next
     * tick.
     */
    public final void update() {
        // Hitstop skips the whole tick, stepCounter included, so frame-timed events are delayed by
        // the hitstop length.
        if (hitstopTimer > 0) {
            hitstopTimer--;
            return;
        }
        if (!Game.gameOver && !hasFlag(64)) {
            if (moving) {
                // Scripted walk. Each tick moves 1/steps of the remaining gap, with steps =
                // distance / speed, so the actor covers about speed px per tick; 50 px at speed 5
                // moves 5 px. Arrival idles the actor and advances the waiting script of linkedId.
                int distX = Math.abs(targetX - posX);
                int distY = Math.abs(targetY - groundY);
                if (distX <= 0 && distY <= 0) {
                    moving = false;
                    setState((byte) 0);
                    if (linkedId != -1) {
                        Game.actorsById[linkedId].advanceScriptStep();
                        linkedId = -1;
                    }
                } else {
                    // The first tick plays moveAnim and faces the target.
                    if (phaseTimer == 0) {
                        setAction(moveAnim, true);
                        facingFlags = targetX - posX < 0 ? flagLeft : flagRight;
                        setFlag(1, facingFlags == flagLeft);
                        phaseTimer = 1;
                    }
                    int steps = 0;
                    try {
                        steps = MathUtil.length(distX, distY) / speed;
                    } catch (Exception ignored) {
                        // speed may be zero
                    }
                    if (steps > 0) {
                        posX += (targetX - posX) / steps;
                        groundY += (targetY - groundY) / steps;
                        posY = groundY;
                    }
                }
                // The walk sets positions directly, so the velocities are zeroed to keep the state
                // code from moving the actor as well.
                velX = 0;
                velY = 0;
                // Frozen or held movers only run script and animation while walking.
                if (hasFlag(8) || held) {
                    updateScript();
                    stepCounter++;
                    advanceAnimation();
                    return;
                }
            }
            advanceAnimation();
            if (hasFlag(8)) {
                return;
            }
            updateScript();
            applyQueuedState();
            switch (kind) {
                case 1:
                    updateHitFlash();
                    break;
                case 2:
                    updateDamageNumber();
                    break;
                case 7:
                    updatePickup();
                    break;
                case 10:
                    // Kind 10 hides and stops (80 = 64|16) once its animation ends.
                    if (animDone) {
                        setFlag(80, true);
                    }
                    break;
                case 26:
                case 27:
                case 28:
                    updatePlayer();
                    break;
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                    updateEnemy();
                    break;
                case 58:
                    // Kind 58 gives a 3-frame hitstop; most other shots give 1.
                    if (stepCounter == 0) {
                        hitstop = 3;
                    }
                    updateBlast();
                    break;
                case 59:
                    finishWhenDone();
                    break;
                case 60:
                case 66:
                    if (stepCounter == 0) {
                        hitstop = 1;
                    }
                    // Action 1 of kinds 60 and 66 is a spawner. Every third tick up to 22 it fires
                    // three kind 60 shots at -30, 0 and 30 degrees, plus 180 when the player faces
                    // left. The radius grows as 1 + 8.5 * tick (52 px at tick 6), and the shots
                    // sit 50 px to the player's side. Action 0 is the shot itself.
                    if (getAction() == 1) {
                        if (stepCounter > 22) {
                            finishAction();
                            break;
                        }
                        if (stepCounter % 3 == 0) {
                            int sideOffset = 50;
                            int radius = 1 + ((stepCounter << 3) + (stepCounter >> 1));
                            if (player.hasFlag(1)) {
                                sideOffset = -50;
                            }
                            for (int k = 0; k < 3; k++) {
                                int angle = k * 30 - 30;
                                if (player.hasFlag(1)) {
                                    angle += 180;
                                }
                                // The products are scaled back with >> 14 to whole pixels.
                                int dx = Game.cosFixed(angle) * radius >> 14;
                                int dy = Game.sinFixed(angle) * radius >> 14;
                                Actor shot = Game.spawnActor(60, 0, true, player);
                                shot.posX = posX + dx + sideOffset;
                                shot.posY = groundY + dy;
                                shot.groundY = shot.posY;
                                shot.setLevel(player.level);
                            }
                            Game.playSound(8, 0);
                        }
                        break;
                    }
                    if (stepCounter % 2 == 0) {
                        victims.clear();
                    }
                    if (stepCounter == 1) {
                        Game.playSound(2, 0);
                        break;
                    }
                    if (animDone) {
                        finishAction();
                    }
                    break;
                case 61:
                    if (stepCounter == 0) {
                        hitstop = 1;
                    }
                    // Action 1 of kind 61 builds two counter-rotating rings of five kind 61 shots,
                    // 72 degrees apart. On ticks divisible by 3 the outer ring has radius 50 + 4 *
                    // tick and turns +7 degrees. On ticks with remainder 2 the inner ring has
                    // radius 1 + 4.5 * tick and turns -7. After tick 22 it ends with five kind 58
                    // blasts, one at its center and four on 44 px diagonals.
                    if (getAction() == 1) {
                        if (stepCounter > 22) {
                            spawnBlast(player, posX, posY);
                            spawnBlast(player, posX + 44, posY + 44);
                            spawnBlast(player, posX - 44, posY + 44);
                            spawnBlast(player, posX + 44, posY - 44);
                            spawnBlast(player, posX - 44, posY - 44);
                            Game.playSound(8, 2);
                            finishAction();
                            break;
                        }
                        if (stepCounter % 3 == 0) {
                            int radius = 50 + (stepCounter << 2);
                            for (int k = 0; k < 5; k++) {
                                int dx = Game.cosFixed(k * 72 + stepCounter / 3 * 7) * radius >> 14;
                                int dy = Game.sinFixed(k * 72 + stepCounter / 3 * 7) * radius >> 14;
                                Actor shot = Game.spawnActor(61, 0, true, player);
                                shot.posX = posX + dx;
                                shot.posY = groundY + dy;
                                shot.groundY = shot.posY;
                                shot.setLevel(player.level);
                            }
                            Game.playSound(8, 0);
                        }
                        if (stepCounter % 3 == 2) {
                            int radius = 1 + ((stepCounter << 2) + (stepCounter >> 1));
                            for (int k = 0; k < 5; k++) {
                                int dx = Game.cosFixed(k * 72 - 20 - stepCounter / 3 * 7) * radius >> 14;
                                int dy = Game.sinFixed(k * 72 - 20 - stepCounter / 3 * 7) * radius >> 14;
                                Actor shot = Game.spawnActor(61, 0, true, player);
                                shot.posX = posX + dx;
                                shot.posY = groundY + dy;
                                shot.groundY = shot.posY;
                                shot.setLevel(player.level);
                            }
                            Game.playSound(8, 0);
                        }
                        break;
                    }
                    if (stepCounter % 2 == 0) {
                        victims.clear();
                    }
                    if (stepCounter == 1) {
                        Game.playSound(2, 0);
                        break;
                    }
                    if (animDone) {
                        finishAction();
                    }
                    break;
                case 62:
                    followOwner();
                    break;
                // Kinds 63-65 move on their own, speeding up 2 px per tick in their facing and
                // hitting again every 2 ticks. They go from action 0 to 1 to 2 at each animation
                // end. Action 1 ends after 10 ticks or 10 px outside the view, and the actor ends
                // after action 2.
                case 63:
                case 64:
                case 65:
                    if (stepCounter == 0) {
                        hitstop = 1;
                    }
                    if (stepCounter % 2 == 0) {
                        victims.clear();
                    }
                    posX += velX;
                    if (hasFlag(1)) {
                        velX -= 2;
                    } else {
                        velX += 2;
                    }
                    if (animDone) {
                        if (getAction() == 0) {
                            setAction(1, true);
                            stepCounter = 0;
                        } else if (getAction() == 1 && (stepCounter >= 10 || posX < Game.cameraX() - 10
                                || posX > Game.cameraX() + Game.viewWidth() + 10)) {
                            setAction(2, true);
                        }
                        if (getAction() == 2 && animDone) {
                            finishAction();
                        }
                    }
                    break;
                // Kind 67 resumes the script that waited on it, then ends.
                case 67:
                    if (animDone) {
                        if (linkedId != -1) {
                            Game.actorsById[linkedId].advanceScriptStep();
                            linkedId = -1;
                        }
                        finishAction();
                    }
                    break;
                // Kind 69 stays put, and its action 1 lasts 10 ticks.
                case 69:
                    if (animDone) {
                        if (getAction() == 0) {
                            setAction(1, true);
                            stepCounter = 0;
                        } else if (getAction() == 1 && stepCounter >= 10) {
                            setAction(2, true);
                        }
                        if (getAction() == 2 && animDone) {
                            finishAction();
                        }
                    }
                    break;
                // Kind 70 speeds up 1 px per tick and hits every 6 ticks; its action 1 lasts past
                // tick 18.
                case 70:
                    if (stepCounter == 0) {
                        hitstop = 1;
                    }
                    if (stepCounter % 6 == 0) {
                        victims.clear();
                    }
                    posX += velX;
                    if (hasFlag(1)) {
                        velX--;
                    } else {
                        velX++;
                    }
                    if (animDone) {
                        if (getAction() == 0) {
                            setAction(1, true);
                            stepCounter = 0;
                        } else if (getAction() == 1 && stepCounter > 18) {
                            setAction(2, true);
                        }
                        if (getAction() == 2 && animDone) {
                            finishAction();
                        }
                    }
                    break;
                // Kinds 71 and 72 drop a trail actor (73 or 74) every third tick, 50 px behind
                // them, and accelerate 2 px per tick. They leave action 1 only once off screen.
                case 71:
                    if (stepCounter == 0) {
                        hitstop = 1;
                    }
                    if (stepCounter % 3 == 0) {
                        Actor trail = Game.spawnActor(73, 1, true, player);
                        if (hasFlag(1)) {
                            trail.posX = posX + 50;
                        } else {
                            trail.posX = posX - 50;
                        }
                        trail.posY = groundY;
                        trail.groundY = trail.posY;
                        trail.setLevel(player.level);
                    }
                    posX += velX;
                    if (hasFlag(1)) {
                        velX -= 2;
                    } else {
                        velX += 2;
                    }
                    if (animDone) {
                        if (getAction() == 0) {
                            setAction(1, true);
                            stepCounter = 0;
                        } else if (getAction() == 1 && (posX < Game.cameraX() - 10
                                || posX > Game.cameraX() + Game.viewWidth() + 10)) {
                            setAction(2, true);
                        }
                        if (getAction() == 2 && animDone) {
                            finishAction();
                        }
                    }
                    break;
                case 72:
                    if (stepCounter == 0) {
                        hitstop = 1;
                    }
                    if (stepCounter % 3 == 0) {
                        Actor trail = Game.spawnActor(74, 1, true, player);
                        if (hasFlag(1)) {
                            trail.setFlag(1, true);
                            trail.posX = posX + 50;
                        } else {
                            trail.setFlag(1, false);
                            trail.posX = posX - 50;
                        }
                        trail.posY = groundY;
                        trail.groundY = trail.posY;
                        trail.setLevel(player.level);
                    }
                    posX += velX;
                    if (hasFlag(1)) {
                        velX -= 2;
                    } else {
                        velX += 2;
                    }
                    if (animDone) {
                        if (getAction() == 0) {
                            setAction(1, true);
                            stepCounter = 0;
                        } else if (getAction() == 1 && (posX < Game.cameraX() - 10
                                || posX > Game.cameraX() + Game.viewWidth() + 10)) {
                            setAction(2, true);
                        }
                        if (getAction() == 2 && animDone) {
                            finishAction();
                        }
                    }
                    break;
                // Trails end once their action 1 has run 6 ticks.
                case 73:
                case 74:
                    if (animDone) {
                        if (getAction() == 0) {
                            setAction(1, true);
                            stepCounter = 0;
                        } else if (getAction() == 1 && stepCounter >= 6) {
                            setAction(2, true);
                        }
                        if (getAction() == 2 && animDone) {
                            finishAction();
                        }
                    }
                    break;
                // Kind 75 mirrors the player, sits on its owner and ends once the owner's cooldown
                // has run out.
                case 75:
                    if (player.hasFlag(1)) {
                        setFlag(1, true);
                    } else {
                        setFlag(1, false);
                    }
                    if (owner != null) {
                        posX = owner.posX;
                        posY = owner.groundY - 1;
                        groundY = owner.groundY - 1;
                    }
                    if (animDone) {
                        if (getAction() == 0) {
                            setAction(1, true);
                            stepCounter = 0;
                        } else if (getAction() == 1 && owner.cooldown <= 0) {
                            setAction(2, true);
                        }
                        if (getAction() == 2 && animDone) {
                            finishAction();
                        }
                    }
                    break;
                // Kinds 76 and 77 clear victims every tick, so they can hit on each tick; kind 78
                // hits each target once.
                case 76:
                    if (stepCounter == 0) {
                        hitstop = 1;
                    }
                    victims.clear();
                    if (animDone) {
                        if (getAction() == 0) {
                            setAction(1, true);
                            stepCounter = 0;
                        } else if (getAction() == 1) {
                            setAction(2, true);
                        }
                        if (getAction() == 2 && animDone) {
                            finishAction();
                        }
                    }
                    break;
                case 77:
                    if (stepCounter == 0) {
                        hitstop = 1;
                    }
                    victims.clear();
                    if (animDone) {
                        if (getAction() == 0) {
                            setAction(1, true);
                            stepCounter = 0;
                        } else if (getAction() == 1) {
                            setAction(2, true);
                        }
                        if (getAction() == 2 && animDone) {
                            finishAction();
                        }
                    }
                    break;
                case 78:
                    if (stepCounter == 0) {
                        hitstop = 1;
                    }
                    if (animDone) {
                        if (getAction() == 0) {
                            setAction(1, true);
                            stepCounter = 0;
                        } else if (getAction() == 1) {
                            setAction(2, true);
                        }
                        if (getAction() == 2 && animDone) {
                            finishAction();
                        }
                    }
                    break;
                // Kind 79 accelerates 2 px per tick, hits every 3 ticks and ends after 20 ticks of
                // action 1 or once off screen.
                case 79:
                    if (stepCounter == 0) {
                        hitstop = 1;
                    }
                    if (stepCounter % 3 == 0) {
                        victims.clear();
                    }
                    posX += velX;
                    if (hasFlag(1)) {
                        velX -= 2;
                    } else {
                        velX += 2;
                    }
                    if (animDone) {
                        if (getAction() == 0) {
                            setAction(1, true);
                            stepCounter = 0;
                        } else if (getAction() == 1 && (stepCounter >= 20 || posX < Game.cameraX() - 10
                                || posX > Game.cameraX() + Game.viewWidth() + 10)) {
                            setAction(2, true);
                        }
                        if (getAction() == 2 && animDone) {
                            finishAction();
                        }
                    }
                    break;
                default:
                    break;
            }
            // Only ticks that reach this line count. The hitstop, frozen and inactive returns
            // leave stepCounter as it was.
            stepCounter++;
        }
    }

    /**
     * Starts script index at step 0, ignoring negative indexes. Clearing scriptWaiting lets the
     * first op run on the next updateScript.
     */
    private void startScript(int index) {
        if (index < 0) {
            return;
        }
        scriptRunning = true;
        scriptIndex = index;
        scriptStep = 0;
        scriptWaiting = false;
    }

    /**
     * Moves a waiting script on by one step, as used when a linked walk or bubble finishes. A
     * script's last entry is not run: reaching length - 1 ends the script or returns to its
     * caller.
     */
    public final void advanceScriptStep() {
        scriptWaiting = false;
        scriptStep++;
        if (scriptStep < Game.scripts[scriptIndex].length - 1) {
            return;
        }
        popScript();
    }

    /**
     * Returns from an op 10 call by restoring the saved index and step; that step runs on the next
     * tick as stored.
     */
    private void popScript() {
        if (!scriptStack.empty()) {
            int[] frame = (int[]) scriptStack.pop();
            startScript(frame[0]);
            scriptStep = frame[1];
            return;
        }
        scriptRunning = false;
        // With an empty stack the script ends. scriptWaiting stays set until startScript runs
        // again.
        scriptWaiting = true;
    }

    /**
     * Kind 0 actors restart their script whenever it is idle and they are not frozen. Other actors
     * start theirs once each time the player's ground point enters their body box.
     */
    private void updateScript() {
        if (!scriptRunning) {
            if (kind == 0) {
                if (!hasFlag(8) && !scriptRunning) {
                    startScript(scriptIndex);
                }
            } else if (insideBox(player.posX, player.groundY, computeBodyBox()) && !wasNear) {
                wasNear = true;
                startScript(scriptIndex);
            } else if (wasNear && !insideBox(player.posX, player.groundY, computeBodyBox())) {
                wasNear = false;
            }
        }
        if (!scriptRunning) {
            return;
        }
        // No op runs while the screen is busy.
        if (Game.screen().busy) {
            return;
        }
        runScriptOp(Game.scripts[scriptIndex][scriptStep]);
    }

    /**
     * Runs one op, where ops[0] is the code and the rest are arguments. Ops that finish at once
     * call continueScript, which runs the next op within the same call. A chain of instant ops
     * therefore completes in one tick, up to an op that waits.
     */
    private void runScriptOp(short[] ops) {
        // While an op waits for a window, key or movement, nothing runs. scriptWaiting is cleared
        // by continueScript, advanceScriptStep or startScript.
        if (scriptWaiting) {
            return;
        }
        switch (ops[0]) {
            case -1:
                continueScript();
                return;
            case 0:
                // Waits ops[1] + 1 ticks: with 3, the counter reads 0, 1, 2 and 3 and the script
                // goes on at the fourth. The break leaves the step in place so it runs again next
                // tick.
                if (loopCounter++ >= ops[1]) {
                    loopCounter = 0;
                    continueScript();
                    return;
                }
                break;
            case 1:
                // With ops[2] == 1 the op waits until key 1 << ops[1] is pressed; otherwise that
                // key is cleared and the script goes on.
                if (ops[2] == 1) {
                    if (Game.isKeyPressed(1 << ops[1])) {
                        continueScript();
                        return;
                    }
                    break;
                }
                Game.clearKey(1 << ops[1]);
                continueScript();
                return;
            case 2: {
                short var = ops[1];
                short op = ops[2];
                // ops[3] picks the operand: 0 uses the literal ops[4], and 1 the variable ops[5].
                switch (ops[3]) {
                    case 0:
                        Game.scriptVars[var] = calcValue(Game.scriptVars[var], op, ops[4]);
                        break;
                    case 1:
                        Game.scriptVars[var] = calcValue(Game.scriptVars[var], op, Game.scriptVars[ops[5]]);
                        break;
                    default:
                        break;
                }
                continueScript();
                return;
            }
            case 3: {
                boolean passed = false;
                short var = ops[1];
                short op = ops[2];
                switch (ops[3]) {
                    case 0:
                        passed = compareValues(Game.scriptVars[var], op, ops[4]);
                        break;
                    case 1:
                        passed = compareValues(Game.scriptVars[var], op, Game.scriptVars[ops[5]]);
                        break;
                    default:
                        break;
                }
                if (passed) {
                    continueScript();
                    return;
                }
                // A failed test jumps to the step after the last element, since continueScript
                // adds 1: a last element of 7 runs step 8 next.
                scriptStep = ops[ops.length - 1];
                continueScript();
                return;
            }
            case 4:
                // Jumps (ops 4, 7 and 8) likewise land on step ops[1] + 1.
                scriptStep = ops[1];
                continueScript();
                return;
            case 5:
                // Ops 5 and 6 do nothing but continue.
                continueScript();
                return;
            case 6:
                continueScript();
                return;
            case 7:
                scriptStep = ops[1];
                continueScript();
                return;
            case 8:
                scriptStep = ops[1];
                continueScript();
                return;
            case 9:
                popScript();
                return;
            case 10:
                // call another script, returning to the next step afterwards
                for (int i = 0; i < Game.scriptIds.length; i++) {
                    if (Game.scriptIds[i] == ops[1]) {
                        scriptStack.push(new int[]{scriptIndex, scriptStep + 1});
                        scriptIndex = i;
                        break;
                    }
                }
                // startScript resets the step to 0, and the called script begins on the next tick.
                if (scriptIndex >= 0) {
                    startScript(scriptIndex);
                    return;
                }
                break;
            // Ops 11-15, 17-20, 23-25 and 46-47 open a window and set scriptWaiting. The script
            // stays on this step until continueScript or advanceScriptStep clears the wait.
            case 11:
                Game.showTalk(Game.screen(), ops[1] == -1 ? null : Game.strings[ops[1]], Game.strings[ops[2]], ops[3],
                        ops[4] == 1, this, null);
                scriptWaiting = true;
                return;
            case 12:
                scriptWaiting = true;
                Game.showPanel(Game.screen(), this, null);
                return;
            case 13:
                scriptWaiting = true;
                Game.showNotice(Game.screen(), "\u63d0\u793a", "\u786e\u8ba4\u5417?", ops[1], 0, false, this, null);
                return;
            case 14:
                scriptWaiting = true;
                Game.screen().menu.open(1, this);
                return;
            case 15: {
                scriptWaiting = true;
                ObjectList lines = new ObjectList();
                // Options come from ops[1] up to the second-to-last entry, skipping -1; ops[7] is
                // passed along as well.
                for (int i = 1; i < ops.length - 1; i++) {
                    if (ops[i] != -1) {
                        lines.add(Game.strings[ops[i]]);
                    }
                }
                String[] options = new String[lines.size];
                lines.copyInto(options);
                Game.showMenu(Game.screen(), options, ops[7], this);
                return;
            }
            case 17: {
                scriptWaiting = true;
                String[] choices = new String[10];
                int slot = 0;
                // Ten choice slots from ops[4] to ops[13]; a -1 entry leaves its slot null.
                for (int k = 4; k <= 13; k++, slot++) {
                    if (ops[k] != -1) {
                        choices[slot] = Game.strings[ops[k]];
                    }
                }
                Game.showOptions(Game.screen(), ops[1], this, null, ops[2], Game.strings[ops[3]], choices,
                        ops[14] == 1);
                return;
            }
            case 18: {
                Quest quest = Game.quests[ops[1]];
                short nextStep = ops[2];
                // Accepts quest ops[1] and shows it, passing ops[2] as the window's next step.
                Game.acceptQuest(quest);
                Game.showQuest(Game.screen(), "\u63a5\u53d7\u4efb\u52a1", quest, 2, -1, null, null, nextStep, this,
                        null);
                scriptWaiting = true;
                return;
            }
            case 19: {
                Quest quest = Game.quests[ops[1]];
                // Marks quest ops[1] claimed and finished before completing it.
                quest.claimed = true;
                quest.finished = true;
                Game.completeQuest(quest);
                Game.showQuest(Game.screen(), "\u4efb\u52a1\u5b8c\u6210", quest, 2, -1, null, null, 0, this, null);
                scriptWaiting = true;
                return;
            }
            case 20: {
                scriptWaiting = true;
                short[] values = new short[40];
                for (int i = 0; i < values.length; i++) {
                    // Forty values copied from ops[3] to ops[42].
                    values[i] = ops[i + 3];
                }
                Game.showItemList(Game.screen(), ops[1] == 0, ops[2], values, this, null);
                return;
            }
            case 21:
                Game.screen().changeState(GameScreen.CLEAR, 7, null);
                continueScript();
                return;
            case 22:
                Game.triggerEvent(ops[1]);
                continueScript();
                return;
            case 23:
                scriptWaiting = true;
                Game.showStatus(Game.screen(), this, null);
                return;
            case 24: {
                scriptWaiting = true;
                Actor portraitActor;
                if (ops[1] != -1) {
                    // A temporary actor of kind ops[1], with id -1, serves as the portrait.
                    portraitActor = new Actor().spawn(-1, ops[1], 0);
                } else {
                    portraitActor = null;
                }
                ObjectList lines = new ObjectList();
                // Blank lines frame the text taken from ops[2] to ops[9].
                lines.add("");
                for (int k = 2; k <= 9; k++) {
                    if (ops[k] != -1) {
                        lines.add(Game.strings[ops[k]]);
                    }
                }
                lines.add("");
                String[] text = new String[lines.size];
                lines.copyInto(text);
                Game.showPortraitTalk(Game.screen(), text, portraitActor, ops[14], ops[13] == 1, this, null);
                return;
            }
            case 25:
                scriptWaiting = true;
                Game.showTimedText(Game.screen(), Game.strings[ops[1]], ops[2], ops[3], this, null);
                return;
            case 26:
                // Closes any open window and continues.
                if (Game.screen().activeWindow() != null) {
                    Game.screen().activeWindow().close();
                }
                continueScript();
                return;
            case 27: {
                // scriptVars[ops[2]] gets the found quest's id, or -1. With ops[3] == 1 a
                // completion window opens and waits, with choices from ops[6] to ops[15].
                Game.scriptVars[ops[2]] = -1;
                Quest quest = Game.findQuest(ops[1]);
                if (quest != null) {
                    scriptWaiting = true;
                    Game.scriptVars[ops[2]] = (short) quest.id;
                    if (ops[3] == 1) {
                        String[] choices = new String[10];
                        int slot = 0;
                        for (int k = 6; k <= 15; k++, slot++) {
                            if (ops[k] != -1) {
                                choices[slot] = Game.strings[ops[k]];
                            }
                        }
                        Game.showQuest(Game.screen(), "\u4efb\u52a1\u5b8c\u6210", quest, 1, ops[4],
                                Game.strings[ops[5]], choices, ops[1], this, null);
                        return;
                    }
                    continueScript();
                    return;
                }
                continueScript();
                return;
            }
            case 28: {
                // scriptVars[ops[2]] gets quest ops[1]'s id when that quest is finished, and -1
                // otherwise.
                Game.scriptVars[ops[2]] = -1;
                Quest quest = Game.quests[ops[1]];
                if (quest.finished) {
                    Game.scriptVars[ops[2]] = (short) quest.id;
                }
                continueScript();
                return;
            }
            case 29: {
                Game.scriptVars[ops[1]] = -1;
                Quest quest = Game.currentQuest();
                if (quest != null) {
                    Game.scriptVars[ops[1]] = (short) quest.id;
                }
                continueScript();
                return;
            }
            case 30: {
                // The quest index is read from variable ops[1], or from variable ops[2] when the
                // first holds -1. Variable ops[3] equal to 1 turns the mark on.
                short index = Game.scriptVars[ops[1]];
                if (index == -1) {
                    index = Game.scriptVars[ops[2]];
                }
                Game.quests[index].claimed = Game.scriptVars[ops[3]] == 1;
                continueScript();
                return;
            }
            case 31: {
                short index = Game.scriptVars[ops[1]];
                if (index == -1) {
                    index = Game.scriptVars[ops[2]];
                }
                Game.quests[index].tracked = Game.scriptVars[ops[3]] == 1;
                continueScript();
                return;
            }
            case 32: {
                Actor actor = Game.actorsById[ops[1]];
                // Non-hostile actors other than the player are only frozen with flag 8. The player
                // and hostile actors are held, which stops their input or AI, and are frozen
                // too when ops[2] is 1.
                if (actor != player && (actor.template.flags & 4) == 0) {
                    actor.setFlag(8, true);
                } else {
                    if (ops[2] == 1) {
                        actor.setFlag(8, true);
                    }
                    actor.held = true;
                }
                // The actor is put on the ground and queued idle.
                actor.posY = actor.groundY;
                actor.setState((byte) 0);
                continueScript();
                return;
            }
            case 33: {
                Actor actor = Game.actorsById[ops[1]];
                // Undoes op 32 for the same two groups of actors.
                if (actor != player && (actor.template.flags & 4) == 0) {
                    actor.statusFlags &= ~8;
                } else {
                    actor.held = false;
                    actor.setFlag(8, false);
                }
                continueScript();
                return;
            }
            case 34:
                Game.actorsById[ops[1]].setAnimation(ops[2], true, true);
                continueScript();
                return;
            case 35: {
                Actor actor = Game.actorsById[ops[1]];
                // Teleports actor ops[1] to x ops[2] on ground line ops[3].
                actor.posX = ops[2];
                actor.posY = ops[3];
                actor.groundY = actor.posY;
                continueScript();
                return;
            }
            case 36:
                // Sets or clears flag bit ops[2] of actor ops[1].
                Game.actorsById[ops[1]].setFlag(1 << ops[2], ops[3] == 1);
                continueScript();
                return;
            case 37: {
                // Spawns kind ops[2] at (ops[3], ops[4]), owned by actor ops[1] unless that is -1,
                // and activates it with resetToIdle.
                Actor spawned = Game.spawnActor(ops[2], 0, true, null);
                if (ops[1] != -1) {
                    spawned.owner = Game.actorsById[ops[1]];
                }
                spawned.posX = ops[3];
                spawned.posY = ops[4];
                spawned.groundY = spawned.posY;
                spawned.resetToIdle();
                continueScript();
                return;
            }
            case 38:
                // Variable 1 gets the last actor slot; op 68 uses variable 1 as an index into its
                // own ops.
                Game.scriptVars[1] = (short) (Game.actorSlotCount - 1);
                continueScript();
                return;
            case 39: {
                Game.scriptVars[ops[3]] = 0;
                // Variable ops[3] becomes 1 when actor ops[1] has flag bit ops[2], and 0
                // otherwise.
                if (Game.actorsById[ops[1]].hasFlag(1 << ops[2])) {
                    Game.scriptVars[ops[3]] = 1;
                }
                continueScript();
                return;
            }
            case 40: {
                Actor actor = Game.actorsById[ops[1]];
                // Starts a scripted walk and moves the home point to the target. With ops[6] == 1
                // the script waits until the actor arrives, which calls advanceScriptStep on this
                // actor.
                actor.targetX = ops[4];
                actor.targetY = ops[5];
                actor.spawnX = actor.targetX;
                actor.spawnH = actor.targetY;
                actor.moving = true;
                actor.speed = (byte) ops[3];
                actor.moveAnim = (byte) ops[2];
                actor.phaseTimer = 0;
                if (ops[6] == 1) {
                    scriptWaiting = true;
                    actor.linkedId = actorId;
                    return;
                }
                continueScript();
                return;
            }
            case 41: {
                Actor actor = Game.actorsById[ops[1]];
                // Revives actor ops[1] and freezes it unless ops[2] is 1.
                actor.resetToIdle();
                actor.setFlag(8, ops[2] != 1);
                continueScript();
                return;
            }
            case 43:
                Game.playMusic(ops[1], ops[2]);
                continueScript();
                return;
            case 44:
                Game.resetStage();
                continueScript();
                return;
            case 45:
                Game.exitStage();
                return;
            case 46:
                scriptWaiting = true;
                Game.openShop(this);
                return;
            case 47:
                scriptWaiting = true;
                Game.openTrade(this);
                return;
            case 48:
                Game.hudHidden = true;
                continueScript();
                return;
            case 49:
                Game.hudHidden = false;
                continueScript();
                return;
            case 50:
                // The flags in ops[1], ops[2] and ops[7] are 1 for true.
                changeMap(ops[1] == 1, ops[2] == 1, ops[3], ops[4], ops[5], ops[6], ops[7] == 1);
                continueScript();
                return;
            case 51:
                Game.screen().refresh(true, false);
                continueScript();
                return;
            case 52: {
                // With ops[2] == 0 the camera follows the target; otherwise it scrolls to the
                // target without setting cameraFollow. A missing target falls back to the player.
                if (ops[2] == 0) {
                    Game.cameraTarget = Game.actorsById[ops[1]];
                    if (Game.cameraTarget == null) {
                        Game.cameraTarget = player;
                    }
                    Game.cameraFollow = true;
                    Game.scrollCameraX(Game.cameraTarget.posX, 0, 0, true);
                    Game.scrollCameraY(Game.cameraTarget.groundY, 0, 0, true);
                    Game.updateCamera();
                    continueScript();
                    return;
                }
                Game.cameraTarget = Game.actorsById[ops[1]];
                if (Game.cameraTarget == null) {
                    Game.cameraTarget = player;
                }
                Game.scrollCameraX(Game.cameraTarget.posX, 0, 0, false);
                Game.scrollCameraY(Game.cameraTarget.groundY, 0, 0, false);
                Game.updateCamera();
                continueScript();
                return;
            }
            case 53: {
                // set the result variable when every listed actor is down
                int defeated = 0;
                int present = 0;
                Game.scriptVars[ops[ops.length - 1]] = 0;
                for (int k = 1; k <= ops.length - 2; k++) {
                    Actor actor;
                    if (ops[k] != -1 && (actor = Game.actorsById[ops[k]]) != null) {
                        present++;
                        if (actor.hasFlag(4)) {
                            defeated++;
                        }
                    }
                }
                // Ids of -1 and empty slots are skipped, so with none present the result is also
                // 1.
                if (present == defeated) {
                    Game.scriptVars[ops[ops.length - 1]] = 1;
                }
                continueScript();
                return;
            }
            case 54: {
                // set the result variable when no hostile actor is left alive
                Game.scriptVars[ops[ops.length - 1]] = 0;
                boolean allDefeated = true;
                // Scans ids 0 to actorSlotCount inclusive. An actor counts as alive and hostile
                // when it has template flag 4, hp above 0 and no flag 4.
                for (int k = 0; k <= Game.actorSlotCount; k++) {
                    Actor actor = Game.actorsById[k];
                    if (actor != null && actor.template != null
                            && (actor.template.flags & 4) != 0 && actor.hp > 0 && !actor.hasFlag(4)) {
                        allDefeated = false;
                        break;
                    }
                }
                if (allDefeated) {
                    Game.scriptVars[ops[ops.length - 1]] = 1;
                }
                continueScript();
                return;
            }
            case 55:
                Game.setLetterbox(ops[1] == 1);
                continueScript();
                return;
            case 56:
                Game.startShake();
                continueScript();
                return;
            case 57:
                Game.stopShake();
                continueScript();
                return;
            case 58:
                Game.setScreenMode(ops[1] == 1, ops[2] == 1);
                continueScript();
                return;
            case 60:
                // The result is 1 when the stored stage and area match the current ones.
                Game.scriptVars[ops[ops.length - 1]] = (short) (Game.storedStage == Game.currentStage
                        && Game.storedArea == Game.currentArea ? 1 : 0);
                continueScript();
                return;
            case 61:
                Game.storedArea = ops[1];
                Game.storedStage = ops[2];
                continueScript();
                return;
            case 62: {
                short itemId = ops[1];
                // Adds ops[2] of item ops[1]. With ops[3] == 1 it shows a notice and waits.
                Game.addItem(itemId, ops[2], false);
                if (ops[3] == 1) {
                    scriptWaiting = true;
                    Game.showNotice(Game.screen(), "\u5f97\u5230",
                            new StringBuffer().append(Game.itemDefs[itemId].name).append(" ").append(ops[2]).toString(),
                            -1, 1, false, this, null);
                    return;
                }
                continueScript();
                return;
            }
            case 63: {
                short itemId = ops[1];
                // Removes ops[2] of item ops[1]. With ops[3] == 1 it shows a notice and waits.
                Game.removeItem(itemId, ops[2]);
                if (ops[3] == 1) {
                    scriptWaiting = true;
                    Game.showNotice(Game.screen(), "\u5931\u53bb", Game.itemDefs[itemId].name, -1, 1, false, this,
                            null);
                    return;
                }
                continueScript();
                return;
            }
            case 64: {
                short itemId = ops[2];
                Game.applyItemChange(itemId, ops[3], ops[1] == 1);
                continueScript();
                return;
            }
            case 65:
                Game.playSound(ops[1], ops[2]);
                continueScript();
                return;
            case 66:
                // Ops 66-68 queue a state on the player, on actor ops[1], or on the actor picked
                // through variable 1, with the last argument equal to 1 meaning force.
                player.queueState((byte) ops[1], ops[2] == 1);
                continueScript();
                return;
            case 67:
                Game.actorsById[ops[1]].queueState((byte) ops[2], ops[3] == 1);
                continueScript();
                return;
            case 68:
                Game.actorsById[ops[Game.scriptVars[1]]].queueState((byte) ops[2], ops[3] == 1);
                continueScript();
                return;
            case 69:
                Game.postEvent(2048, Game.eventData[ops[1]]);
                continueScript();
                return;
            case 70: {
                Actor actor = Game.actorsById[ops[1]];
                // Variable ops[2] gets actor ops[1]'s health percent; 150 of 600 gives 25.
                Game.scriptVars[ops[2]] = (short) (actor.hp * 100 / actor.maxHp);
                continueScript();
                return;
            }
            case 71: {
                short itemId = ops[1];
                Game.learnItem(Game.itemDefs[itemId]);
                continueScript();
                return;
            }
            case 72: {
                short slot = ops[1];
                Game.equip(Game.equipment[slot]);
                continueScript();
                return;
            }
            case 73:
                // If unlock 1 is off, it is turned on and the script waits with Game.waitingActor
                // set to this actor.
                if (!Game.screen().isUnlocked(1)) {
                    Game.screen().unlock(1);
                    Game.waitingActor = this;
                    scriptWaiting = true;
                    return;
                }
                continueScript();
                return;
            case 74:
                Game.skipEnabled = false;
                continueScript();
                return;
            case 75: {
                Actor anchor = Game.actorsById[ops[1]];
                short anim = ops[2];
                // Animation -1 means 0. The bubble sits 35 px above actor ops[1]'s ground line
                // and, with ops[3] == 1, resumes this script when its animation ends.
                if (anim == -1) {
                    anim = 0;
                }
                Actor bubble = Game.spawnActor(67, anim, true, this);
                bubble.posX = anchor.posX;
                bubble.posY = anchor.groundY - 35;
                bubble.groundY = bubble.posY;
                bubble.setFlag(1, false);
                if (ops[3] == 1) {
                    scriptWaiting = true;
                    bubble.linkedId = actorId;
                    return;
                }
                continueScript();
                return;
            }
            case 76: {
                // Like op 11 but with a speaker: the portrait plays animation ops[6] and
                // lastSpeaker becomes actor ops[5].
                Actor speaker = Game.actorsById[ops[5]];
                short anim = ops[6];
                Game.portrait.setAnimation(anim, true, true);
                lastSpeaker = speaker;
                Game.showTalk(Game.screen(), ops[1] == -1 ? null : Game.strings[ops[1]], Game.strings[ops[2]], ops[3],
                        ops[4] == 1, this, null);
                scriptWaiting = true;
                return;
            }
            case 79:
                // Shows the summary, then waits.
                Game.showSummary(Game.screen(), true, this);
                scriptWaiting = true;
                break;
            default:
                break;
        }
    }

    /**
     * Clears the wait and runs the next op right away. Past the last runnable step, the script
     * ends or returns to its caller.
     */
    public final void continueScript() {
        scriptWaiting = false;
        scriptStep++;
        if (scriptStep < Game.scripts[scriptIndex].length - 1) {
            runScriptOp(Game.scripts[scriptIndex][scriptStep]);
            return;
        }
        popScript();
    }

    /**
     * Comparison codes: 0 <, 1 <=, 2 >, 3 >=, 4 ==, 5 !=; any other code fails.
     */
    private static boolean compareValues(int value, int op, int other) {
        switch (op) {
            case 0:
                return value < other;
            case 1:
                return value <= other;
            case 2:
                return value > other;
            case 3:
                return value >= other;
            case 4:
                return value == other;
            case 5:
                return value != other;
            default:
                return false;
        }
    }

    /**
     * Operation codes: 0 set, 1 and 6 add, 2 subtract, 3 multiply, 4 divide, 5 remainder, 7
     * absolute operand, 8-10 and, or and xor, 11 bitwise not of the operand, 12-13 shifts. Results
     * over 32767 throw, as 200 * 200 does. Results under -32768 wrap in the short cast, so -40000
     * becomes 25536.
     */
    private static short calcValue(int value, int op, int operand) {
        int result = value;
        switch (op) {
            case 0:
                result = operand;
                break;
            case 1:
                result = value + operand;
                break;
            case 2:
                result = value - operand;
                break;
            case 3:
                result = value * operand;
                break;
            case 4:
                result = value / operand;
                break;
            case 5:
                result = value % operand;
                break;
            case 6:
                result = value + operand;
                break;
            case 7:
                result = Math.abs(operand);
                break;
            case 8:
                result = value & operand;
                break;
            case 9:
                result = value | operand;
                break;
            case 10:
                result = value ^ operand;
                break;
            case 11:
                result = ~operand;
                break;
            case 12:
                result = value << operand;
                break;
            case 13:
                result = value >> operand;
                break;
            default:
                break;
        }
        if (result > 32767) {
            throw new NumberFormatException("script");
        }
        return (short) result;
    }

    /**
     * Draws at the map position minus the camera plus the screen offset. Nothing is drawn when
     * flag 16 or 64 is set or template flag 1 is on.
     */
    public final void draw(Graphics graphics) {
        if (!hasFlag(80) && (template.flags & 1) == 0) {
            int screenX = posX - Game.cameraX() + Game.screenOffsetX;
            int screenY = posY - Game.cameraY() + Game.screenOffsetY;
            switch (kind) {
                case 2:
                    // hp 0 shows frame 4 instead of digits; a critical number adds frame 3 behind
                    // its digits.
                    if (hp == 0) {
                        drawFrame(graphics, screenX - 60, screenY, 4, false, false);
                        return;
                    }
                    if (engaged) {
                        drawFrame(graphics, screenX - 60, screenY, 3, false, false);
                    }
                    // Digits come from image imageIds[0], cut into ten cells of width / 10 in the
                    // order 0-9.
                    Game.drawDigits(graphics, Game.images[imageIds[0]], String.valueOf(hp), "0123456789", screenX,
                            screenY, Game.images[imageIds[0]].getWidth() / 10, Game.images[imageIds[0]].getHeight(),
                            Graphics.TOP | Graphics.HCENTER, 1, 0);
                    return;
                case 26:
                case 27:
                case 28:
                    drawAt(graphics, screenX, screenY, hasFlag(1), false);
                    return;
                default:
                    drawAt(graphics, screenX, screenY, hasFlag(1), false);
                    break;
            }
        }
    }

    /**
     * Spawns kind 58 at the point, owned by owner and on its level.
     */
    private static void spawnBlast(Actor owner, int x, int ground) {
        Actor blast = Game.spawnActor(58, 0, true, owner);
        blast.posX = x;
        blast.groundY = ground;
        blast.posY = ground;
        blast.setLevel(owner.level);
    }

    private void finishWhenDone() {
        if (animDone) {
            finishAction();
        }
    }

    /**
     * Rolls a drop from dropTable: one of entries 0-4, or -1 for nothing. Actors without a drop
     * table never drop.
     */
    private int rollDrop() {
        if (dropTable == null) {
            return -1;
        }
        int i = 0;
        int count = 0;
        int bucket = 0;
        if (weightLut == null) {
            // spread the weights over 100 slots, -1 meaning no drop
            weightLut = new byte[100];
            while (i < 100) {
                weightLut[i] = (byte) bucket;
                i++;
                count++;
                // Fills weightCounts[bucket] slots per bucket: 25 of bucket 0, 20 each of buckets
                // 1-3 and 1 of bucket 4, then -1 for the remaining 14.
                if (bucket == -1 || count < weightCounts[bucket]) {
                    continue;
                }
                bucket++;
                if (bucket >= weightCounts.length) {
                    bucket = -1;
                }
                count = 0;
            }
        }
        // A slot of 2, for instance, returns dropTable[2].
        byte slot = weightLut[Game.random(0, 99)];
        return slot != -1 && slot != Integer.MAX_VALUE ? dropTable[slot] : slot;
    }

    /**
     * Turns a rolled drop into a kind 7 pickup whose action is the item's sprite kind and whose hp
     * holds the item id. It starts at the source's position with a ±10 body box and is pulled back
     * inside the horizontal bounds.
     */
    private static void spawnDrop(Actor source) {
        int drop = source.rollDrop();
        if (drop < 0) {
            return;
        }
        Actor pickup;
        if (drop == Integer.MAX_VALUE) {
            ItemDef[] candidates = Game.itemsInRange(Game.itemDefs, source.dropTable[4], source.dropTable[5]);
            int pick = Game.random(0, candidates.length - 1);
            pickup = Game.spawnActor(7, candidates[pick].spriteKind, false, source);
            pickup.template.flags = 0;
            pickup.hp = candidates[pick].id;
        } else {
            pickup = Game.spawnActor(7, Game.itemDefs[drop].spriteKind, false, source);
            pickup.template.flags = 0;
            pickup.hp = drop;
            // Sprite kind 9 pickups carry a gold amount in energy, drawn from dropTable[6] to
            // [7], which updatePickup pays out when its action is 9.
            if (Game.itemDefs[drop].spriteKind == 9) {
                pickup.energy = Game.random(source.dropTable[6], source.dropTable[7]);
            }
        }
        pickup.owner = source;
        pickup.copyPosition(source);
        pickup.state = 0;
        pickup.onSpawned();
        pickup.bodyOffset = new short[]{-10, -10, 10, 10};
        pickup.template.flags = 0;
        if (isPastLeftEdge(pickup.posX)) {
            pickup.posX = Game.boundLeft + 10;
            return;
        }
        if (isPastRightEdge(pickup.posX)) {
            pickup.posX = Game.boundRight - 10;
        }
    }

    /**
     * Pickup life: state 0 pops up with vertVel -20 and gravity 3, state 1 waits for the landing,
     * state 2 waits for the player, and state 4 removes the pickup.
     */
    private void updatePickup() {
        switch (state) {
            case 0:
                vertVel = -20;
                gravity = 3;
                state = 1;
                break;
            case 1:
                if (posY >= groundY && vertVel > 0) {
                    stopFalling();
                    state = 2;
                }
                break;
            case 2: {
                // The collection area grows 20 px left and up and 40 px right and down. With the
                // ±10 body offset, that spans posX - 30 to posX + 50.
                short[] area = computeBodyBox();
                area[0] -= 20;
                area[1] -= 20;
                area[2] += 40;
                area[3] += 40;
                if (insideBox(player.posX, player.posY, area)) {
                    // Action 9 pays out the gold held in energy. Other items go to the inventory,
                    // with a different message when addItem refuses them.
                    if (getAction() == 9) {
                        Game.addGold(energy);
                        Game.screen().showMessage(
                                new StringBuffer().append("\u5f97\u5230").append(energy).append("\u91d1").toString(),
                                false, true);
                    } else if (Game.addItem(hp, 1, false)) {
                        Game.screen().showMessage(
                                new StringBuffer().append("\u5f97\u5230").append(Game.itemDefs[hp].name).toString(),
                                false, true);
                    } else {
                        Game.screen().showMessage(
                                new StringBuffer().append(Game.itemDefs[hp].name).append("\u8fc7\u591a").toString(),
                                false, true);
                    }
                    state = 4;
                    break;
                }
                if (stepCounter > 300) {
                    stepCounter = 0;
                }
                break;
            }
            case 3:
                finishAction();
                break;
            case 4:
                finishAction();
                break;
            default:
                break;
        }
        // Pickups move here, without tile tests.
        velX += bumpX;
        posX += velX;
        vertVel += gravity;
        posY += vertVel + velY;
        groundY += velY;
        if (posY >= groundY && vertVel > 0) {
            posY = groundY;
        }
    }

    private void stopFalling() {
        gravity = 0;
        vertVel = 0;
    }

    /**
     * Ends the actor: 68 sets 64, which stops and hides it, together with 4.
     */
    private void finishAction() {
        setFlag(68, true);
    }

    /**
     * The body box in map units, with the offsets added to posX and groundY; it reuses bodyBox.
     */
    private short[] computeBodyBox() {
        bodyBox[0] = (short) (bodyOffset[0] + posX);
        bodyBox[1] = (short) (bodyOffset[1] + groundY);
        bodyBox[2] = (short) (bodyOffset[2] + posX);
        bodyBox[3] = (short) (bodyOffset[3] + groundY);
        return bodyBox;
    }

    /**
     * In tile mode the point is projected and the offsets apply in screen units, with [2] and [3]
     * swapped when mirrored. Otherwise the offsets are in 4 px units, so {0,0,1,1} spans 4 x 4 px.
     */
    private short[] computeHitBox() {
        if (Game.tileMode) {
            int packed = Game.project(posX, groundY);
            // Game.project packs x in the high 16 bits and y in the low 16.
            short projectedX = (short) (packed >> 16 & 0xffff);
            short projectedY = (short) (packed & 0xffff);
            hitBox[0] = (short) (hitOffset[0] + projectedX);
            hitBox[1] = (short) (hitOffset[1] + projectedY);
            if (hasFlag(1)) {
                hitBox[2] = (short) (hitOffset[3] + projectedX);
                hitBox[3] = (short) (hitOffset[2] + projectedY);
            } else {
                hitBox[2] = (short) (hitOffset[2] + projectedX);
                hitBox[3] = (short) (hitOffset[3] + projectedY);
            }
        } else {
            hitBox[0] = (short) ((hitOffset[0] << 2) + posX);
            hitBox[1] = (short) ((hitOffset[1] << 2) + groundY);
            hitBox[2] = (short) ((hitOffset[2] << 2) + posX);
            hitBox[3] = (short) ((hitOffset[3] << 2) + groundY);
        }
        return hitBox;
    }

    private boolean overlaps(short[] first, short[] second) {
        return overlapsRect(first[0], first[1], first[2], first[3], second[0], second[1], second[2], second[3]);
    }

    /**
     * Compares this actor's drawn height with other's ground line.
     */
    private boolean isNear(Actor other, int rangeX, int rangeY) {
        return inRange(posX, posY, other.posX, other.groundY, rangeX, rangeY);
    }

    /**
     * Inclusive distance test: dx <= rangeX and dy <= rangeY.
     */
    private static boolean inRange(int x1, int y1, int x2, int y2, int rangeX, int rangeY) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        return dy <= rangeY && dx <= rangeX;
    }

    /**
     * Inclusive on all edges; a null box or collisionOff gives false.
     */
    private boolean insideBox(int x, int y, short[] box) {
        return !collisionOff && box != null && x <= box[2] && y <= box[3] && x >= box[0] && y >= box[1];
    }

    /**
     * True when the ground lines are within 12 px.
     */
    private boolean isYClose(Actor other) {
        int dy = groundY - other.groundY;
        if (dy < 0) {
            dy = -dy;
        }
        return dy <= 12;
    }

    /**
     * Tile value at a point, where -1 blocks; the mode argument passed to tileAt follows
     * Game.tileMode.
     */
    private static int collisionTile(int x, int y) {
        if (Game.tileMode) {
            return Game.tileAt(x, y, 1, true, false);
        }
        return Game.tileAt(x, y, 1, false, false);
    }

    /**
     * Copies the position and the home point.
     */
    public final void copyPosition(Actor other) {
        posX = other.posX;
        groundY = other.groundY;
        posY = other.posY;
        spawnX = other.spawnX;
        spawnY = other.spawnY;
        spawnH = other.spawnH;
    }

    /**
     * Restarts the animation when forced or when the action differs, using the non-short-circuit |
     * so both sides are evaluated. The new frame index comes from sub-frame 0.
     */
    public final void setAnimation(int action, boolean force, boolean loop) {
        if (force | action != animState[1]) {
            animState[1] = action;
            animState[3] = 0;
            animState[2] = 0;
            animState[0] = template.frameIndex(animState[1], animState[2]);
            animDone = false;
            frameOverride = -1;
            animLoop = loop;
            dirty = true;
        }
    }

    /**
     * Skips one advance right after a restart so frame 0 is shown. After that, animDone takes
     * template.advance's result.
     */
    public final void advanceAnimation() {
        if (dirty) {
            dirty = false;
            return;
        }
        animDone = template.advance(animState, animLoop);
    }

    public final void drawAt(Graphics graphics, int x, int y, boolean flipped, boolean altMode) {
        if (!hidden) {
            drawFrame(graphics, x, y, frameOverride != -1 ? frameOverride : animState[0], flipped, altMode);
        }
    }

    /**
     * Draws an action shifted by a packed offset: x from the high 16 bits and y from the low 16.
     * The action's motion byte 1, read unsigned, is passed to packedOffset.
     */
    public final void drawAnimation(Graphics graphics, int x, int y, int action, int progress, boolean flipped,
            boolean altMode) {
        setAnimation(action, false, true);
        if (progress != 0) {
            int offset = Game.packedOffset(progress, 0, template.motion[1 + action * 5] & 0xff, 1);
            x -= (offset & ~0xffff) >> 16;
            y -= offset & 0xffff;
        }
        drawAt(graphics, x, y, flipped, altMode);
    }

    public final void drawFrame(Graphics graphics, int x, int y, int frame, boolean flipped, boolean altMode) {
        if (!hidden) {
            template.draw(graphics, this, x, y, frame, flipped, altMode);
        }
    }

    public final int getAction() {
        return animState[1];
    }

    private int getSubFrame() {
        return animState[2];
    }

    private int bodyCoord(int index, boolean flipped) {
        return template.bodyCoord(animState[0], index, flipped);
    }

    /**
     * The attack box of the current frame from the template, mirrored when flipped and placed on
     * posX and posY.
     */
    private short[] computeAttackBounds(boolean flipped) {
        int frame = animState[0];
        attackBounds[0] = (short) (template.attackCoord(frame, 0, flipped) + posX);
        attackBounds[1] = (short) (template.attackCoord(frame, 1, flipped) + posY);
        attackBounds[2] = (short) (template.attackCoord(frame, 2, flipped) + posX);
        attackBounds[3] = (short) (template.attackCoord(frame, 3, flipped) + posY);
        return attackBounds;
    }

    private short[] computeBodyBounds(boolean flipped) {
        int frame = animState[0];
        bodyBounds[0] = (short) (template.bodyCoord(frame, 0, flipped) + posX);
        bodyBounds[1] = (short) (template.bodyCoord(frame, 1, flipped) + posY);
        bodyBounds[2] = (short) (template.bodyCoord(frame, 2, flipped) + posX);
        bodyBounds[3] = (short) (template.bodyCoord(frame, 3, flipped) + posY);
        return bodyBounds;
    }

    /**
     * Strict edge test, so boxes that only touch do not overlap. It returns false when
     * collisionOff or hidden is set on this actor.
     */
    private boolean overlapsRect(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2,
            int bottom2) {
        if (!collisionOff && !hidden) {
            // empty boxes never overlap
            if (left1 == right1 && top1 == bottom1 || left2 == right2 && top2 == bottom2) {
                return false;
            }
            return left2 < right1 && top2 < bottom1 && right2 > left1 && bottom2 > top1;
        }
        return false;
    }

    /**
     * Inclusive x, y, width and height test: unlike overlapsRect, touching rectangles count.
     */
    public static boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2,
            int height2) {
        return y2 + height2 >= y1 && y2 <= y1 + height1 && x2 + width2 >= x1 && x2 <= x1 + width1;
    }

    /**
     * Clears the animation state, including dirty, so the next advance runs.
     */
    private void resetAnimState() {
        animState[0] = 0;
        animState[1] = 0;
        animState[2] = 0;
        animState[3] = 0;
        dirty = false;
    }
}
