/*
 * Models every in-game object as one class whose behaviour is chosen by a numeric type read from a
 * level record or given at spawn: the player and its ghost follower, enemies, trigger zones,
 * pickups and effects. applyPhysics moves an actor in 8.8 fixed point and then dispatches on type
 * to the player routine, an enemy AI routine or a trigger routine. update draws the sprite and
 * advances its animation frames. Hit, attack and range boxes are rebuilt from the sprite's current
 * frame by computeHitBox and compared with boxesOverlap, so an animation change only affects
 * collisions once the boxes are refreshed. Many static fields carry state between actors within a
 * tick: the tile probes of the last collision query, the spawned register filled by spawnActor,
 * the ghost and spell strike flags, and the combat counters read by the enemy routines.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Table names used here without a prefix are inherited from ActorTypes: attackTable,
 * specialAttackTable, the combo tables, ghostDelays, blockChance, questTable, itemQuota and
 * roomLinks.
 */
public final class Actor implements ActorTypes {

    /**
     * Selects how canActNow decides. With 0 it waits until the static blockers count has reached
     * zero; with 1 it fires once for each raised Game.triggerFlag. Type 1 zones load this value
     * from record slot 15.
     */
    public int mode;
    /**
     * Position with 8 fraction bits: posX is xFixed >> 8, so an xFixed of 2600 is pixel 10 plus
     * 40/256. applyPhysics integrates these values and then rounds them down into posX and posY.
     */
    public int xFixed;
    public int yFixed;
    /**
     * Bit field read by several routines. Bit 1 mirrors facingLeft and is rewritten at the end of
     * applyPhysics. Bit 16 makes update draw only while isNearPlayer holds, bit 64 stops
     * advanceFrame, and bit 128 stops update from drawing. Bit 32 is set or cleared through
     * applyEffect. The whole value is also handed to the sprite drawing and box calls.
     */
    public int flags;
    /**
     * Animation queued by a combo, to play when the current one ends. -1 means nothing is queued,
     * and the combo helpers refuse to queue a second one while one is waiting.
     */
    public int nextAnim = -1;
    /**
     * Index into the sprite's animations; it stays -1 until setAnimation accepts a value.
     * setAnimation leaves the frame counters alone when the running index is requested again.
     */
    public int animId = -1;
    /**
     * Frame position inside the animation. A negative subFrame makes draw and computeHitBox treat
     * animId and frameIndex as a whole animation or a single module instead of a frame of an
     * animation, and advanceFrame never ticks such actors.
     */
    public int frameIndex;
    public int subFrame;
    /**
     * Ticks since the animation started; setAnimation and forceAnimation reset it to 0.
     */
    public int elapsed;
    /**
     * Boxes are {left, top, right, bottom} in world pixels once computeHitBox has added posX and
     * posY. The three arrays are allocated once and refilled in place, so code that holds a
     * reference to one, as the ghost does with the player's attack box, sees the latest values.
     */
    public int[] hitBox;
    public int[] attackBox;
    public int[] rangeBox;
    /**
     * Set by setAnimation and forceAnimation. onCollide and applyPhysics rebuild the boxes when it
     * is set, and computeHitBox clears it.
     */
    public boolean needsRedraw;
    public SpriteSheet sprite;
    /**
     * Linked effect or prompt actor owned by this one. spawnAttackEffect and spawnAt reuse it
     * while it is non-null instead of creating another, so at most one such effect exists per
     * actor.
     */
    public Actor child;
    public Actor prevLink;
    /**
     * Second actor built from the same record for types 77, 78, 83 and 84. release recurses into
     * it.
     */
    public Actor attachment;
    /**
     * Ticks a type 90 pickup drifts before it settles. It is set to Game.random(5, 8) at spawn and
     * counted down in updateCounterPickup.
     */
    public int waitTimer;
    /**
     * Velocity and acceleration share the 8.8 units of xFixed: a velX of 4096 moves 16 px per
     * applyPhysics step. applyPhysics zeroes accX and accY after adding them, so acceleration acts
     * as a push for one step unless something sets it again.
     */
    public int velX;
    public int velY;
    public int accX;
    public int accY;
    /**
     * Integer pixel position used for drawing, tile probes and boxes. Code often writes it
     * directly, and applyPhysics carries such writes back into xFixed and yFixed before
     * integrating.
     */
    public int posX;
    public int posY;
    /**
     * Passed to Game.resetActor by updateFinishMarker for every actor whose tag is not -98.
     */
    public int tag;
    public boolean removed;
    /**
     * Set on the player after a room change in updateEventTrigger. The next time the player is in
     * animation 6 or 30 it gives one accX push of 240 against the facing direction, and is then
     * cleared.
     */
    private boolean knockedBack;
    /**
     * isNearPlayer stores its distance in screen blocks here and compares it with range. Spawned
     * actors start at 0.
     */
    public int distance = 10;
    public int range = 1;
    /**
     * Copied into flags bit 1 by applyPhysics for mirrored drawing. The enemy AI routines turn it
     * toward the player every tick, except during their hurt, death and attack animations.
     */
    public boolean facingLeft;
    /**
     * Two-step latches for key codes 16388 and 33024 in tryAdvanceAction. The first tick a key is
     * seen sets the matching latch and clears the other; a later tick with the latch still set
     * calls turnAndMove.
     */
    public boolean blockLeft;
    public boolean blockRight;
    /**
     * Record id from slot 1; spawned actors use -1. Trigger records refer to other actors through
     * linkUid and Game.findActor.
     */
    public int uid;
    /**
     * Selects the update, draw and box rules. It is fixed in the constructor from record slot 0,
     * or set by spawnActor.
     */
    public int type;
    /**
     * For dialog triggers, the second script argument passed to Game.runScript together with auxD;
     * type 2 records load it from slot 15.
     */
    public int ownerId;
    /**
     * Numeric state loaded per type in the constructor. applyEffect can add to it, and
     * spawnAttackEffect gives a new child one less than its parent.
     */
    public int stateCode;
    /**
     * Player movement mode. Values 0 to 2 form the low part, and updateNormalState,
     * tryAdvanceAction and checkTriggerZone read bits 4, 8, 16, 32 and 128 as one-tick or blocking
     * flags. lockTimer holds the low value at 1 or below.
     */
    public int moveMode;
    /**
     * Zone returned by the enemy's classifyRange helper this tick: 0 when the player is outside
     * all zones, otherwise 1 to 3.
     */
    public int aimResult;
    /**
     * Tick counter for enemy AI states. Some states count it below zero and test Math.abs of it.
     */
    public int cooldown;
    private int hitId;
    /**
     * Record parameters whose meaning depends on type. For example, type 2 triggers use auxD as a
     * script argument and auxE as the item a quest trigger expects, with -1 meaning none.
     */
    public int auxA;
    public int auxB;
    /**
     * Per-type selector. Type 1 zones switch on it for doors, warps and camera limits, and message
     * triggers use it to pick the message. The player sets it to 1 before calling Game.onInteract.
     */
    public int event;
    public int auxC;
    public int auxD;
    /**
     * Uid of a related actor looked up with Game.findActor, or -1 for none.
     */
    public int linkUid;
    public int auxE;
    /**
     * Enemy health at spawn after difficulty scaling. updateDoubleAi compares the current health
     * with 40% of it.
     */
    public int startHealth;
    /**
     * Hit points for enemies and some objects. For the player this field is set to 3 on hits,
     * while Game.playerHp is the value that applyHit lowers.
     */
    public int health;
    public int attackPower;
    public int defense;
    /**
     * Level 0 to 5, read from record slot 14 for enemies. Against the player's class it picks the
     * damage tier in applyHit and tryAttackWithPattern, and it sets which counter pickup is
     * dropped in onCollide kind 43.
     */
    public int weaponLevel;
    /**
     * Stats from record slots 11 to 13, scaled by Game.difficulty: 0 gives 70%, 1 the raw value
     * and 2 150%.
     */
    public int maxHealth;
    public int baseAttack;
    public int baseDefense;
    /**
     * For type 2, the raw record flags. Room-transition triggers read it as the direction the
     * player must be moving in, where 0 means any direction.
     */
    public int extraFlags;
    /**
     * When set, applyHit ignores enemy hits. Together with keyboardActive it makes
     * updateNormalState move the player 20 px per tick on key input instead of running physics.
     */
    public static boolean playerControlled;
    /**
     * Shared combo counter. applyHit deals damage only while it is below 2, enemies stand idle at
     * 3 or more, and player damage is recorded only while it is below 4.
     */
    public static int comboCount;
    /**
     * While slowMotion is set, applyPhysics divides motion by slowFactor and update advances
     * frames only on every slowFactor-th frame. resetStatics sets the factor to 1; it must not be
     * 0 while slowMotion is set.
     */
    public static boolean slowMotion;
    public static int slowFactor;
    /**
     * Result register of spawnActor. It holds the newest spawned actor until spawnEffect adds it
     * to the game or spawnAndLink moves it into child.
     */
    public static Actor spawned;
    public Actor owner;
    public static Actor lastActor;
    /**
     * Results of the latest applyHit. Tier 0 scales the base damage to 70%, tier 1 keeps it and
     * tier 2 adds half again.
     */
    public static int lastDamage;
    public static int baseDamage;
    public static int damageTier;
    /**
     * Raised by a normal player hit in tryAttackWithPattern. The next enemy routine that sees it
     * while in its hurt animation restarts that animation's frame and clears it.
     */
    public static boolean resetFrame = false;
    /**
     * Number of combo steps in the current chain. tryCombo and the attack key count it up,
     * tryAdvanceAction resets it to 0, and trySkillCombos and tryBurstSkill compare it with skill
     * levels.
     */
    public static int chainSteps;
    /**
     * Tile values probed by computeStepOffset and moveWithCollision. They are static, so they
     * describe whichever actor was probed last; the player code reads them right after its own
     * moveWithCollision.
     */
    private static int tileAtTop;
    private static int tileBelowTop;
    private static int tileAboveFeet;
    private static int tileFeet;
    private static int tileLeft;
    private static int tileRight;
    /**
     * Wall flags set when a side probe finds a tile value of 18 or more. shouldTurnAround reads
     * them.
     */
    private static boolean wallLeft;
    private static boolean wallRight;
    /**
     * onGround is cleared when the feet stand on a slope or ramp tile, or when the tile above the
     * feet is also floor. onSlope starts as velY != 0 and is set on slope tiles.
     */
    private static boolean onGround;
    private static boolean onSlope;
    /**
     * The last five damage values dealt to this enemy and their time stamps, newest at index 0.
     * tryAttackWithPattern shifts both arrays before writing.
     */
    public int[] damageHistory = new int[5];
    public int[] timeHistory = new int[5];
    /**
     * Whether the current player hit uses specialAttackTable instead of attackTable.
     */
    boolean hitConfirmed = false;
    /**
     * Results of the latest player hit on an enemy, in the same tier scheme that applyHit uses.
     */
    public static int damageDealt;
    public static int hitTier;
    public static int scaledDamage;
    /**
     * Sprite index to load per actor type, indexed by type. -1 means the constructor loads no
     * sprite.
     */
    public static final int[] spriteIndexByType = {0, -1, -1, 1, 2, 3, -1, 12, 13, 14, 27, 10, 4, 5, 15, 22, 21, 29,
            23, 24, 25, 16, 17, 18, 19, 20, 33, 34, 35, 36, 37, 38};
    /**
     * Shared Graphics target for draw, for the chain drawing and for the font calls in
     * updateEventTrigger. It has to be set before any actor is updated.
     */
    public static Graphics graphics;
    /**
     * Chooses the alternative palette for several types in update.
     */
    public static boolean renderFlipped = false;
    /**
     * Position where a falling strike was placed, kept on the casting actor so the later impact
     * (type 94) appears at the same spot.
     */
    int spawnX;
    int spawnY;
    boolean animTriggered = false;
    /**
     * True for actors made by spawnActor. Kill bookkeeping in onCollide only lowers blockers for
     * actors that came from the level data.
     */
    boolean isSpawn = false;
    static boolean triggered = false;
    /**
     * Ticks left before applyHit accepts another enemy hit. It is set to 3 on a hit and counted
     * down by the player's updateNormalState.
     */
    public static int attackCooldown;
    /**
     * Counts consecutive player ticks whose fall speed was clamped at 5120.
     */
    private static int overspeedTicks;
    /**
     * Ticks spent running. Reaching 8 lets tryAdvanceAction play the stop animation; the knockback
     * state and turnAndMove clear it.
     */
    private static int fallTicks;
    /**
     * Input latches cleared at the start of each player state update. canAttack is then set by
     * tryAdvanceAction and gates the attack, spell and item keys later in the same tick.
     */
    private static boolean pressedLeft;
    private static boolean pressedRight;
    private static boolean canAttack;
    private static boolean pressedJump;
    private static boolean pressedSpecial;
    /**
     * Turns on the free-move keyboard mode together with playerControlled.
     */
    public static boolean keyboardActive = false;
    /**
     * State of the timed attack boost in updateSavedPower: savedPower keeps the unboosted
     * playerAttack[0], canRegen allows a new boost, and lastTime stamps the last boost.
     */
    public static int savedPower;
    private static boolean canRegen = true;
    static long lastTime;
    /**
     * Spell strike sequencing. readyToStrike lets the first spell tick drop a falling strike,
     * strikeQueued waits for driveGhost to spawn the impact, and strikeIndex is the strike level
     * drawn at random.
     */
    boolean readyToStrike = true;
    boolean strikeQueued = false;
    int strikeIndex = 0;
    /**
     * Raised when an impact is spawned. The falling strike (type 66) removes itself when it sees
     * the flag, and clears it.
     */
    static boolean pendingEffect = false;
    /**
     * Raised when an impact is spawned after the player has left the spell animations. updateSpike
     * then resets the ghost to its summon animation when the impact ends.
     */
    static boolean comboActive = false;
    /**
     * Copied from strikeQueued in driveGhost. While true, the player ignores enemy hits of kind 4.
     */
    static boolean lockMove = false;
    /**
     * updateSavedPower only starts a boost while this is false.
     */
    static boolean savingEnabled = true;
    public static int[] rewardCounters = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Set when the matching quick-slot item is used from the attack input block.
     */
    static boolean usedPotion1 = false;
    static boolean usedPotion2 = false;
    /**
     * While true, the ghost summon key is ignored.
     */
    static boolean rechargeLock = false;
    public static Actor targetActor = null;
    /**
     * Cleared by resetStatics.
     */
    static Actor[] actorPool = new Actor[32];
    /**
     * Delay line holding the player's last eight positions, with index 0 newest. driveGhost places
     * the ghost at the oldest entry.
     */
    public static int[][] positionHistory;
    /**
     * Follower actor created once by initGlobals and driven from the player's update. ghostActive
     * enables it.
     */
    public static Actor ghost;
    /**
     * Position in ghostDelays and ticks spent at that position. driveGhost moves to the next entry
     * once the ticks exceed the delay.
     */
    public static int ghostIndex;
    public static int ghostTicks;
    public static boolean ghostActive;
    /**
     * True while a ghost attack frame has copied its attack box into the player's.
     * isPlayerAttacking counts that as a player attack, and tryAttackWithPattern then takes the
     * first attackTable row.
     */
    private static boolean ghostStriking;
    /**
     * Game.frameCounter value of the last spell impact. A new spell needs at least 10 frames since
     * then.
     */
    public static int lastStrikeTick = 0;
    /**
     * Enemies inside a locked zone that must die before canActNow lets mode 0 actors act.
     * markBlockers sets the count, and the kill handling lowers it.
     */
    public static int blockers;
    /**
     * Both tables are indexed by Game.difficulty 0 to 2. The first gives the health of type 70
     * actors, the second that of type 85.
     */
    public static final int[] spawnHealthTable = {800, 800, 800};
    public static final int[] spawnEnergyTable = {150, 200, 250};
    public boolean attackedThisTick = false;
    /**
     * 0 makes an approaching enemy close in on the player's row. Any other value makes it step off
     * the row when the player faces it.
     */
    public int aiMode = 0;
    /**
     * requestLoot marks the hammer enemy's throw: while it is set on the player, the player's next
     * kind 4 hit shows the sprite 33 effect instead of the usual spark.
     */
    boolean requestLoot = false;
    boolean requestBlock = false;
    /**
     * When true, every player hit takes the specialAttackTable path.
     */
    static boolean guardMode;
    /**
     * One-shot latch shared by several trigger kinds in updateEventTrigger. Once one of them
     * fires, the others wait until the latch is cleared.
     */
    public static boolean pendingTrigger;
    /**
     * Quota state for trigger animation 6: itemQuota is indexed by patternIndex, stepTicks counts
     * kills on stage 9, and reaching stepTarget ends the stage.
     */
    public static int patternIndex;
    public static int stepTicks;
    public static int stepTarget;
    public static int[] itemCounts;
    public static boolean quotaMet;
    public static int quotaSpent;
    /**
     * Current maze room position, stepped together with Game.roomIndex using roomLinks.
     */
    public static int patternStep;
    /**
     * Chain layout for type 64: segments drawn along the tilt, total segments, and tilt angle. The
     * range box is sized from totalSegments at 12 px each.
     */
    private int visibleSegments = 1;
    private int totalSegments = 10;
    private int tailAngle = 0;
    public static final int[] cooldownTableA;
    public static final int[] cooldownTableB;
    /**
     * Class 0 to 5, which selects animation sets and damage tiers. Class 1 uses its own animation
     * ids, mostly 24 above those of class 0.
     */
    public static int playerClass;
    /**
     * Stat counters raised by counter pickups, each capped at 100.
     */
    public static int shotsCounted;
    public static int hitsCounted;
    public static int throwsCounted;
    public static int spellsCounted;
    public static int blocksCounted;
    /**
     * Set when a counter pickup reaches its waiting stage, so its number is drawn once when it
     * reaches the display stage.
     */
    public boolean numberPending = false;

    static {
        guardMode = false;
        patternStep = 0;
        cooldownTableA = new int[]{15, 10, 5};
        cooldownTableB = new int[]{15, 10, 5};
        shotsCounted = 0;
        hitsCounted = 0;
        throwsCounted = 0;
        spellsCounted = 0;
        blocksCounted = 0;
    }

    /**
     * Drops the box arrays and the child link. The attachment chain is released recursively, but
     * the child itself is only unlinked, not released.
     */
    final void release() {
        this.hitBox = null;
        this.attackBox = null;
        this.rangeBox = null;
        this.child = null;
        if (this.attachment != null) {
            this.attachment.release();
        }

        this.attachment = null;
    }

    /**
     * Requests an animation. An index outside the sprite's animation list is rejected with a
     * console message. A repeated request for the running animation keeps its frame position,
     * which lets AI code call this every tick without restarting the animation.
     */
    final void setAnimation(int anim) {
        if (anim >= 0 && (this.sprite == null || anim < this.sprite.animations.length)) {
            if (anim != this.animId) {
                this.animId = anim;
                this.frameIndex = 0;
                this.subFrame = 0;
                this.elapsed = 0;
                // -65 is ~64: this clears the freeze bit so that advanceFrame runs again.
                this.flags &= -65;
                this.needsRedraw = true;
            }
            return;
        }
        System.out.println("ERROR: Anim out of range ! at UID:" + this.uid + ",AType:" + this.type);
    }

    /**
     * Performs the same checks as setAnimation but always restarts from frame 0, also when the
     * animation is already playing.
     */
    final void forceAnimation(int anim) {
        if (anim >= 0 && (this.sprite == null || anim < this.sprite.animations.length)) {
            this.animId = anim;
            this.frameIndex = 0;
            this.subFrame = 0;
            this.elapsed = 0;
            this.flags &= -65;
            this.needsRedraw = true;
            return;
        }
        System.out.println("ERROR: Anim out of range ! at UID:" + this.uid + ",AType:" + this.type);
    }

    /**
     * True only on the final tick of the last frame. With 3 frames of 4 ticks each, it is true
     * when frameIndex is 2 and subFrame is 3. A last frame of duration 0 counts as done at once.
     * It needs a sprite.
     */
    final boolean isAnimationDone() {
        if (this.frameIndex != this.sprite.frameCount(this.animId) - 1) {
            return false;
        }
        int frameTicks = this.sprite.frameDuration(this.animId, this.frameIndex);
        if (frameTicks != 0 && this.subFrame != frameTicks - 1) {
            return false;
        }
        return true;
    }

    /**
     * Chooses one of three drawing modes: a frame of an animation when subFrame is 0 or more, a
     * whole animation when subFrame is negative and animId is set, or a single module otherwise.
     * Only the first and third modes receive the camera offset.
     */
    final void draw(int camX, int camY) {
        if (this.sprite == null) {
            return;
        }
        if (this.subFrame >= 0) {
            this.sprite.drawFrame(graphics, this.animId, this.frameIndex, this.posX, this.posY, this.flags, camX, camY);
            return;
        }
        if (this.animId >= 0) {
            this.sprite.drawAnimation(graphics, this.animId, this.posX, this.posY, this.flags);
            return;
        }
        if (this.frameIndex >= 0) {
            this.sprite.drawModule(graphics, this.frameIndex, this.posX, this.posY, this.flags, camX, camY);
        }
    }

    /**
     * Advances one tick. With a frame duration of 4, subFrame goes 0, 1, 2, 3, and the fourth call
     * reaches 4, which moves to the next frame and resets the count. After the last frame it wraps
     * to 0, so isAnimationDone is true for exactly one tick per loop. Frames of duration 0 hold
     * until the animation is changed.
     */
    final void advanceFrame() {
        if ((this.flags & 64) == 0 && this.sprite != null && this.subFrame >= 0) {
            int frameTicks = this.sprite.frameDuration(this.animId, this.frameIndex);
            if (frameTicks == 0) {
                return;
            }
            ++this.subFrame;
            ++this.elapsed;
            if (frameTicks > this.subFrame) {
                return;
            }
            this.subFrame = 0;
            ++this.frameIndex;
            if (this.frameIndex >= this.sprite.frameCount(this.animId)) {
                this.frameIndex = 0;
            }
        }
    }

    /**
     * Refreshes the hit, attack and range boxes from the current frame and clears needsRedraw.
     * Types 1 and 58, and type 2 unless it has a sprite on stage type 3 with an anim other than 35,
     * keep the fixed boxes set up by the constructor. Type 65 keeps them off stage type 3.
     */
    public final int[] computeHitBox() {
        if (this.type != 1 && (this.type != 2 || this.sprite != null && Game.stageTypes[Game.stageIndex] == 3 && this.animId != 35) && this.type != 58) {
            if (this.type == 65 && Game.stageTypes[Game.stageIndex] != 3) {
                return this.hitBox;
            }
            this.needsRedraw = false;
            // The arrays are allocated on first use and then refilled in place.
            if (this.hitBox == null) {
                this.hitBox = new int[4];
                this.attackBox = new int[4];
                this.rangeBox = new int[4];
            }

            // The sprite fills each box relative to the actor: layer 0 is the hit box, 1 the
            // attack box and -1 the range box. The same three drawing modes as in draw decide
            // which sprite call is used.
            if (this.sprite != null) {
                if (this.subFrame >= 0) {
                    this.sprite.getFrameBox(this.hitBox, this.animId, this.frameIndex, 0, this.flags, 0, 0);
                } else if (this.animId >= 0) {
                    this.sprite.getAnimationBox(this.hitBox, this.animId, this.flags);
                } else if (this.frameIndex >= 0) {
                    this.sprite.getBox(this.hitBox, this.frameIndex, 0, this.flags, 0, 0);
                }

                if (this.subFrame >= 0) {
                    this.sprite.getFrameBox(this.attackBox, this.animId, this.frameIndex, 1, this.flags, 0, 0);
                } else {
                    this.sprite.getBox(this.attackBox, this.animId, 1, this.flags, 0, 0);
                }

                // A chain's range box is a square built from 12 px per segment: 10 segments give
                // -120 to 120 horizontally and 0 to 120 downward, before the position is added.
                if (this.type == 64) {
                    this.rangeBox[0] = -this.totalSegments * 12;
                    this.rangeBox[1] = 0;
                    this.rangeBox[2] = this.totalSegments * 12;
                    this.rangeBox[3] = this.totalSegments * 12;
                } else if (this.subFrame >= 0) {
                    this.sprite.getFrameBox(this.rangeBox, this.animId, this.frameIndex, -1, this.flags, 0, 0);
                } else {
                    this.sprite.getBox(this.rangeBox, this.animId, -1, this.flags, 0, 0);
                }
            }

            // Turns the actor-relative boxes into world coordinates.
            this.hitBox[0] += this.posX;
            this.hitBox[1] += this.posY;
            this.hitBox[2] += this.posX;
            this.hitBox[3] += this.posY;
            this.attackBox[0] += this.posX;
            this.attackBox[1] += this.posY;
            this.attackBox[2] += this.posX;
            this.attackBox[3] += this.posY;
            this.rangeBox[0] += this.posX;
            this.rangeBox[1] += this.posY;
            this.rangeBox[2] += this.posX;
            this.rangeBox[3] += this.posY;
            if (Game.stageIndex == 14 && this.type == 0) {
                if (this.animId == 5) {
                    this.hitBox[1] += 20;
                } else {
                    this.hitBox[1] += 40;
                }
            }
            return this.hitBox;
        }
        return this.hitBox;
    }

    /**
     * Tests two {left, top, right, bottom} boxes with inclusive edges, so boxes that share only an
     * edge count as overlapping: {0,0,10,10} and {10,5,20,15} overlap. A box whose left equals its
     * right and whose top equals its bottom never overlaps anything. A null box gives false, and
     * an array with fewer than four entries is reported and treated as no overlap.
     */
    static final boolean boxesOverlap(int[] a, int[] b) {
        if (a != null && b != null) {
            try {
                if (a[0] > b[2]) {
                    return false;
                }
                if (a[2] < b[0]) {
                    return false;
                }
                if (a[1] > b[3]) {
                    return false;
                }
                if (a[3] < b[1]) {
                    return false;
                }
                if (a[0] == a[2] && a[1] == a[3]) {
                    return false;
                }
                if (b[0] != b[2] || b[1] != b[3]) {
                    return true;
                }
                return false;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Measures distance from the view centre, taken as the camera position plus (120, 165) with
     * the y target a further 20 px lower. The distance is counted in whole blocks of 120 px across
     * and 165 px down: dx 250 and dy 100 give 2 + 0 = 2, which fails the default range of 1.
     * Within range the boxes are refreshed and a type-specific box test decides.
     */
    public final boolean isNearPlayer() {
        int dx = this.posX - (Game.cameraX + 120);
        int dy = this.posY - (Game.cameraY + 165) - 20;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }

        this.distance = dx / 120 + dy / 165;
        if (this.distance <= this.range) {
            this.computeHitBox();
            // Type 65 is tested against the view box on stage type 3 and against the player
            // elsewhere. With no box at all it counts as near.
            if (this.type == 65) {
                if (this.hitBox == null) {
                    return true;
                }
                if (Game.stageTypes[Game.stageIndex] == 3) {
                    return boxesOverlap(Game.viewBox, this.hitBox);
                }
                return boxesOverlap(Game.player.hitBox, this.hitBox);
            }
            if (this.type == 10) {
                return true;
            }
            // Types 15 to 20 test their hit box against the view box; other types use their range
            // box.
            if (this.type != 15 && this.type != 16 && this.type != 19 && this.type != 17 && this.type != 20 && this.type != 18) {
                return boxesOverlap(Game.viewBox, this.rangeBox);
            }
            return boxesOverlap(Game.viewBox, this.hitBox);
        }
        return false;
    }

    /**
     * Blank actor that spawnActor fills in, also used as the ghost.
     */
    public Actor() {
    }

    /**
     * Moves the actor 10 px down and gives it a vertical velocity. The accY of 1536 is added to
     * velY once on the next applyPhysics, 6 px per step.
     */
    private void bounce(int velocity) {
        this.posY += 10;
        this.velY = velocity;
        this.accY = 1536;
    }

    /**
     * Applies an enemy's hit to Game.playerHp. Returns true whenever the shared cooldown was zero
     * and the player is not in free-move mode, and then restarts the 3-tick cooldown. This happens
     * even when no damage is dealt because hit points are gone or comboCount is 2 or more.
     */
    public static final boolean applyHit(Actor other) {
        if (attackCooldown == 0 && !playerControlled) {
            attackCooldown = 3;
            // The tier comes from the attacker's weaponLevel against playerClass, and is 1 in most
            // cells. Class 5 takes tier 0 below level 5 and tier 1 at level 5. Level 5 gives
            // classes 0 to 4 tier 2. Each of levels 1 to 4 has one class at tier 2 and one at tier
            // 0: level 1 gives class 3 tier 2 and class 1 tier 0. A level or class outside 0 to 5
            // keeps the previous tier.
            if (Game.playerHp > 0 && comboCount < 2) {
                switch (other.weaponLevel) {
                    case 0:
                        switch (playerClass) {
                            case 0:
                                damageTier = 1;
                                break;
                            case 1:
                                damageTier = 1;
                                break;
                            case 2:
                                damageTier = 1;
                                break;
                            case 3:
                                damageTier = 1;
                                break;
                            case 4:
                                damageTier = 1;
                                break;
                            case 5:
                                damageTier = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (playerClass) {
                            case 0:
                                damageTier = 1;
                                break;
                            case 1:
                                damageTier = 0;
                                break;
                            case 2:
                                damageTier = 1;
                                break;
                            case 3:
                                damageTier = 2;
                                break;
                            case 4:
                                damageTier = 1;
                                break;
                            case 5:
                                damageTier = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (playerClass) {
                            case 0:
                                damageTier = 1;
                                break;
                            case 1:
                                damageTier = 1;
                                break;
                            case 2:
                                damageTier = 2;
                                break;
                            case 3:
                                damageTier = 1;
                                break;
                            case 4:
                                damageTier = 0;
                                break;
                            case 5:
                                damageTier = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        switch (playerClass) {
                            case 0:
                                damageTier = 1;
                                break;
                            case 1:
                                damageTier = 1;
                                break;
                            case 2:
                                damageTier = 0;
                                break;
                            case 3:
                                damageTier = 1;
                                break;
                            case 4:
                                damageTier = 2;
                                break;
                            case 5:
                                damageTier = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        switch (playerClass) {
                            case 0:
                                damageTier = 1;
                                break;
                            case 1:
                                damageTier = 2;
                                break;
                            case 2:
                                damageTier = 1;
                                break;
                            case 3:
                                damageTier = 0;
                                break;
                            case 4:
                                damageTier = 1;
                                break;
                            case 5:
                                damageTier = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        switch (playerClass) {
                            case 0:
                                damageTier = 2;
                                break;
                            case 1:
                                damageTier = 2;
                                break;
                            case 2:
                                damageTier = 2;
                                break;
                            case 3:
                                damageTier = 2;
                                break;
                            case 4:
                                damageTier = 2;
                                break;
                            case 5:
                                damageTier = 1;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }

                // Base damage is attack minus the player's defense, scaled by tier. Attack 120 and
                // defense 40 give 80, which becomes 56, 80 or 120 for tiers 0, 1 and 2.
                int base = other.attackPower - Game.playerDefense;
                switch (damageTier) {
                    case 0:
                        baseDamage = base * 7 / 10;
                        break;
                    case 1:
                        baseDamage = base;
                        break;
                    case 2:
                        baseDamage = (base >> 1) + base;
                        break;
                    default:
                        break;
                }

                // A random bonus from Game.random(0, 20) is added and the result is raised to at
                // least 1, so attack 50 against defense 70 still deals 1 when the sum is not
                // positive.
                lastDamage = baseDamage + Game.random(0, 20);
                if (lastDamage <= 0) {
                    lastDamage = 1;
                }

                Game.playerHp -= lastDamage;
                Game.damageNumbers[Game.damageNumberIndex] = lastDamage;
                Game.damageNumberIndex = 0;
                Game.playEffect(3);
            }

            ++Game.damageNumberIndex;
            return true;
        }
        return false;
    }

    /**
     * Offers combo transitions in a fixed order while no follow-up is queued. The basic table
     * comes first. The four level tables follow, each unlocked as skill level [0][2] rises above
     * 0, 1, 2 and 3. The basic table is tried again while skill level [0][0] exceeds chainSteps,
     * and the final table comes last. Each successful tryCombo raises chainSteps, which also
     * counts toward that second basic check.
     */
    private void trySkillCombos() {
        if (this.nextAnim != -1) {
            return;
        }
        if (this.tryCombo(comboBasic)) {
            return;
        }
        if (Game.skillLevels[0][2] > 0 && this.tryCombo(comboLevel1)) {
            return;
        }
        if (Game.skillLevels[0][2] > 1 && this.tryCombo(comboLevel2)) {
            return;
        }
        if (Game.skillLevels[0][2] > 2 && this.tryCombo(comboLevel3)) {
            return;
        }
        if (Game.skillLevels[0][2] > 3 && this.tryCombo(comboLevel4)) {
            return;
        }
        if (Game.skillLevels[0][0] > chainSteps && this.tryCombo(comboBasic)) {
            return;
        }
        this.tryCombo(comboFinal);
    }

    private void tryBurstSkill() {
        if (this.nextAnim != -1) {
            return;
        }
        // The burst chain is allowed only while chainSteps is still below skill level [0][1].
        if (Game.skillLevels[0][1] <= chainSteps) {
            return;
        }
        this.tryCombo(comboDash);
    }

    /**
     * Class 1 uses only the dash table, with no skill-level limit.
     */
    private void tryDashSkill() {
        if (this.nextAnim != -1) {
            return;
        }
        this.tryCombo(comboDash);
    }

    // First half of the table holds source animations, second half the keys that chain them.
    private boolean tryCombo(int[] data) {
        // With seven entries halfLen is 4: entries 0 to 3 are animations and 4 to 6 are keys.
        // While in animation data[0] with key data[4] pressed, the next animation is data[1]. The
        // last animation only appears as a target, never as a source.
        int halfLen = (data.length + 1) / 2;
        for (int i = 0; i < halfLen - 1; ++i) {
            if (this.animId == data[i] && Game.isKeyPressed(data[i + halfLen])) {
                this.nextAnim = data[i + 1];
                ++chainSteps;
                return true;
            }
        }
        return false;
    }

    /**
     * Probes the column under posX at four rows of a 20 px tile grid, and returns how far the feet
     * reach into a floor tile, adjusted for slope tiles. Tile values of 10 or more are treated as
     * floor. Example: feet at y 203 over a floor tile give an offset of 3. If the tile above the
     * feet is also floor, the offset grows by 20 and that tile's shape is used instead.
     */
    private int computeStepOffset() {
        this.computeHitBox();
        int offset = 0;
        int headY = this.hitBox[1];
        // One pixel below the box bottom, so a box resting on a tile boundary probes the tile it
        // stands on.
        int feetY = this.hitBox[3] + 1;
        onSlope = this.velY != 0;
        int col = this.posX / 20;
        tileAtTop = Game.tileAt(col, headY / 20);
        tileBelowTop = Game.tileAt(col, headY / 20 + 1);
        tileFeet = Game.tileAt(col, feetY / 20);
        tileAboveFeet = Game.tileAt(col, feetY / 20 - 1);
        if (tileFeet >= 10) {
            offset = feetY % 20;
            if (tileAtTop >= 12 && tileBelowTop >= 12) {
                onSlope = false;
            } else if (tileAboveFeet >= 10) {
                offset += 20;
                tileFeet = tileAboveFeet;
                onGround = false;
            }

            // Slope tiles 14 to 17 and 24 to 27 lower the offset by a height that changes half a
            // pixel per pixel across the tile. posX 47 gives slopeBase 3, so tile 14 subtracts 3,
            // tile 15 subtracts 13, tile 16 subtracts 17 and tile 17 subtracts 7. Every slope tile
            // then subtracts 5 more.
            if (tileFeet >= 14 && tileFeet <= 17 || tileFeet >= 24 && tileFeet <= 27) {
                int slopeBase = this.posX % 20 >> 1;
                if (tileFeet != 14 && tileFeet != 24) {
                    if (tileFeet != 15 && tileFeet != 25) {
                        if (tileFeet != 16 && tileFeet != 26) {
                            if (tileFeet == 17 || tileFeet == 27) {
                                offset -= 10 - slopeBase;
                            }
                        } else {
                            offset -= 10 - slopeBase + 10;
                        }
                    } else {
                        offset -= slopeBase + 10;
                    }
                } else {
                    offset -= slopeBase;
                }

                if (tileFeet >= 24 && tileFeet <= 27 || tileFeet >= 14 && tileFeet <= 17) {
                    offset -= 5;
                }

                onGround = false;
                onSlope = true;
            } else if (tileFeet == 12) {
                offset -= this.posX % 20;
                onGround = false;
            } else if (tileFeet == 13) {
                offset -= 20 - this.posX % 20;
                onGround = false;
            }
        }

        return offset;
    }

    /**
     * Resolves the actor against the tile map. With fromHitBox it first shifts posY by the step
     * offset when standing on floor, or pushes the actor down below a ceiling tile, and then
     * rebuilds the boxes. It then scans the rows between top and bottom one pixel outside each
     * side, recording the highest tile value per side and stopping at the first wall value of 18
     * or more. With checkFloor, and only while standing on flat ground, a wall on one side snaps
     * posX to the tile boundary.
     */
    public final void moveWithCollision(boolean checkFloor, boolean fromHitBox) {
        onGround = true;
        int stepOff = this.computeStepOffset();
        int left = this.hitBox[0] - 1;
        int right = this.hitBox[2] + 1;
        int top = this.hitBox[1];
        // The bottom of the scan stays 10 px above the feet, so the floor tile is not taken for a
        // wall. Animations 3 and 27 raise it by another 10.
        int bottom = this.hitBox[3] - 10;
        if (this.animId == 3 || this.animId == 27) {
            bottom -= 10;
        }

        wallLeft = false;
        wallRight = false;
        tileLeft = 0;
        tileRight = 0;
        if (fromHitBox) {
            if (onSlope) {
                if (tileFeet >= 10) {
                    this.posY -= stepOff;
                } else if (tileAtTop >= 12 && tileAtTop != 23) {
                    // Below a ceiling tile, posY moves down to just past the next 20 px boundary:
                    // a top of 203 moves by 18.
                    this.posY += 20 - top % 20 + 1;
                }
            }

            this.computeHitBox();
            left = this.hitBox[0] - 1;
            right = this.hitBox[2] + 1;
            // The rebuilt box is scanned from 10 px below its top.
            top = this.hitBox[1] + 10;
            bottom = this.hitBox[3] - 10;
        }

        for (int row = top / 20; row <= bottom / 20; ++row) {
            int tile = Game.tileAt(left / 20, row);
            if (tile > tileLeft) {
                tileLeft = tile;
                if (tileLeft >= 18) {
                    wallLeft = true;
                }
            }

            tile = Game.tileAt(right / 20, row);
            if (tile > tileRight) {
                tileRight = tile;
                if (tileRight >= 18) {
                    wallRight = true;
                }
            }

            if (wallLeft || wallRight) {
                break;
            }
        }

        // With walls on both sides, or on neither, nothing moves and the flags are cleared. A left
        // wall pushes the box right so its left edge sits on the first pixel after the wall tile:
        // hitBox[0] 46 gives left 45, 65 % 20 is 5, posX grows by 14 and the edge lands on 60. A
        // right wall pushes the box left by right % 20: hitBox[2] 64 moves by 5 to end at 59.
        // Adding 20 before the modulo keeps it non-negative down to left = -20.
        if (checkFloor && onGround) {
            if (wallLeft == wallRight) {
                wallRight = false;
                wallLeft = false;
            } else if (this.velX <= 0) {
                if (wallLeft) {
                    this.posX += 20 - (left + 20) % 20 - 1;
                    this.computeStepOffset();
                } else {
                    this.posX -= right % 20;
                    this.computeStepOffset();
                }
            } else if (wallRight) {
                this.posX -= right % 20;
                this.computeStepOffset();
            } else {
                this.posX += 20 - (left + 20) % 20 - 1;
                this.computeStepOffset();
            }
        }

        this.computeHitBox();
    }

    /**
     * True when the side the actor moves toward, or faces when still, had a wall in the last
     * collision scan. The flags are static, so this must follow this actor's own
     * moveWithCollision.
     */
    private boolean shouldTurnAround() {
        if (this.velX < 0) {
            return wallLeft;
        } else if (this.velX > 0) {
            return wallRight;
        } else {
            return this.facingLeft ? wallLeft : wallRight;
        }
    }

    /**
     * Zone classifier for the axe enemy. dx is the absolute horizontal distance and dy is the
     * player's posY minus this actor's, so a positive dy means the player's posY is larger. Zone 1
     * is dx 20 to 80 with dy -20 to 10, and zone 2 is dx 80 to 110 in the same band. dx 80 falls
     * in zone 1 because zone 1 is checked first.
     */
    private int classifyRangeSmall() {
        int dx = Game.player.posX - this.posX;
        int dy = Game.player.posY - this.posY;
        if (dx < 0) {
            dx = -dx;
        }

        return dx <= 80 && dx >= 20 && dy <= 10 && dy >= -20 ? 1 : (dx <= 110 && dx >= 80 && dy <= 10 && dy >= -20 ? 2 : 0);
    }

    /**
     * Club enemy zones, tested in order so earlier zones win where they overlap. Zone 2 (dx 55 to
     * 107, dy 0 to 20) lies inside zone 1 except at dx 107, so it is only returned there. Zone 3
     * is likewise reached only past dx 106, up to 115 with dy 0 to 25.
     */
    private int classifyRangeMedium() {
        int dx = Game.player.posX - this.posX;
        int dy = Game.player.posY - this.posY;
        if (dx < 0) {
            dx = -dx;
        }

        if (dx <= 106 && dx >= 36 && dy <= 28 && dy >= -12) {
            return 1;
        } else if (dx <= 107 && dx >= 55 && dy <= 20 && dy >= 0) {
            return 2;
        } else {
            return dx <= 115 && dx >= 75 && dy <= 25 && dy >= 0 ? 3 : 0;
        }
    }

    /**
     * Slash enemy zones. Zone 1 covers dx 20 to 68 with dy -12 to 23, so zone 2 (dx 65 to 69, dy 0
     * to 24) is only returned at dx 69 or dy 24. Zone 3 spans dx 35 to 132 with dy 0 to 25
     * wherever the first two do not apply.
     */
    private int classifyRangeLarge() {
        int dx = Game.player.posX - this.posX;
        int dy = Game.player.posY - this.posY;
        if (dx < 0) {
            dx = -dx;
        }

        if (dx <= 68 && dx >= 20 && dy <= 23 && dy >= -12) {
            return 1;
        } else if (dx <= 69 && dx >= 65 && dy <= 24 && dy >= 0) {
            return 2;
        } else {
            return dx <= 132 && dx >= 35 && dy <= 25 && dy >= 0 ? 3 : 0;
        }
    }

    /**
     * Sword enemy zones: close range at dx 15 to 60 with dy -30 to 10, or a separate band at dx 89
     * to 115 with dy 0 to 20. Distances between the two bands give 0.
     */
    private int classifyRangeWide() {
        int dx = Game.player.posX - this.posX;
        int dy = Game.player.posY - this.posY;
        if (dx < 0) {
            dx = -dx;
        }

        return dx <= 60 && dx >= 15 && dy <= 10 && dy >= -30 ? 1 : (dx <= 115 && dx >= 89 && dy <= 20 && dy >= 0 ? 2 : 0);
    }

    /**
     * Both bow enemy zones need dy between -36 and 19: dx 80 to 137 is zone 1 and dx 138 to 169 is
     * zone 2, so a player closer than 80 px gets 0.
     */
    private int classifyRangeStrike() {
        int dx = Game.player.posX - this.posX;
        int dy = Game.player.posY - this.posY;
        if (dx < 0) {
            dx = -dx;
        }

        if (dx <= 137 && dx >= 80 && dy <= 19 && dy >= -36) {
            return 1;
        } else {
            return dx <= 169 && dx >= 138 && dy <= 19 && dy >= -36 ? 2 : 0;
        }
    }

    /**
     * Double enemy zones: zone 1 is dx 10 to 80 with a tall dy band of -65 to 10, and zone 2 is
     * the wide band of dx 11 to 169 with dy -36 to 19, where zone 1 does not already apply.
     */
    private int classifyRangeClose() {
        int dx = Game.player.posX - this.posX;
        int dy = Game.player.posY - this.posY;
        if (dx < 0) {
            dx = -dx;
        }

        if (dx <= 80 && dx >= 10 && dy <= 10 && dy >= -65) {
            return 1;
        } else {
            return dx <= 169 && dx >= 11 && dy <= 19 && dy >= -36 ? 2 : 0;
        }
    }

    /**
     * The spin enemy has a single zone, dx 30 to 150 with dy -20 to 30.
     */
    private int classifyRangeDirect() {
        int dx = Game.player.posX - this.posX;
        int dy = Game.player.posY - this.posY;
        if (dx < 0) {
            dx = -dx;
        }

        return dx <= 150 && dx >= 30 && dy <= 30 && dy >= -20 ? 1 : 0;
    }

    /**
     * Hammer enemy zones: dx 30 to 70 is zone 1 and dx 71 to 175 is zone 2, both with dy -36 to
     * 19.
     */
    private int classifyRangeAbove() {
        int dx = Game.player.posX - this.posX;
        int dy = Game.player.posY - this.posY;
        if (dx < 0) {
            dx = -dx;
        }

        if (dx <= 70 && dx >= 30 && dy <= 19 && dy >= -36) {
            return 1;
        } else {
            return dx <= 175 && dx >= 71 && dy <= 19 && dy >= -36 ? 2 : 0;
        }
    }

    /**
     * Melee enemy zones: zone 1 is dx 40 to 90, zone 2 only dx 91 to 95 with dy 0 to 15, and zone
     * 3 dx 96 to 130 with dy 0 to 20.
     */
    private int classifyRangeLeap() {
        int dx = Game.player.posX - this.posX;
        int dy = Game.player.posY - this.posY;
        if (dx < 0) {
            dx = -dx;
        }

        if (dx <= 90 && dx >= 40 && dy <= 15 && dy >= -40) {
            return 1;
        } else if (dx <= 95 && dx >= 91 && dy <= 15 && dy >= 0) {
            return 2;
        } else {
            return dx <= 130 && dx >= 96 && dy <= 20 && dy >= 0 ? 3 : 0;
        }
    }

    /**
     * Spear enemy zones: dx 20 to 55, 56 to 80 and 85 to 115, each with its own dy band. A dx of
     * 81 to 84 falls in no zone.
     */
    private int classifyRangeNear() {
        int dx = Game.player.posX - this.posX;
        int dy = Game.player.posY - this.posY;
        if (dx < 0) {
            dx = -dx;
        }

        if (dx <= 55 && dx >= 20 && dy <= 10 && dy >= -30) {
            return 1;
        } else if (dx <= 80 && dx >= 56 && dy <= 25 && dy >= 0) {
            return 2;
        } else {
            return dx <= 115 && dx >= 85 && dy <= 20 && dy >= 0 ? 3 : 0;
        }
    }

    /**
     * True when this actor's attack box can land on the player this tick. The rows must be within
     * 10 px, the attack box must be non-empty and overlap the player's hit box, and it must be the
     * first tick of the frame, so a long frame hits only once.
     */
    private boolean isPlayerInReach() {
        return Math.abs(Game.player.posY - this.posY) <= 10 && this.attackBox[0] != this.attackBox[2] && boxesOverlap(Game.player.hitBox, this.attackBox) && this.subFrame == 0;
    }

    /**
     * Runs a timed 20% boost of playerAttack[0], measured on Game.currentTime. When savingEnabled
     * is false and a boost is allowed, it stores the value, raises it by a fifth (50 becomes 60)
     * and stamps lastTime. From 20000 units after the stamp, every call writes the saved value
     * back, and from 30000 a new boost is allowed. A lastTime of 0 means no boost has happened
     * yet.
     */
    private static boolean updateSavedPower() {
        if (Game.currentTime - lastTime >= 30000L && lastTime != 0L) {
            canRegen = true;
        }

        if (Game.currentTime - lastTime >= 20000L && lastTime != 0L) {
            Game.playerAttack[0] = savedPower;
        }

        if (canRegen && !savingEnabled) {
            savedPower = Game.playerAttack[0];
            Game.playerAttack[0] += Game.playerAttack[0] / 5;
            lastTime = Game.currentTime;
            canRegen = false;
        }

        return false;
    }

    /**
     * Checks whether the player's, the ghost's or the partner's attack hits this enemy, and
     * applies the reaction and the damage. attackIndex is the column of attackTable or
     * specialAttackTable that holds this enemy kind's reaction animation. Column 1 holds the
     * attack's damage bonus and column 19 the effect animation. Returns true when an attack box
     * overlap was found, false otherwise.
     */
    private boolean tryAttackWithPattern(int attackIndex) {
        if (!isPlayerAttacking()) {
            return false;
        }
        Actor partner = Game.actors[Game.partnerIndex];
        // An attacker counts only with a non-empty attack box that overlaps this hit box and stays
        // less than 25600 fixed-point units, 100 px, away vertically.
        if (Game.player.attackBox[0] != Game.player.attackBox[2] && boxesOverlap(this.hitBox, Game.player.attackBox) && Math.abs(this.yFixed - Game.player.yFixed) < 25600
                || partner != null && partner.attackBox[0] != partner.attackBox[2] && boxesOverlap(this.hitBox, partner.attackBox) && Math.abs(this.yFixed - partner.yFixed) < 25600) {
            if (guardMode) {
                this.hitConfirmed = true;
            } else {
                this.hitConfirmed = false;
            }

            // For reaction columns 3, 6 and 7, an enemy already in animation 3 or 4 takes the
            // special table path; for column 8, animation 5 also does. Any enemy takes that path
            // while guardMode is set.
            switch (attackIndex) {
                case 3:
                    if (this.animId == 3 || this.animId == 4) {
                        this.hitConfirmed = true;
                    }
                    break;
                case 6:
                    if (this.animId == 3 || this.animId == 4) {
                        this.hitConfirmed = true;
                    }
                    break;
                case 7:
                    if (this.animId == 3 || this.animId == 4) {
                        this.hitConfirmed = true;
                    }
                    break;
                case 8:
                    if (this.animId == 3 || this.animId == 4 || this.animId == 5) {
                        this.hitConfirmed = true;
                    }
                    break;
                default:
                    break;
            }

            // The row is found by the player's current animation in column 0. A reaction of -1
            // leaves the enemy's animation as it is.
            if (this.hitConfirmed) {
                for (int i = 0; i < specialAttackTable.length; ++i) {
                    if (Game.player.animId == specialAttackTable[i][0]) {
                        if (specialAttackTable[i][attackIndex] != -1) {
                            // setAnimation would keep the frame position when the reaction is
                            // already playing, so the fields are set again to force a restart.
                            this.setAnimation(specialAttackTable[i][attackIndex]);
                            this.animId = specialAttackTable[i][attackIndex];
                            this.frameIndex = 0;
                            this.subFrame = 0;
                            this.elapsed = 0;
                        }

                        // Damage is recorded only while comboCount is below 4. The effect is
                        // spawned either way.
                        if (comboCount < 4) {
                            for (int j = 4; j > 0; --j) {
                                this.damageHistory[j] = this.damageHistory[j - 1];
                                this.timeHistory[j] = this.timeHistory[j - 1];
                            }

                            // The tier comes from playerClass against this enemy's weaponLevel;
                            // for class 0, every level except 5 is tier 1. The base is column 1
                            // plus the class's playerAttack minus defense, and a random share of
                            // up to a tenth is added: a base of 70 at tier 2 becomes 105 plus
                            // Game.random(0, 10).
                            switch (playerClass) {
                                case 0: {
                                    switch (this.weaponLevel) {
                                        case 0:
                                            hitTier = 1;
                                            break;
                                        case 1:
                                            hitTier = 1;
                                            break;
                                        case 2:
                                            hitTier = 1;
                                            break;
                                        case 3:
                                            hitTier = 1;
                                            break;
                                        case 4:
                                            hitTier = 1;
                                            break;
                                        case 5:
                                            hitTier = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                    int base = attackTable[i][1] + Game.playerAttack[0] - this.defense;
                                    switch (hitTier) {
                                        case 0:
                                            scaledDamage = base * 7 / 10;
                                            break;
                                        case 1:
                                            scaledDamage = base;
                                            break;
                                        case 2:
                                            scaledDamage = (base >> 1) + base;
                                            break;
                                        default:
                                            break;
                                    }
                                    damageDealt = scaledDamage + Game.random(0, scaledDamage / 10);
                                    break;
                                }
                                case 1: {
                                    switch (this.weaponLevel) {
                                        case 0:
                                            hitTier = 1;
                                            break;
                                        case 1:
                                            hitTier = 2;
                                            break;
                                        case 2:
                                            hitTier = 1;
                                            break;
                                        case 3:
                                            hitTier = 1;
                                            break;
                                        case 4:
                                            hitTier = 0;
                                            break;
                                        case 5:
                                            hitTier = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                    int base = attackTable[i][1] + Game.playerAttack[1] - this.defense;
                                    switch (hitTier) {
                                        case 0:
                                            scaledDamage = base * 7 / 10;
                                            break;
                                        case 1:
                                            scaledDamage = base;
                                            break;
                                        case 2:
                                            scaledDamage = (base >> 1) + base;
                                            break;
                                        default:
                                            break;
                                    }
                                    damageDealt = scaledDamage + Game.random(0, scaledDamage / 10);
                                    break;
                                }
                                case 2: {
                                    switch (this.weaponLevel) {
                                        case 0:
                                            hitTier = 1;
                                            break;
                                        case 1:
                                            hitTier = 1;
                                            break;
                                        case 2:
                                            hitTier = 0;
                                            break;
                                        case 3:
                                            hitTier = 2;
                                            break;
                                        case 4:
                                            hitTier = 1;
                                            break;
                                        case 5:
                                            hitTier = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                    int base = attackTable[i][1] + Game.playerAttack[2] - this.defense;
                                    switch (hitTier) {
                                        case 0:
                                            scaledDamage = base * 7 / 10;
                                            break;
                                        case 1:
                                            scaledDamage = base;
                                            break;
                                        case 2:
                                            scaledDamage = (base >> 1) + base;
                                            break;
                                        default:
                                            break;
                                    }
                                    damageDealt = scaledDamage + Game.random(0, scaledDamage / 10);
                                    break;
                                }
                                case 3: {
                                    switch (this.weaponLevel) {
                                        case 0:
                                            hitTier = 1;
                                            break;
                                        case 1:
                                            hitTier = 0;
                                            break;
                                        case 2:
                                            hitTier = 1;
                                            break;
                                        case 3:
                                            hitTier = 1;
                                            break;
                                        case 4:
                                            hitTier = 2;
                                            break;
                                        case 5:
                                            hitTier = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                    int base = attackTable[i][1] + Game.playerAttack[3] - this.defense;
                                    switch (hitTier) {
                                        case 0:
                                            scaledDamage = base * 7 / 10;
                                            break;
                                        case 1:
                                            scaledDamage = base;
                                            break;
                                        case 2:
                                            scaledDamage = (base >> 1) + base;
                                            break;
                                        default:
                                            break;
                                    }
                                    damageDealt = scaledDamage + Game.random(0, scaledDamage / 10);
                                    break;
                                }
                                case 4: {
                                    switch (this.weaponLevel) {
                                        case 0:
                                            hitTier = 1;
                                            break;
                                        case 1:
                                            hitTier = 1;
                                            break;
                                        case 2:
                                            hitTier = 2;
                                            break;
                                        case 3:
                                            hitTier = 0;
                                            break;
                                        case 4:
                                            hitTier = 1;
                                            break;
                                        case 5:
                                            hitTier = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                    int base = attackTable[i][1] + Game.playerAttack[4] - this.defense;
                                    switch (hitTier) {
                                        case 0:
                                            scaledDamage = base * 7 / 10;
                                            break;
                                        case 1:
                                            scaledDamage = base;
                                            break;
                                        case 2:
                                            scaledDamage = (base >> 1) + base;
                                            break;
                                        default:
                                            break;
                                    }
                                    damageDealt = scaledDamage + Game.random(0, scaledDamage / 10);
                                    break;
                                }
                                case 5: {
                                    switch (this.weaponLevel) {
                                        case 0:
                                            hitTier = 2;
                                            break;
                                        case 1:
                                            hitTier = 2;
                                            break;
                                        case 2:
                                            hitTier = 2;
                                            break;
                                        case 3:
                                            hitTier = 2;
                                            break;
                                        case 4:
                                            hitTier = 2;
                                            break;
                                        case 5:
                                            hitTier = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                    int base = attackTable[i][1] + Game.playerAttack[5] - this.defense;
                                    switch (hitTier) {
                                        case 0:
                                            scaledDamage = base * 7 / 10;
                                            break;
                                        case 1:
                                            scaledDamage = base;
                                            break;
                                        case 2:
                                            scaledDamage = (base >> 1) + base;
                                            break;
                                        default:
                                            break;
                                    }
                                    damageDealt = scaledDamage + Game.random(0, scaledDamage / 10);
                                    break;
                                }
                                default:
                                    break;
                            }

                            this.damageHistory[0] = damageDealt;
                            this.health -= this.damageHistory[0];
                            this.timeHistory[0] = 0;
                        }

                        // The hit effect reuses this enemy's child actor, placed at the enemy's
                        // position.
                        this.spawnAttackEffect(10, specialAttackTable[i][19], this.facingLeft, this.posX, this.posY);
                        break;
                    }
                }
            } else {
                // Asks the enemy that is in its hurt animation to restart it; see resetFrame.
                resetFrame = true;
                int i = 0;
                // The first matching attackTable row wins. While the ghost strikes, the first row is
                // taken regardless of the player's animation.
                while (i < attackTable.length) {
                    if (Game.player.animId != attackTable[i][0] && !ghostStriking) {
                        ++i;
                        continue;
                    }
                    this.setAnimation(attackTable[i][attackIndex]);
                    // The tiers per class in this path match those of the special path above.
                    if (comboCount < 4) {
                        for (int j = 4; j > 0; --j) {
                            this.damageHistory[j] = this.damageHistory[j - 1];
                            this.timeHistory[j] = this.timeHistory[j - 1];
                        }

                        switch (playerClass) {
                            case 0: {
                                switch (this.weaponLevel) {
                                    case 0:
                                        hitTier = 1;
                                        break;
                                    case 1:
                                        hitTier = 1;
                                        break;
                                    case 2:
                                        hitTier = 1;
                                        break;
                                    case 3:
                                        hitTier = 1;
                                        break;
                                    case 4:
                                        hitTier = 1;
                                        break;
                                    case 5:
                                        hitTier = 0;
                                        break;
                                    default:
                                        break;
                                }
                                int base = attackTable[i][1] + Game.playerAttack[0] - this.defense;
                                switch (hitTier) {
                                    case 0:
                                        scaledDamage = base * 70 / 100;
                                        break;
                                    case 1:
                                        scaledDamage = base;
                                        break;
                                    case 2:
                                        scaledDamage = (base >> 1) + base;
                                        break;
                                    default:
                                        break;
                                }
                                damageDealt = scaledDamage + Game.random(0, scaledDamage / 10);
                                break;
                            }
                            case 1: {
                                switch (this.weaponLevel) {
                                    case 0:
                                        hitTier = 1;
                                        break;
                                    case 1:
                                        hitTier = 2;
                                        break;
                                    case 2:
                                        hitTier = 1;
                                        break;
                                    case 3:
                                        hitTier = 1;
                                        break;
                                    case 4:
                                        hitTier = 0;
                                        break;
                                    case 5:
                                        hitTier = 0;
                                        break;
                                    default:
                                        break;
                                }
                                int base = attackTable[i][1] + Game.playerAttack[1] - this.defense;
                                switch (hitTier) {
                                    case 0:
                                        scaledDamage = base * 70 / 100;
                                        break;
                                    case 1:
                                        scaledDamage = base;
                                        break;
                                    case 2:
                                        scaledDamage = (base >> 1) + base;
                                        break;
                                    default:
                                        break;
                                }
                                damageDealt = scaledDamage + Game.random(0, scaledDamage / 10);
                                break;
                            }
                            case 2: {
                                switch (this.weaponLevel) {
                                    case 0:
                                        hitTier = 1;
                                        break;
                                    case 1:
                                        hitTier = 1;
                                        break;
                                    case 2:
                                        hitTier = 0;
                                        break;
                                    case 3:
                                        hitTier = 2;
                                        break;
                                    case 4:
                                        hitTier = 1;
                                        break;
                                    case 5:
                                        hitTier = 0;
                                        break;
                                    default:
                                        break;
                                }
                                int base = attackTable[i][1] + Game.playerAttack[2] - this.defense;
                                switch (hitTier) {
                                    case 0:
                                        scaledDamage = base * 70 / 100;
                                        break;
                                    case 1:
                                        scaledDamage = base;
                                        break;
                                    case 2:
                                        scaledDamage = (base >> 1) + base;
                                        break;
                                    default:
                                        break;
                                }
                                damageDealt = scaledDamage + Game.random(0, scaledDamage / 10);
                                break;
                            }
                            case 3: {
                                switch (this.weaponLevel) {
                                    case 0:
                                        hitTier = 1;
                                        break;
                                    case 1:
                                        hitTier = 0;
                                        break;
                                    case 2:
                                        hitTier = 1;
                                        break;
                                    case 3:
                                        hitTier = 1;
                                        break;
                                    case 4:
                                        hitTier = 2;
                                        break;
                                    case 5:
                                        hitTier = 0;
                                        break;
                                    default:
                                        break;
                                }
                                int base = attackTable[i][1] + Game.playerAttack[3] - this.defense;
                                switch (hitTier) {
                                    case 0:
                                        scaledDamage = base * 70 / 100;
                                        break;
                                    case 1:
                                        scaledDamage = base;
                                        break;
                                    case 2:
                                        scaledDamage = (base >> 1) + base;
                                        break;
                                    default:
                                        break;
                                }
                                damageDealt = scaledDamage + Game.random(0, scaledDamage / 10);
                                break;
                            }
                            case 4: {
                                switch (this.weaponLevel) {
                                    case 0:
                                        hitTier = 1;
                                        break;
                                    case 1:
                                        hitTier = 1;
                                        break;
                                    case 2:
                                        hitTier = 2;
                                        break;
                                    case 3:
                                        hitTier = 0;
                                        break;
                                    case 4:
                                        hitTier = 1;
                                        break;
                                    case 5:
                                        hitTier = 0;
                                        break;
                                    default:
                                        break;
                                }
                                int base = attackTable[i][1] + Game.playerAttack[4] - this.defense;
                                switch (hitTier) {
                                    case 0:
                                        scaledDamage = base * 70 / 100;
                                        break;
                                    case 1:
                                        scaledDamage = base;
                                        break;
                                    case 2:
                                        scaledDamage = (base >> 1) + base;
                                        break;
                                    default:
                                        break;
                                }
                                damageDealt = scaledDamage + Game.random(0, scaledDamage / 10);
                                break;
                            }
                            case 5: {
                                switch (this.weaponLevel) {
                                    case 0:
                                        hitTier = 2;
                                        break;
                                    case 1:
                                        hitTier = 2;
                                        break;
                                    case 2:
                                        hitTier = 2;
                                        break;
                                    case 3:
                                        hitTier = 2;
                                        break;
                                    case 4:
                                        hitTier = 2;
                                        break;
                                    case 5:
                                        hitTier = 1;
                                        break;
                                    default:
                                        break;
                                }
                                int base = attackTable[i][1] + Game.playerAttack[5] - this.defense;
                                switch (hitTier) {
                                    case 0:
                                        scaledDamage = base * 70 / 100;
                                        break;
                                    case 1:
                                        scaledDamage = base;
                                        break;
                                    case 2:
                                        scaledDamage = (base >> 1) + base;
                                        break;
                                    default:
                                        break;
                                }
                                damageDealt = scaledDamage + Game.random(0, scaledDamage / 10);
                                break;
                            }
                            default:
                                break;
                        }

                        this.damageHistory[0] = damageDealt;
                        this.health -= this.damageHistory[0];
                        this.timeHistory[0] = 0;
                    }

                    this.spawnAttackEffect(10, attackTable[i][19], this.facingLeft, this.posX, this.posY);
                    break;
                }
            }

            // At zero health the enemy switches to its death animation, whose id depends on type;
            // type 10 has none. The AI routines finish the death from there.
            if (this.health <= 0) {
                if (this.type == 3) {
                    this.setAnimation(4);
                } else if (this.type != 10) {
                    if (this.type == 4) {
                        this.setAnimation(8);
                    } else if (this.type == 7) {
                        this.setAnimation(7);
                    } else if (this.type == 8) {
                        this.setAnimation(7);
                    } else if (this.type == 9) {
                        this.setAnimation(7);
                    } else if (this.type == 26) {
                        this.setAnimation(4);
                    } else if (this.type == 27) {
                        this.setAnimation(4);
                    } else if (this.type == 28) {
                        this.setAnimation(4);
                    } else if (this.type == 29) {
                        this.setAnimation(4);
                    } else if (this.type == 30) {
                        this.setAnimation(4);
                    }
                }
            }

            // Every landed hit stamps the time and raises the hit combo, capped at 99.
            Game.lastHitTime = System.currentTimeMillis();
            ++Game.hitCombo;
            if (Game.hitCombo > 99) {
                Game.hitCombo = 99;
            }

            return true;
        }
        return false;
    }

    /**
     * Clears shared references between games or stages. It also nulls Game.player, so code that
     * reads the player must not run until a new player is set. It sets slowFactor to 1, the
     * divisor used in slow motion.
     */
    public static final void resetStatics() {
        slowMotion = false;
        slowFactor = 1;
        spawned = null;
        lastActor = null;
        targetActor = null;
        attackCooldown = 0;
        Game.player = null;
        Game.partner = null;

        for (int i = 0; i < 32; ++i) {
            actorPool[i] = null;
        }
    }

    /**
     * Builds an actor from a level record of shorts: slot 0 is the type, 1 the uid, 2 and 3 the
     * position, 5 the first animation, and 6 the flags, whose bit 1 sets facingLeft. Slots 7
     * onward are read per type. Enemy stats come from slots 11 to 13, scaled by difficulty: 200
     * becomes 140, 200 or 300.
     */
    public Actor(short[] data) {
        this.uid = data[1];
        this.posX = data[2];
        this.posY = data[3];
        this.xFixed = this.posX << 8;
        this.yFixed = this.posY << 8;
        this.type = data[0];
        this.facingLeft = (data[6] & 1) != 0;
        this.flags = data[6];
        if (spriteIndexByType[this.type] != -1) {
            this.sprite = Game.loadSprite(spriteIndexByType[this.type]);
        }

        switch (Game.difficulty) {
            case 0:
                this.maxHealth = data[11] * 7 / 10;
                this.baseAttack = data[12] * 7 / 10;
                this.baseDefense = data[13] * 7 / 10;
                break;
            case 1:
                this.maxHealth = data[11];
                this.baseAttack = data[12];
                this.baseDefense = data[13];
                break;
            case 2:
                this.maxHealth = (data[11] >> 1) + data[11];
                this.baseAttack = (data[12] >> 1) + data[12];
                this.baseDefense = (data[13] >> 1) + data[13];
                break;
            default:
                break;
        }

        switch (this.type) {
            case 0:
                this.stateCode = 101;
                this.moveMode = 2;
                this.health = 3;
                break;
            case 1:
                this.event = data[13];
                this.auxC = data[14];
                this.mode = data[15];
                this.flags |= 16;
                break;
            case 2:
                this.stateCode = 0;
                this.extraFlags = data[6];
                this.event = data[11];
                this.linkUid = data[12];
                this.auxE = data[13];
                this.auxD = data[14];
                this.ownerId = data[15];
                if (data[5] == 6) {
                    this.flags |= 16;
                }
                break;
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                this.stateCode = 100;
                this.event = data[2];
                this.auxD = 1;
                this.linkUid = data[9];
                this.startHealth = this.maxHealth;
                this.health = this.startHealth;
                this.attackPower = this.baseAttack;
                this.defense = this.baseDefense;
                this.weaponLevel = data[14];
                // Enemies whose flags have bit 32, or equal 0 or 1, start with bits 32 and 128
                // (160) set. update does not draw them until something clears bit 128.
                if ((data[6] & 32) != 0 || data[6] == 0 || data[6] == 1) {
                    this.flags |= 160;
                }
                break;
            case 5:
                this.stateCode = 200;
                if ((data[6] & 32) != 0) {
                    this.flags |= 160;
                }
                break;
            case 6:
                this.auxA = data[7];
                this.auxB = data[8];
                this.event = data[9];
                this.auxC = data[10];
                this.linkUid = data[11];
                this.auxD = data[12];
                this.auxE = data[13];
                break;
            case 14:
                this.stateCode = 1;
                Game.marker0X = data[2];
                Game.marker0Y = data[3];
                Game.marker0Flags = data[6];
            case 21:
                this.stateCode = 1;
                Game.marker1X = data[2];
                Game.marker1Y = data[3];
                Game.marker1Flags = data[6];
            case 22:
                this.stateCode = 1;
                Game.marker2X = data[2];
                Game.marker2Y = data[3];
                Game.marker2Flags = data[6];
                break;
            case 23:
                this.stateCode = 1;
                Game.marker3X = data[2];
                Game.marker3Y = data[3];
                Game.marker3Flags = data[6];
                break;
            case 24:
                this.stateCode = 1;
                Game.marker4X = data[2];
                Game.marker4Y = data[3];
                break;
            case 25:
                this.stateCode = 1;
                Game.marker5X = data[2];
                Game.marker5Y = data[3];
                break;
            case 58:
                this.stateCode = 300;
                this.event = data[7];
                this.auxC = data[8];
                this.auxD = data[9];
                this.auxA = data[10];
                this.auxB = data[11];
                this.flags |= 128;
                break;
            case 60:
                this.auxA = data[7];
                this.auxB = data[8];
                this.event = data[9];
                this.stateCode = 100;
                break;
            case 62:
                this.stateCode = 99;
                this.linkUid = data[7];
                break;
            case 64:
                this.stateCode = 99;
                this.auxD = 0;
                if (data[4] == 1) {
                    this.auxD = 1;
                } else if (data[4] == 2) {
                    this.auxD = 2;
                }
                break;
            case 65:
                this.stateCode = 302;
                this.auxA = data[7];
                break;
            case 68:
                this.stateCode = 301;
                break;
            case 70:
                this.auxD = data[4];
                this.stateCode = 100;
                this.health = spawnHealthTable[Game.difficulty];
                break;
            case 71:
                this.stateCode = -1;
                break;
            case 73:
                this.stateCode = 300;
                break;
            case 76:
                this.stateCode = 99;
                break;
            case 77:
                this.stateCode = 101;
                this.moveMode = 2;
                this.health = 3;
                this.velY = -2560;
                // The nested actor is built from the same array with the type slot changed to 76,
                // so the caller's record reads 76 afterwards. Type 76 builds no attachment of its
                // own, which ends the nesting.
                data[0] = 76;
                this.attachment = new Actor(data);
                break;
            case 78:
                this.stateCode = 100;
                this.ownerId = data[4];
                data[0] = 76;
                this.attachment = new Actor(data);
                this.auxD = data[7];
                this.event = data[9];
                this.health = 100;
                this.auxA = data[10];
                this.auxB = data[11];
                this.auxE = data[12];
                this.auxC = data[13];
                this.linkUid = data[14];
                break;
            case 80:
                this.stateCode = 100;
                this.ownerId = data[4];
                this.auxD = data[7];
                this.event = data[9];
                break;
            case 82:
                this.stateCode = 300;
                this.ownerId = data[4];
                this.auxD = data[7];
                break;
            case 83:
                this.stateCode = 100;
                this.ownerId = data[4];
                data[0] = 76;
                this.attachment = new Actor(data);
                this.auxD = data[7];
                this.event = data[9];
                this.health = 100;
                this.auxA = data[10];
                this.auxB = data[11];
                break;
            case 84:
                this.stateCode = 100;
                this.ownerId = data[4];
                data[0] = 76;
                this.attachment = new Actor(data);
                this.auxD = data[7];
                this.event = data[9];
                this.health = 400;
                this.auxA = data[10];
                this.auxB = data[11];
                this.auxE = data[12];
                this.auxC = data[13];
                this.linkUid = data[14];
                break;
            case 85:
                this.stateCode = 100;
                this.health = spawnEnergyTable[Game.difficulty];
                break;
            case 96:
                this.stateCode = 300;
                this.flags |= 128;
                break;
            default:
                break;
        }

        // Type 1 zones get no animation. Type 79 keeps its freeze bit, which setAnimation would
        // otherwise clear.
        if (this.type != 1) {
            if (this.type == 79 && (this.flags & 64) != 0) {
                this.setAnimation(data[5]);
                this.flags |= 64;
            } else {
                this.setAnimation(data[5]);
            }
        }

        // Types 65, 1 and 2 get fixed boxes from slots 7 to 10, offset by the position, and type 1
        // also gets an attack box sized by slots 11 and 12. Type 58 gets a hit box at its
        // position, sized by slots 12 and 13. All other types take their boxes from the sprite
        // frame.
        if (this.type != 65 && this.type != 1 && this.type != 2) {
            if (this.type == 58) {
                this.hitBox = new int[4];
                this.attackBox = new int[4];
                this.rangeBox = new int[4];
                this.hitBox[0] = this.posX;
                this.hitBox[1] = this.posY;
                this.hitBox[2] = this.hitBox[0] + data[12];
                this.hitBox[3] = this.hitBox[1] + data[13];
                return;
            }
            this.computeHitBox();
        } else {
            this.hitBox = new int[4];
            this.attackBox = new int[4];
            this.rangeBox = new int[4];
            this.hitBox[0] = data[7] + this.posX;
            this.hitBox[1] = data[8] + this.posY;
            this.hitBox[2] = this.hitBox[0] + data[9];
            this.hitBox[3] = this.hitBox[1] + data[10];
            if (this.type == 1) {
                this.attackBox[0] = this.posX;
                this.attackBox[1] = this.posY;
                this.attackBox[2] = this.attackBox[0] + data[11];
                this.attackBox[3] = this.attackBox[1] + data[12];
            }
        }
    }

    /**
     * Script hook. Effect 0 adds a non-zero value to stateCode. Effect 1 with value 1 clears flag
     * bit 32, with value 0 sets it, and with value 2 sets bit 16. Effect 2 removes the actor.
     * Other values do nothing.
     */
    final void applyEffect(int effectType, int value) {
        switch (effectType) {
            case 0:
                if (value != 0) {
                    this.stateCode += value;
                    return;
                }
                break;
            case 1:
                if (value == 1) {
                    this.flags &= -33;
                    return;
                }
                if (value == 0) {
                    this.flags |= 32;
                    return;
                }
                if (value == 2) {
                    this.flags |= 16;
                    return;
                }
                break;
            case 2:
                Game.removeActor(this);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the actor if it may be seen this tick, then advances its animation. Actors with flag
     * bit 16 draw only while isNearPlayer holds. The chain type has its own drawing, and several
     * types first pick a palette from renderFlipped. Marker types 14 and 21 to 25, and any actor
     * with bit 128, are never drawn here.
     */
    public final boolean update() {
        if ((this.flags & 16) == 0 || this.isNearPlayer()) {
            if (this.type == 64) {
                this.drawChain(graphics);
            } else {
                if (Game.stageTypes[Game.stageIndex] == 3 && this.type == 78) {
                    if (renderFlipped) {
                        this.sprite.palette = 1;
                    } else {
                        this.sprite.palette = 0;
                    }
                }

                if (Game.stageTypes[Game.stageIndex] == 3 && this.type == 88) {
                    if (renderFlipped) {
                        this.sprite.palette = 1;
                    } else {
                        this.sprite.palette = 0;
                    }
                }

                // On stage type 3, the type 76 actor attached to the player uses palette 0 and
                // every other type 76 actor uses palette 1.
                if (Game.stageTypes[Game.stageIndex] == 3 && this.type == 76) {
                    if (this == Game.player.attachment) {
                        this.sprite.palette = 0;
                    } else {
                        this.sprite.palette = 1;
                    }
                }

                if (this.type == 75) {
                    if (renderFlipped) {
                        this.sprite.palette = 5;
                    } else {
                        this.sprite.palette = 2;
                    }
                }

                if (this.type == 86) {
                    if (renderFlipped) {
                        this.sprite.palette = 1;
                    } else {
                        this.sprite.palette = 0;
                    }
                }

                if (this.type == 60) {
                    if (renderFlipped) {
                        this.sprite.palette = 3;
                    } else {
                        this.sprite.palette = 2;
                    }
                }

                if (this.type == 72) {
                    if (renderFlipped) {
                        this.sprite.palette = 1;
                    } else {
                        this.sprite.palette = 0;
                    }
                }

                if (this.type == 92) {
                    if (renderFlipped) {
                        this.sprite.palette = 1;
                    } else {
                        this.sprite.palette = 0;
                    }
                }

                if (this.type == 0) {
                    this.sprite.palette = Game.playerPalette;
                }

                if ((this.flags & 128) == 0
                        && (this.type != 20 && this.type != 16 && this.type != 17 && this.type != 18 && (this.type != 20 || this.type != 15) || !isLocked())
                        && this.type != 14 && this.type != 21 && this.type != 22 && this.type != 23 && this.type != 24 && this.type != 25) {
                    // Types 15 to 20 swap between paired animation ids depending on canActNow
                    // without restarting the frame, so the two looks stay in step. canActNow has
                    // side effects: here a mode 1 actor consumes Game.triggerFlag, and a mode 0
                    // actor resets a negative blockers count.
                    switch (this.type) {
                        case 15:
                            if (this.canActNow()) {
                                if (this.animId == 0) {
                                    this.animId = 1;
                                }

                                if (this.animId == 2) {
                                    this.animId = 3;
                                }

                                this.draw(Game.cameraX, Game.cameraY);
                                break;
                            }
                            if (this.animId == 1) {
                                this.animId = 0;
                            }

                            if (this.animId == 3) {
                                this.animId = 2;
                            }

                            this.draw(Game.cameraX, Game.cameraY);
                            break;
                        case 16:
                            if (this.canActNow()) {
                                if (this.animId == 9) {
                                    this.animId = 10;
                                }

                                if (this.animId == 11) {
                                    this.animId = 12;
                                }

                                this.draw(Game.cameraX, Game.cameraY);
                                break;
                            }
                            if (this.animId == 10) {
                                this.animId = 9;
                            }

                            if (this.animId == 12) {
                                this.animId = 11;
                            }

                            this.draw(Game.cameraX, Game.cameraY);
                            break;
                        case 17:
                            if (this.canActNow()) {
                                if (this.animId == 6) {
                                    this.animId = 7;
                                }

                                if (this.animId == 8) {
                                    this.animId = 9;
                                }

                                this.draw(Game.cameraX, Game.cameraY);
                                break;
                            }
                            if (this.animId == 7) {
                                this.animId = 6;
                            }

                            if (this.animId == 9) {
                                this.animId = 8;
                            }

                            this.draw(Game.cameraX, Game.cameraY);
                            break;
                        case 18:
                            if (this.canActNow()) {
                                if (this.animId == 0) {
                                    this.animId = 1;
                                }

                                this.draw(Game.cameraX, Game.cameraY);
                                break;
                            }
                            if (this.animId == 1) {
                                this.animId = 0;
                            }

                            this.draw(Game.cameraX, Game.cameraY);
                            break;
                        case 19:
                            if (this.canActNow()) {
                                if (this.animId == 6) {
                                    this.animId = 7;
                                }

                                if (this.animId == 8) {
                                    this.animId = 9;
                                }

                                this.draw(Game.cameraX, Game.cameraY);
                                break;
                            }
                            if (this.animId == 7) {
                                this.animId = 6;
                            }

                            if (this.animId == 9) {
                                this.animId = 8;
                            }

                            this.draw(Game.cameraX, Game.cameraY);
                            break;
                        case 20:
                            if (this.canActNow()) {
                                if (this.animId == 3) {
                                    this.animId = 4;
                                }

                                if (this.animId == 5) {
                                    this.animId = 6;
                                }

                                this.draw(Game.cameraX, Game.cameraY);
                                break;
                            }
                            if (this.animId == 4) {
                                this.animId = 3;
                            }

                            if (this.animId == 6) {
                                this.animId = 5;
                            }

                            this.draw(Game.cameraX, Game.cameraY);
                            break;
                        // Type 81 is not drawn; it only copies the player's facing into its flags.
                        case 81:
                            this.flags = Game.player.facingLeft ? 1 : 0;
                            break;
                        default:
                            // The ghost is drawn and animated before the player, so the player is
                            // drawn over it.
                            if (this.type == 0 && ghostActive) {
                                this.updateGhost();
                            }

                            this.draw(Game.cameraX, Game.cameraY);
                            break;
                    }
                }
            }
        }
        // In slow motion, frames advance only when Game.frameCounter is a multiple of slowFactor:
        // with a factor of 3, one tick in three.
        if (slowMotion && Game.frameCounter % slowFactor != 0) {
            return true;
        }
        if (!Game.paused) {
            this.advanceFrame();
        }
        return true;
    }

    /**
     * Reacts to a contact of the given kind from another actor. The kind numbers are shared with
     * the enemy routines and triggers. Kinds without a case only refresh the boxes if the
     * animation changed.
     */
    public final void onCollide(int kind, int anim, int targetX, Actor other) {
        if (kind == 4 && isEnabled(Game.player.animId)) {
            kind = 18;
            this.velX = 0;
        }

        switch (kind) {
            case 4:
                // Kind 4 is an enemy hit on the player. No strike may be locking movement, and the
                // player must not already be in hurt animation 8 or 32; applyHit then decides
                // whether damage is taken. A random draw above 10 picks the light hurt animation,
                // otherwise the heavy one. Class 1 uses 32 and 33 instead of 8 and 9.
                if (!lockMove && this.animId != 8 && this.animId != 32 && applyHit(other)) {
                    Game.player.health = 3;
                    if (Game.random(0, 100) > 10) {
                        if (playerClass == 0) {
                            this.setAnimation(8);
                        } else if (playerClass == 1) {
                            this.setAnimation(32);
                        } else if (playerClass == 2) {
                            this.setAnimation(8);
                        } else if (playerClass == 3) {
                            this.setAnimation(8);
                        } else if (playerClass == 4) {
                            this.setAnimation(8);
                        } else if (playerClass == 5) {
                            this.setAnimation(8);
                        }
                    } else if (playerClass == 0) {
                        this.setAnimation(9);
                    } else if (playerClass == 1) {
                        this.setAnimation(33);
                    } else if (playerClass == 2) {
                        this.setAnimation(9);
                    } else if (playerClass == 3) {
                        this.setAnimation(9);
                    } else if (playerClass == 4) {
                        this.setAnimation(9);
                    } else if (playerClass == 5) {
                        this.setAnimation(9);
                    }

                    // A hammer throw hit shows the sprite 33 effect and clears the request.
                    // Otherwise the usual sprite 4 spark is shown, unless a block request is set.
                    if (Game.player.requestLoot) {
                        this.spawnAttackEffect(33, 10, this.facingLeft, this.posX, this.posY);
                        Game.player.requestLoot = false;
                        break;
                    }
                    if (this.requestBlock) {
                        Game.player.requestBlock = false;
                        break;
                    }
                    this.spawnAttackEffect(4, 14, this.facingLeft, this.posX, this.posY);
                }
                break;
            // Kinds 6, 8 and 24 pin the actor and stop all motion: kind 6 at targetX, kinds 8 and
            // 24 at the other actor's hit box corner.
            case 6:
                this.setAnimation(anim);
                this.posX = targetX;
                this.accY = 0;
                this.velY = 0;
                this.velX = 0;
                break;
            case 8:
            case 24:
                this.setAnimation(anim);
                this.accY = 0;
                this.velY = 0;
                this.velX = 0;
                this.posX = other.hitBox[0];
                this.posY = other.hitBox[1];
                break;
            // Kinds 9 and 25 move the actor onto the other's box corner while keeping the jump as
            // velocity. A gap of 30 px gives velX 7680, and accY adds 1536 on the next step.
            case 9:
            case 25:
                if (this.animId == anim) {
                    this.velX = other.hitBox[0] - this.posX << 8;
                    this.velY = other.hitBox[1] - this.posY << 8;
                    this.posX = other.hitBox[0];
                    this.posY = other.hitBox[1];
                    this.accY = 1536;
                }
                break;
            case 20:
            case 28:
                Game.player.health = 3;
                break;
            // Kind 26 takes the other's facing and launches at 16 px per step toward the side
            // opposite that facing, with velY -4096. Kind 29 turns the actor away from the other
            // and moves it 12 px per step.
            case 26:
                this.facingLeft = other.facingLeft;
                this.velX = this.facingLeft ? 4096 : -4096;
                this.velY = -4096;
                this.accY = 1536;
                break;
            case 29:
                this.facingLeft = !other.facingLeft;
                this.velX = this.facingLeft ? 3072 : -3072;
                break;
            // Kind 30 keeps the horizontal direction but sets the speed to 7 px per step.
            case 30:
                this.setAnimation(anim);
                this.velX = this.velX > 0 ? 1792 : -1792;
                break;
            // Kinds 31 and 32 set moveMode bits 8 and 4 when moveMode is above 1. Bit 8 cancels
            // attack input and bit 4 skips the input block on the next player update. In lower
            // modes, kind 32 resets moveMode to 0 when the other actor is within 150 px
            // horizontally.
            case 31:
                if (this.moveMode > 1) {
                    this.moveMode |= 8;
                }
                break;
            case 32: {
                if (this.moveMode > 1) {
                    this.moveMode |= 4;
                    break;
                }
                int d = this.posX - other.posX;
                if (d > -150 && d < 150) {
                    this.moveMode = 0;
                }
                break;
            }
            // Kind 42 damages the player like kind 4 but without changing the player's animation,
            // and it shows a spark only when the player has an owner.
            case 42:
                if (this.animId != 8 && this.animId != 32 && this.animId != 10 && this.animId != 34 && applyHit(other) && Game.player.owner != null) {
                    this.spawnAttackEffect(4, 14, this.facingLeft, this.posX, this.posY);
                }
                break;
            // Kind 43 is the kill bookkeeping that an enemy sends itself when its death animation
            // ends.
            case 43:
                // Only enemies placed by the level count toward a locked zone's blockers.
                if (blockers > 0 && !this.isSpawn) {
                    --blockers;
                }

                if (Game.killGoal > 0) {
                    ++Game.killCount;
                }

                // Drops a counter pickup (type 90) with animation 0 on a random draw below 10;
                // that one heals when collected. It also drops one with animation 5, 10, 15, 20 or
                // 25 for weaponLevel 0 to 4, which raises the matching stat counter in
                // updateCounterPickup.
                if (Game.random(0, 100) < 10) {
                    this.spawnEffect(90, 6, 0, 0);
                }

                switch (this.weaponLevel) {
                    case 0:
                        this.spawnEffect(90, 6, 5, 0);
                        break;
                    case 1:
                        this.spawnEffect(90, 6, 10, 0);
                        break;
                    case 2:
                        this.spawnEffect(90, 6, 15, 0);
                        break;
                    case 3:
                        this.spawnEffect(90, 6, 20, 0);
                        break;
                    case 4:
                        this.spawnEffect(90, 6, 25, 0);
                        break;
                    default:
                        break;
                }

                // On stage 9, kills count toward stepTicks, which the animation 6 trigger compares
                // with stepTarget.
                if (Game.stageIndex != 9) {
                    this.tickRandom();
                }

                if (Game.stageIndex == 9) {
                    ++stepTicks;
                }
                break;
            case 45:
                this.health = 3;
                break;
            default:
                break;
        }

        if (this.needsRedraw) {
            this.computeHitBox();
        }
    }

    /**
     * Spawns through the shared spawned register and takes the result as this actor's child,
     * without adding it to the game's actor list.
     */
    public final void spawnAndLink(int type, int spriteId, int anim, int state) {
        this.spawnActor(type, spriteId, anim, state);
        this.child = spawned;
        spawned = null;
    }

    public final void tickRandom() {
        Game.random(0, 100);
    }

    /**
     * Spawns an actor through spawnActor and registers it with Game.addActor; the condition only
     * filters type 5 spawns.
     */
    public final void spawnEffect(int spawnType, int spriteId, int anim, int state) {
        if (spawnType != 5 || anim < 24 || anim < 27 || Game.inventory[anim] <= 0) {
            this.spawnActor(spawnType, spriteId, anim, state);
            Game.addActor(spawned);
        }
    }

    /**
     * Creates an actor at this actor's position and facing, with its boxes built there and this
     * actor's attack power, and leaves it in spawned. It then places and launches the actor by
     * type. Most branches clear flag bits 32 and 128 and set bit 16, so the new actor is visible
     * but drawn only near the player.
     */
    public final void spawnActor(int spawnType, int spriteId, int anim, int state) {
        spawned = new Actor();
        spawned.isSpawn = true;
        spawned.uid = -1;
        spawned.distance = 0;
        spawned.type = spawnType;
        spawned.sprite = Game.loadSprite(spriteId);
        spawned.setAnimation(anim);
        spawned.stateCode = state;
        spawned.posX = this.posX;
        spawned.posY = this.posY;
        spawned.facingLeft = this.facingLeft;
        spawned.computeHitBox();
        spawned.attackPower = this.attackPower;
        // Type 93 is a thrown projectile: it starts 36 px up and 40 px ahead and flies at 20 px
        // per step.
        if (spawnType == 93) {
            spawned.posY = this.posY - 36;
            spawned.posX = this.posX + (spawned.facingLeft ? -40 : 40);
            spawned.xFixed = spawned.posX << 8;
            spawned.yFixed = spawned.posY << 8;
            spawned.velX = spawned.facingLeft ? -5120 : 5120;
            spawned.velY = 0;
            spawned.flags &= -33;
            spawned.flags &= -129;
            spawned.flags |= 16;
            spawned.owner = this;
            return;
        }
        // Type 66 from sprite 27, animations 18 to 22, is a falling strike. It starts at y 0 above
        // a random column between camera x + 60 and camera x + 220, in 20 px steps, and falls at
        // 50 px per step. The column and a y of 270 are remembered on the caster for the impact
        // that follows.
        if (spawnType == 66) {
            if (spriteId == 27) {
                switch (anim) {
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                        spawned.posY = 0;
                        this.spawnY = 270;
                        spawned.posX = Game.cameraX + Game.random(3, 11) * 20;
                        this.spawnX = spawned.posX;
                        break;
                    default:
                        break;
                }
            }

            spawned.xFixed = spawned.posX << 8;
            spawned.yFixed = spawned.posY << 8;
            spawned.velY = 12800;
            spawned.velX = 0;
            spawned.flags &= -33;
            spawned.flags &= -129;
            spawned.flags |= 16;
            spawned.owner = this;
            return;
        }
        // Type 95, while the caster is in animation 7, appears at a random height between 250 and
        // 350 and within -100 to +150 px of the player's x. That position is also remembered on
        // the caster.
        if (spawnType == 95) {
            if (this.animId == 7) {
                spawned.posY = Game.random(25, 35) * 10;
                this.spawnY = spawned.posY;
                spawned.posX = Game.player.posX + Game.random(-10, 15) * 10;
                this.spawnX = spawned.posX;
            }

            spawned.xFixed = spawned.posX << 8;
            spawned.yFixed = spawned.posY << 8;
            spawned.velY = 0;
            spawned.flags &= -33;
            spawned.flags &= -129;
            spawned.flags |= 16;
            spawned.owner = this;
            return;
        }
        // Type 94 is the impact: it is built again and placed at the caster's remembered spawnX
        // and spawnY.
        if (spawnType == 94) {
            spawned = new Actor();
            spawned.isSpawn = true;
            spawned.uid = -1;
            spawned.distance = 0;
            spawned.type = spawnType;
            spawned.sprite = Game.loadSprite(spriteId);
            spawned.setAnimation(anim);
            spawned.stateCode = state;
            spawned.posX = this.posX;
            spawned.posY = this.posY;
            spawned.facingLeft = this.facingLeft;
            spawned.computeHitBox();
            spawned.attackPower = this.attackPower;
            spawned.posY = this.spawnY;
            spawned.posX = this.spawnX;
            spawned.xFixed = spawned.posX << 8;
            spawned.yFixed = spawned.posY << 8;
            spawned.velY = 0;
            spawned.flags &= -33;
            spawned.flags &= -129;
            spawned.flags |= 16;
            spawned.owner = this;
            return;
        }
        // Enemy types enter from a screen edge: x is the camera x plus Game.WIDTH when facing
        // left, the camera x otherwise, plus up to 50 px.
        if (spawnType != 3 && spawnType != 7 && spawnType != 8 && spawnType != 9 && spawnType != 10 && spawnType != 4 && spawnType != 26 && spawnType != 27 && spawnType != 28 && spawnType != 29 && spawnType != 30) {
            // Type 81 is positioned in screen coordinates, as the player's position minus the
            // camera.
            if (spawnType == 81) {
                spawned.owner = this;
                spawned.posX = Game.player.posX - Game.cameraX;
                spawned.posY = Game.player.posY - Game.cameraY;
                spawned.posX += Game.random(0, 50);
                spawned.xFixed = spawned.posX << 8;
                spawned.yFixed = spawned.posY << 8;
                spawned.flags &= -33;
                spawned.flags &= -129;
                spawned.flags |= 16;
                return;
            }
            // Type 90 pickups burst out 10 px above the spawner with a random velocity of up to 4
            // px per step on each axis, and drift for 5 to 8 ticks.
            if (spawnType == 90) {
                spawned.posY = this.posY - 10;
                spawned.posX = this.posX;
                spawned.xFixed = spawned.posX << 8;
                spawned.yFixed = spawned.posY << 8;
                spawned.velX = Game.random(-4, 4) << 8;
                spawned.velY = Game.random(-4, 4) << 8;
                spawned.flags &= -33;
                spawned.flags &= -129;
                spawned.flags |= 16;
                spawned.waitTimer = Game.random(5, 8);
                return;
            }
            // Type 61 from sprite 0 is scattered within 70 px in each direction.
            if (spawnType == 61 && spriteId == 0) {
                spawned.posY = this.posY + Game.random(-70, 70);
                spawned.posX = this.posX + Game.random(-70, 70);
                spawned.xFixed = spawned.posX << 8;
                spawned.yFixed = spawned.posY << 8;
                spawned.velX = 0;
                spawned.velY = 0;
                spawned.flags &= -33;
                spawned.flags &= -129;
                spawned.flags |= 16;
            }
            return;
        }
        spawned.owner = this;
        spawned.posY = this.posY;
        spawned.posX = this.facingLeft ? Game.cameraX + Game.WIDTH : Game.cameraX;
        spawned.posX += Game.random(0, 50);
        spawned.xFixed = spawned.posX << 8;
        spawned.yFixed = spawned.posY << 8;
        spawned.flags &= -33;
        spawned.flags &= -129;
        spawned.flags |= 16;
        // Spawned type 3 enemies start with 1250 health; the other enemy types start with 3000.
        if (spawnType == 3) {
            spawned.health = 1250;
            return;
        }
        spawned.health = 3000;
    }

    public final void releaseChild() {
        if (this.child != null) {
            this.child.release();
            this.child = null;
        }
    }

    /**
     * Steps the motion, then runs the per-type routine. A direct write to posX or posY since the
     * last step is first carried into the fixed-point value while keeping its fraction: xFixed
     * 2600 with posX set to 15 gains (15 - 10) << 8 and becomes 3880. Position then advances by
     * the old velocity, and velocity by the acceleration, which is then cleared. In slow motion
     * each term is divided by slowFactor with integer truncation, so a velX of 1000 over a factor
     * of 3 moves 333.
     */
    public final void applyPhysics() {
        if (slowMotion) {
            this.xFixed += this.posX - (this.xFixed >> 8) << 8;
            this.yFixed += this.posY - (this.yFixed >> 8) << 8;
            this.xFixed += this.velX / slowFactor;
            this.yFixed += this.velY / slowFactor;
            this.velX += this.accX / slowFactor;
            this.velY += this.accY / slowFactor;
            this.accX = 0;
            this.accY = 0;
            this.posX = this.xFixed >> 8;
            this.posY = this.yFixed >> 8;
        } else {
            this.xFixed += this.posX - (this.xFixed >> 8) << 8;
            this.yFixed += this.posY - (this.yFixed >> 8) << 8;
            this.xFixed += this.velX;
            this.yFixed += this.velY;
            this.velX += this.accX;
            this.velY += this.accY;
            this.accX = 0;
            this.accY = 0;
            this.posX = this.xFixed >> 8;
            this.posY = this.yFixed >> 8;
        }

        switch (this.type) {
            case 0:
                this.updateNormalState();
                break;
            case 1:
                this.checkTriggerZone();
                break;
            case 2:
                this.updateEventTrigger();
                break;
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 66:
            case 67:
            case 70:
            case 75:
            case 85:
            case 93:
            case 94:
            case 95:
                this.updateByType();
                break;
            case 5:
                this.updateItemPickup();
                break;
            case 61:
                this.updateTimedEvent();
                break;
            case 65:
                this.updatePrompt();
                break;
            case 87:
                this.finishIfDone();
                break;
            case 90:
                this.updateCounterPickup();
                break;
            case 96:
                this.updateFinishMarker();
                break;
            default:
                break;
        }

        // The routine may have changed the animation, so the boxes are refreshed before the next
        // collision test.
        if (this.needsRedraw) {
            this.computeHitBox();
        }

        // Flag bit 1 follows facingLeft so that the sprite is mirrored when drawn.
        if (this.facingLeft) {
            this.flags |= 1;
            return;
        }

        this.flags &= -2;
    }

    /**
     * Animations 12 to 22 and 36 to 46 are the attack and spell sets of classes 0 and 1. A
     * striking ghost also counts as an attack.
     */
    private static boolean isPlayerAttacking() {
        if (Game.player.animId >= 12 && Game.player.animId <= 22) {
            return true;
        }
        if (Game.player.animId >= 36 && Game.player.animId <= 46) {
            return true;
        }
        if (ghostStriking) {
            return true;
        }
        return false;
    }

    private static boolean isEnabled(int anim) {
        return false;
    }

    /**
     * Animations in which the player can collect item pickups: 0 to 6 and 24 to 30.
     */
    private static boolean isGroundType(int anim) {
        switch (anim) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                return true;
            default:
                return false;
        }
    }

    /**
     * Animations from which the ghost can be summoned: 0, 1, 2, 4, 24, 25, 26 and 28.
     */
    private static boolean isAirType(int anim) {
        switch (anim) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 24:
            case 25:
            case 26:
            case 28:
                return true;
            default:
                return false;
        }
    }

    /**
     * Per-tick player logic. It runs scripted end states, damage and time-limit checks, collision,
     * and the state machine that chooses the next animation, then reads input for attacks, spells,
     * items and the ghost. Tile value 2 under the player skips the input block and starts the
     * death animation.
     */
    private void updateNormalState() {
        // Free-move mode: velocity is cleared, and the first of four key codes found pressed or
        // held moves the player 20 px. No collision is run.
        if (playerControlled && keyboardActive) {
            this.velY = 0;
            this.velX = 0;
            if (!Game.isKeyPressed(4112) && !Game.isKeyHeld(4112)) {
                if (!Game.isKeyPressed(8256) && !Game.isKeyHeld(8256)) {
                    if (!Game.isKeyPressed(16388) && !Game.isKeyHeld(16388)) {
                        if (Game.isKeyPressed(33024) || Game.isKeyHeld(33024)) {
                            this.posY += 20;
                        }
                        return;
                    }
                    this.posY -= 20;
                    return;
                }
                this.posX += 20;
                return;
            }
            this.posX -= 20;
            return;
        }
        // Animations 23 and 47 end the stage. Once the animation has played, a stage script chosen
        // by stageIndex * 4 + 2 and + 3 runs, and state 21 follows if it reports true. Otherwise
        // stage 15 goes to state 54 and every other stage to 15.
        if (this.animId == 23) {
            this.velX = 0;
            this.velY = 0;
            if (this.isAnimationDone()) {
                if (Game.runScript(3, 1, Game.stageScripts[Game.stageIndex * 4 + 2], Game.stageScripts[Game.stageIndex * 4 + 3])) {
                    Game.setState(21);
                    return;
                }
                if (Game.stageIndex == 15) {
                    Game.setState(54);
                    return;
                }
                Game.setState(15);
            }
            return;
        }
        if (this.animId == 47) {
            this.velX = 0;
            this.velY = 0;
            if (this.isAnimationDone()) {
                if (Game.runScript(3, 1, Game.stageScripts[Game.stageIndex * 4 + 2], Game.stageScripts[Game.stageIndex * 4 + 3])) {
                    Game.setState(21);
                    return;
                }
                if (Game.stageIndex == 15) {
                    Game.setState(54);
                    return;
                }
                Game.setState(15);
            }
            return;
        }
        if (attackCooldown > 0) {
            --attackCooldown;
        }
        // At zero hit points the class's death animation starts; the state machine below finishes
        // it.
        if (Game.playerHp <= 0) {
            if (playerClass == 0) {
                this.setAnimation(11);
            } else if (playerClass == 1) {
                this.setAnimation(35);
            } else if (playerClass == 2) {
                this.setAnimation(11);
            } else if (playerClass == 3) {
                this.setAnimation(11);
            } else if (playerClass == 4) {
                this.setAnimation(11);
            } else if (playerClass == 5) {
                this.setAnimation(11);
            }
        }
        if (Game.timeLimit != -1 && Game.timeElapsed >= Game.timeLimit) {
            Game.onTimeUp();
            this.spawnAttackEffect(4, 11, false, this.posX, this.posY);
        }
        if ((this.moveMode & 16) != 0 && (this.animId != 11 || this.animId != 35) || (this.moveMode & 128) != 0) {
            this.computeHitBox();
            return;
        }
        // Downward speed is clamped at 5120, 20 px per step.
        if (this.velY > 5120) {
            this.velY = 5120;
            ++overspeedTicks;
        } else {
            overspeedTicks = 0;
        }
        // While Game.lockTimer runs, moveMode is held at 1 or below; afterwards it returns to 2.
        if (Game.lockTimer > 0) {
            if (this.moveMode > 1) {
                this.moveMode = 1;
            }
        } else if (this.moveMode <= 1) {
            this.moveMode = 2;
        }
        // Collision and floor snapping run before the state machine, so the static tile probes it
        // reads belong to the player.
        this.moveWithCollision(true, true);
        pressedLeft = false;
        pressedRight = false;
        canAttack = false;
        pressedJump = false;
        pressedSpecial = false;
        // The cases fall through in order. Animations 3 and 27 count fallTicks and continue into 0
        // and 24. Those end slow motion, run updateSavedPower, and reach the case for 1, 2, 4, 26
        // and 28, which asks tryAdvanceAction for the next state.
        switch (this.animId) {
            case 3:
            case 27:
                ++fallTicks;
            case 0:
            case 24:
                this.animTriggered = false;
                resetSlowMotion();
                if (updateSavedPower()) {
                    return;
                }
            case 1:
            case 2:
            case 4:
            case 26:
            case 28:
                this.tryAdvanceAction();
                break;
            // Running keeps 15 px per step in the facing direction until the animation ends, then
            // asks for the next state.
            case 5:
            case 29:
                ++fallTicks;
                this.velX = this.facingLeft ? -3840 : 3840;
                if (this.isAnimationDone()) {
                    this.tryAdvanceAction();
                }
                break;
            // Animations 6 and 30 stop horizontal motion, with the one-time knockback push applied
            // first. They end early when the animation finishes, key code 12368 is pressed, or a
            // wall is ahead.
            case 6:
            case 30:
                fallTicks = 0;
                this.velX = 0;
                if (this.knockedBack) {
                    this.accX = this.facingLeft ? 240 : -240;
                    this.knockedBack = false;
                }
                if (!this.isAnimationDone() && !Game.isKeyPressed(12368) && !this.shouldTurnAround()) {
                    break;
                }
                this.tryAdvanceAction();
                break;
            // Hurt animations: motion stops, any queued combo is dropped and the spark child
            // follows the player. When the animation ends, the child link is dropped and control
            // returns.
            case 8:
            case 32: {
                this.velX = 0;
                this.velY = 0;
                this.accY = 0;
                this.nextAnim = -1;
                if (this.child != null) {
                    this.child.facingLeft = this.facingLeft;
                    this.child.posX = this.posX;
                    this.child.posY = this.posY;
                }
                if ((this.facingLeft ? tileRight : tileLeft) >= 19) {
                    this.velX = 0;
                }
                if (this.isAnimationDone()) {
                    this.child = null;
                    this.tryAdvanceAction();
                }
                break;
            }
            // Heavy hurt animation 9 chains into 10, which then returns control; for class 1, 33
            // and 34 do the same.
            case 9:
                this.velX = 0;
                this.velY = 0;
                this.nextAnim = -1;
                if (this.isAnimationDone()) {
                    this.setAnimation(10);
                }
                break;
            case 10:
            case 34:
                this.velX = 0;
                this.velY = 0;
                if (this.isAnimationDone()) {
                    this.tryAdvanceAction();
                }
                break;
            // Death: on the first tick of frame 1, hit points are forced to 0 and the child is
            // dropped. Horizontal speed is quartered each tick, and state 12 follows when the
            // animation ends.
            case 11:
            case 35:
                if (this.frameIndex == 1 && this.subFrame == 0) {
                    Game.playerHp = 0;
                    this.child = null;
                }
                this.velX >>= 2;
                this.velY = 0;
                this.accY = 0;
                if (this.isAnimationDone()) {
                    Game.setState(12);
                }
                return;
            // Melee animations: the class picks which combo tables are offered. When the animation
            // ends, a queued follow-up plays; otherwise control returns.
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
                this.velX = 0;
                canAttack = false;
                if (playerClass == 0) {
                    this.trySkillCombos();
                } else if (playerClass == 1) {
                    this.tryDashSkill();
                } else if (playerClass == 2) {
                    this.trySkillCombos();
                } else if (playerClass == 3) {
                    this.trySkillCombos();
                } else if (playerClass == 4) {
                    this.trySkillCombos();
                } else if (playerClass == 5) {
                    this.tryBurstSkill();
                }
                if (this.isAnimationDone()) {
                    if (this.nextAnim != -1) {
                        this.setAnimation(this.nextAnim);
                        this.nextAnim = -1;
                        break;
                    }
                    this.tryAdvanceAction();
                }
                break;
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
                // The first tick of a spell picks a random strike level no higher than the stage's
                // spell level and drops one falling strike. The matching impact is spawned later
                // from driveGhost.
                if (this.readyToStrike) {
                    ghost.setAnimation(28);
                    this.strikeIndex = Game.random(0, Game.spellLevels[Game.stageIndex] + 1);
                    switch (this.strikeIndex) {
                        case 0:
                            this.spawnEffect(66, 27, 18, 0);
                            break;
                        case 1:
                            this.spawnEffect(66, 27, 19, 0);
                            break;
                        case 2:
                            this.spawnEffect(66, 27, 20, 0);
                            break;
                        case 3:
                            this.spawnEffect(66, 27, 21, 0);
                            break;
                        case 4:
                            this.spawnEffect(66, 27, 22, 0);
                            break;
                        default:
                            break;
                    }
                    this.strikeQueued = true;
                    this.readyToStrike = false;
                }
                Game.castingSpell = true;
                this.velY = 0;
                this.velX = 0;
                canAttack = false;
                if (this.isAnimationDone()) {
                    Game.castingSpell = false;
                    this.tryAdvanceAction();
                }
                break;
            case 33:
                this.velX = 0;
                this.velY = 0;
                this.nextAnim = -1;
                if (this.isAnimationDone()) {
                    this.setAnimation(34);
                }
                break;
            default:
                if (this.isAnimationDone() && !this.tryAdvanceAction()) {
                    this.bounce(0);
                }
                break;
        }
        // The ghost copies melee animations 12 to 16 (36 to 40 for class 1) as its own 11 to 15,
        // which driveGhost treats as attack animations.
        switch (this.animId) {
            case 12:
            case 36:
                ghost.setAnimation(11);
                break;
            case 13:
            case 37:
                ghost.setAnimation(12);
                break;
            case 14:
            case 38:
                ghost.setAnimation(13);
                break;
            case 15:
            case 39:
                ghost.setAnimation(14);
                break;
            case 16:
            case 40:
                ghost.setAnimation(15);
                break;
            default:
                break;
        }
        // The spark child is dropped once it shows animation 14 while the player is not in hurt
        // animation 8.
        if (this.animId != 8 && this.child != null && this.child.animId == 14) {
            this.child = null;
        }
        if (tileFeet != 2 && tileAtTop != 2 && !this.isInWater()) {
            if (tileAtTop == 6 || tileFeet == 6) {
                this.onCollide(18, 0, 0, this);
            }
            // moveMode bit 8 cancels attacking for one tick, and bit 4 skips the input block for
            // one tick. Both bits are set by onCollide kinds 31 and 32.
            if ((this.moveMode & 8) != 0) {
                canAttack = false;
                this.moveMode &= -9;
            } else if (this.moveMode == 0) {
                this.moveMode = 1;
            }
            if ((this.moveMode & 4) != 0) {
                this.moveMode &= -5;
            } else if (canAttack && Game.inCombat()) {
                // The attack key starts the first melee animation, 12, or 36 for class 1, and
                // counts as a chain step.
                if (Game.isKeyPressed(65568)) {
                    if (playerClass == 0) {
                        this.velX = 0;
                        this.velY = 0;
                        this.accY = 0;
                        ++chainSteps;
                        this.setAnimation(12);
                    } else if (playerClass == 1) {
                        this.velX = 0;
                        this.velY = 0;
                        this.accY = 0;
                        ++chainSteps;
                        this.setAnimation(36);
                    } else if (playerClass == 2) {
                        this.velX = 0;
                        this.velY = 0;
                        this.accY = 0;
                        ++chainSteps;
                        this.setAnimation(12);
                    } else if (playerClass == 3) {
                        this.velX = 0;
                        this.velY = 0;
                        this.accY = 0;
                        ++chainSteps;
                        this.setAnimation(12);
                    } else if (playerClass == 4) {
                        this.velX = 0;
                        this.velY = 0;
                        this.accY = 0;
                        ++chainSteps;
                        this.setAnimation(12);
                    } else if (playerClass == 5) {
                        this.velX = 0;
                        this.velY = 0;
                        this.accY = 0;
                        ++chainSteps;
                        this.setAnimation(12);
                    }
                } else if (Game.isKeyPressed(1) && Game.magicPoints >= 30 && Math.abs(Game.frameCounter - lastStrikeTick) >= 10) {
                    Game.magicPoints -= 30;
                    switch (playerClass) {
                        case 0:
                            this.readyToStrike = true;
                            this.accY = 0;
                            this.velY = 0;
                            this.velX = 0;
                            switch (Game.spellLevels[Game.stageIndex]) {
                                case 0:
                                    this.setAnimation(18);
                                    break;
                                case 1:
                                    this.setAnimation(19);
                                    break;
                                case 2:
                                    this.setAnimation(20);
                                    break;
                                case 3:
                                    this.setAnimation(21);
                                    break;
                                case 4:
                                    this.setAnimation(22);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            this.readyToStrike = true;
                            this.accY = 0;
                            this.velY = 0;
                            this.velX = 0;
                            switch (Game.spellLevels[Game.stageIndex]) {
                                case 0:
                                    this.setAnimation(42);
                                    break;
                                case 1:
                                    this.setAnimation(43);
                                    break;
                                case 2:
                                    this.setAnimation(44);
                                    break;
                                case 3:
                                    this.setAnimation(45);
                                    break;
                                case 4:
                                    this.setAnimation(46);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (Game.isKeyPressed(2) && Game.quickSlot1 != -1) {
                    if (Game.inventory[Game.quickSlot1] > 0) {
                        usedPotion1 = true;
                        Game.useItem(Game.quickSlot1);
                    }
                } else if (Game.isKeyPressed(8) && Game.quickSlot2 != -1 && Game.inventory[Game.quickSlot2] > 0) {
                    usedPotion2 = true;
                    Game.useItem(Game.quickSlot2);
                }
            }
            // The summon key brings in the ghost from an air-type animation. The player switches
            // to animation 0 (24 for class 1), and the ghost takes sprite 27 and starts its summon
            // animation 0.
            if (Game.inCombat() && !rechargeLock && Game.isKeyPressed(1024) && isAirType(Game.player.animId)) {
                if (playerClass == 0) {
                    this.setAnimation(0);
                    ghost.sprite = Game.sprites[27];
                    ghost.setAnimation(0);
                    ghostActive = true;
                    ghostTicks = 0;
                } else if (playerClass == 1) {
                    this.setAnimation(24);
                    ghost.sprite = Game.sprites[27];
                    ghost.setAnimation(0);
                    ghostActive = true;
                    ghostTicks = 0;
                }
            }
            if (pressedJump && Game.isKeyPressed(33024)) {
                this.bounce(2560);
                if (this.child != null && this.child.type == 65) {
                    this.releaseChild();
                }
            }
            if (pressedLeft && Game.isKeyHeld(4112) || pressedRight && Game.isKeyHeld(8256)) {
                this.posX += this.facingLeft ? -20 : 20;
                this.velX = this.facingLeft ? -1536 : 1536;
                this.velY = -512;
            }
            if (pressedSpecial && (Game.isKeyHeld(16388) || Game.isKeyPressed(16388) || this.facingLeft && (Game.isKeyHeld(8264) || Game.isKeyPressed(8264)) || !this.facingLeft && (Game.isKeyHeld(4114) || Game.isKeyPressed(4114)))) {
                this.event = 1;
                Game.onInteract();
            }
            // The ghost is driven after the player's animation is settled, so it follows this
            // tick's state.
            this.driveGhost();
            // castingSpell mirrors whether the player is in a spell animation.
            switch (this.animId) {
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                    Game.castingSpell = true;
                    return;
                default:
                    Game.castingSpell = false;
                    return;
            }
        }
        // Reached when the player stands in tile value 2: motion stops and the class's death
        // animation starts.
        this.velY = 0;
        this.accY = 0;
        if (playerClass == 0) {
            this.setAnimation(11);
            return;
        }
        if (playerClass == 1) {
            this.setAnimation(35);
            return;
        }
        if (playerClass == 2) {
            this.setAnimation(11);
            return;
        }
        if (playerClass == 3) {
            this.setAnimation(11);
            return;
        }
        if (playerClass == 4) {
            this.setAnimation(11);
            return;
        }
        if (playerClass == 5) {
            this.setAnimation(11);
        }
    }

    public static final boolean isHidden() {
        return false;
    }

    public static final boolean isLocked() {
        return false;
    }

    /**
     * Chooses the player's next state once an action ends. It also clears event, enables attack
     * input for the rest of this tick and ends any combo chain. The order matters: running is
     * checked first, then the four key codes, then the stop after a long run, and finally
     * tryIdleAction.
     */
    private boolean tryAdvanceAction() {
        this.event = 0;
        canAttack = true;
        chainSteps = 0;
        // During a dialog the player is put into its idle animation, or its combat idle when the
        // game is in combat.
        if (Game.dialogState == 1) {
            if (playerClass == 0) {
                if (Game.inCombat()) {
                    this.setAnimation(2);
                } else {
                    this.setAnimation(0);
                }
            } else if (playerClass == 1) {
                if (Game.inCombat()) {
                    this.setAnimation(26);
                } else {
                    this.setAnimation(24);
                }
            }
        }

        // Running starts on the ground when the facing key code is both held and repeated and
        // moveMode bit 8 is clear. Speed is 15 px per step, cut to 2 px when the probed tile ahead
        // is 18 to 23.
        if (this.velY == 0 && (this.moveMode & 8) == 0 && (this.facingLeft ? Game.isKeyHeld(4112) && Game.isKeyRepeated(4112) : Game.isKeyHeld(8256) && Game.isKeyRepeated(8256))) {
            if (playerClass == 0) {
                this.setAnimation(5);
            } else if (playerClass == 1) {
                this.setAnimation(29);
            } else if (playerClass == 2) {
                this.setAnimation(5);
            } else if (playerClass == 3) {
                this.setAnimation(5);
            } else if (playerClass == 4) {
                this.setAnimation(5);
            } else if (playerClass == 5) {
                this.setAnimation(5);
            }

            if (Game.isKeyHeld(4112) || Game.isKeyHeld(8256)) {
                if (this.facingLeft) {
                    this.velX = tileLeft >= 18 && tileLeft <= 23 ? -512 : -3840;
                } else {
                    this.velX = tileRight >= 18 && tileRight <= 23 ? 512 : 3840;
                }
            }
            return true;
        }
        // The first key code found held or pressed decides. Key codes 16388 and 33024 need two
        // ticks through the block latches before turnAndMove runs.
        if (!Game.isKeyHeld(4112) && !Game.isKeyPressed(4112)) {
            if (!Game.isKeyHeld(8256) && !Game.isKeyPressed(8256)) {
                if (!Game.isKeyHeld(16388) && !Game.isKeyPressed(16388)) {
                    if (!Game.isKeyHeld(33024) && !Game.isKeyPressed(33024)) {
                        // With no key held and a run of at least 8 ticks, the class's stop
                        // animation plays: 4, or 28 for class 1.
                        if ((this.animId == 5 || this.animId == 29) && fallTicks >= 8) {
                            if ((this.animId != 4 || !this.isAnimationDone()) && playerClass == 0) {
                                this.setAnimation(4);
                                this.velX = 0;
                                return true;
                            }
                            if (!this.isAnimationDone() && playerClass == 1) {
                                this.setAnimation(28);
                                this.velX = 0;
                                return true;
                            }
                            if (!this.isAnimationDone() && playerClass == 2) {
                                this.setAnimation(4);
                                this.velX = 0;
                                return true;
                            }
                            if (!this.isAnimationDone() && playerClass == 3) {
                                this.setAnimation(4);
                                this.velX = 0;
                                return true;
                            }
                            if (!this.isAnimationDone() && playerClass == 4) {
                                this.setAnimation(4);
                                this.velX = 0;
                                return true;
                            }
                            if (!this.isAnimationDone() && playerClass == 5) {
                                this.setAnimation(4);
                                this.velX = 0;
                                return true;
                            }
                        }
                    } else {
                        if (this.blockRight) {
                            return this.turnAndMove();
                        }
                        this.blockRight = true;
                        this.blockLeft = false;
                    }
                } else {
                    if (this.blockLeft) {
                        return this.turnAndMove();
                    }
                    this.blockLeft = true;
                    this.blockRight = false;
                }
            } else {
                // For key code 8256, an actor not facing left walks through turnAndMove. One
                // facing left in moveMode 0 slides at 16 px per step unless a wall is ahead.
                if (!this.facingLeft) {
                    this.blockLeft = false;
                    this.blockRight = false;
                    return this.turnAndMove();
                }
                if (this.moveMode == 0) {
                    this.velX = 4096;
                    this.velX = this.shouldTurnAround() ? 0 : this.velX;
                    return true;
                }
                this.facingLeft = false;
            }
        } else {
            // For key code 4112 the sides are swapped: an actor facing left walks, and one facing
            // right in moveMode 0 slides at -16 px per step.
            if (this.facingLeft) {
                this.blockLeft = false;
                this.blockRight = false;
                return this.turnAndMove();
            }
            if (this.moveMode == 0) {
                this.velX = -4096;
                this.velX = this.shouldTurnAround() ? 0 : this.velX;
                return true;
            }
            this.facingLeft = true;
        }

        return this.tryIdleAction();
    }

    /**
     * Stops the player and picks an idle animation. Animation 2 is kept while key code 49412 is
     * held, and it is forced during Game.lockTimer. In combat, every hundredth frame restarts the
     * combat idle. Otherwise idle is chosen unless animation 1 is still playing or the player has
     * an owner. Class 5 uses 0 as its combat idle.
     */
    private boolean tryIdleAction() {
        this.velX = 0;
        this.velY = 0;
        if (this.animId != 2 || !Game.isKeyHeld(49412)) {
            if (Game.lockTimer > 0) {
                this.setAnimation(2);
            } else if (Game.frameCounter % 100 == 0 && Game.inCombat()) {
                if (playerClass == 0) {
                    this.setAnimation(2);
                } else if (playerClass == 1) {
                    this.setAnimation(26);
                } else if (playerClass == 2) {
                    this.setAnimation(2);
                } else if (playerClass == 3) {
                    this.setAnimation(2);
                } else if (playerClass == 4) {
                    this.setAnimation(2);
                } else if (playerClass == 5) {
                    this.setAnimation(0);
                }
            } else if (this.animId != 1 || this.isAnimationDone() && this.owner == null) {
                if (Game.inCombat()) {
                    if (playerClass == 0) {
                        this.setAnimation(2);
                    } else if (playerClass == 1) {
                        this.setAnimation(26);
                    } else if (playerClass == 2) {
                        this.setAnimation(2);
                    } else if (playerClass == 3) {
                        this.setAnimation(2);
                    } else if (playerClass == 4) {
                        this.setAnimation(2);
                    } else if (playerClass == 5) {
                        this.setAnimation(0);
                    }
                } else {
                    this.setAnimation(0);
                }
            }
        }
        return true;
    }

    /**
     * Starts the walk animation, 3 (27 for class 1). The block latches give a vertical velocity of
     * -1280 or 1280, 5 px per step; otherwise the velocity is 2048, 8 px per step, in the facing
     * direction. On slope tiles 14 and 15, velY becomes half of velX, and on 16 and 17 minus half:
     * velX 2048 gives velY 1024 on tile 14.
     */
    private boolean turnAndMove() {
        this.velY = 0;
        this.velX = 0;
        if (this.animId != 3) {
            fallTicks = 0;
        }

        if (playerClass == 0) {
            this.setAnimation(3);
        } else if (playerClass == 1) {
            this.setAnimation(27);
        } else if (playerClass == 2) {
            this.setAnimation(3);
        } else if (playerClass == 3) {
            this.setAnimation(3);
        } else if (playerClass == 4) {
            this.setAnimation(3);
        } else if (playerClass == 5) {
            this.setAnimation(3);
        }

        if (this.blockLeft) {
            this.velY = -1280;
        } else if (this.blockRight) {
            this.velY = 1280;
        } else if (this.facingLeft) {
            this.velX = -2048;
        } else {
            this.velX = 2048;
        }

        if (tileFeet != 14 && tileFeet != 15) {
            if (tileFeet == 17 || tileFeet == 16) {
                this.velY = -this.velX >> 1;
            }
        } else {
            this.velY = this.velX >> 1;
        }

        return true;
    }

    /**
     * Prepares the ghost for a new stage. It creates the history and the ghost once, fills all
     * eight history entries with the player's position so the ghost does not start somewhere else,
     * and resets the counters. Game.player has to be set first.
     */
    public static final void initGlobals() {
        if (positionHistory == null) {
            positionHistory = new int[8][2];
        }

        if (ghost == null) {
            ghost = new Actor();
        }

        for (int i = 0; i < 8; ++i) {
            positionHistory[i][0] = Game.player.posX;
            positionHistory[i][1] = Game.player.posY;
        }

        ghostIndex = 0;
        ghostTicks = 0;
        ghostStriking = false;
    }

    /**
     * Drives the ghost follower. Its attack frames lend their attack box to the player
     * (ghostStriking) and strike frames drop impacts. Otherwise it trails the player by eight
     * ticks, using the position history as a delay line.
     */
    private void driveGhost() {
        // Cleared every tick, so the player's attack box is only borrowed on ghost attack frames.
        ghostStriking = false;
        if (ghostActive) {
            // ghostIndex walks through ghostDelays, staying at each entry until ghostTicks exceeds
            // its value, and stops at the end of the table.
            if (ghostIndex < ghostDelays.length) {
                ++ghostTicks;
                if (ghostTicks > ghostDelays[ghostIndex]) {
                    ++ghostIndex;
                    ghostTicks = 0;
                }
            }

            switch (ghost.animId) {
                // The summon animation hands over to animation 1 when it ends.
                case 0:
                    if (ghost.isAnimationDone()) {
                        ghost.setAnimation(1);
                        return;
                    }
                    break;
                // Attack animations copy the ghost's attack box into the player's whenever it is
                // non-empty, which lets tryAttackWithPattern count the ghost's hits as the
                // player's.
                case 11:
                case 12:
                case 13:
                case 15: {
                    ghost.computeHitBox();
                    if (ghost.attackBox[0] != ghost.attackBox[2]) {
                        for (int i = 0; i < 4; ++i) {
                            Game.player.attackBox[i] = ghost.attackBox[i];
                        }
                        ghostStriking = true;
                    }
                    if (ghost.isAnimationDone()) {
                        ghost.setAnimation(1);
                        return;
                    }
                    break;
                }
                case 14: {
                    ghost.computeHitBox();
                    if (ghost.attackBox[0] != ghost.attackBox[2]) {
                        for (int i = 0; i < 4; ++i) {
                            Game.player.attackBox[i] = ghost.attackBox[i];
                        }
                        ghostStriking = true;
                    }
                    if (ghost.isAnimationDone()) {
                        ghost.setAnimation(1);
                        return;
                    }
                    break;
                }
                // Spell animations: while a strike is queued, the impact matching strikeIndex is
                // spawned when the player's frameIndex is a multiple of 7, which includes frame 0.
                // The 10-frame spell spacing then starts from this frame.
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 28:
                    if (this.strikeQueued && Game.player.frameIndex % 7 == 0) {
                        triggered = true;
                        pendingEffect = true;
                        switch (this.strikeIndex) {
                            case 0:
                                this.spawnEffect(94, 27, 23, 0);
                                break;
                            case 1:
                                this.spawnEffect(94, 27, 24, 0);
                                break;
                            case 2:
                                this.spawnEffect(94, 27, 25, 0);
                                break;
                            case 3:
                                this.spawnEffect(94, 27, 26, 0);
                                break;
                            case 4:
                                this.spawnEffect(94, 27, 27, 0);
                                break;
                            default:
                                break;
                        }
                        lastStrikeTick = Game.frameCounter;
                        this.strikeQueued = false;
                        this.readyToStrike = true;
                        // If the player has already left the spell animations, comboActive lets
                        // the impact reset the ghost when it ends.
                        if (Game.player.animId != 17 && Game.player.animId != 18 && Game.player.animId != 19 && Game.player.animId != 20 && Game.player.animId != 21 && Game.player.animId != 22
                                && Game.player.animId != 41 && Game.player.animId != 42 && Game.player.animId != 43 && Game.player.animId != 44 && Game.player.animId != 45
                                && Game.player.animId != 46) {
                            comboActive = true;
                        }
                    }
                    // The player ignores enemy hits while an impact is still pending.
                    lockMove = this.strikeQueued;
                    return;
                default:
                    // Otherwise the ghost trails the player. The history shifts by one, the
                    // player's position enters at index 0, and the ghost takes index 7, the
                    // position from seven calls earlier. The ghost copies the player's flags and
                    // mirrors its animation: class 0 animations 1 to 16 as they are, class 1
                    // animations 25 to 40 lowered by 24, spells as 28, and anything else as 1.
                    for (int i = 7; i > 0; --i) {
                        positionHistory[i][0] = positionHistory[i - 1][0];
                        positionHistory[i][1] = positionHistory[i - 1][1];
                    }
                    positionHistory[0][0] = Game.player.posX;
                    positionHistory[0][1] = Game.player.posY;
                    ghost.posX = positionHistory[7][0];
                    ghost.posY = positionHistory[7][1];
                    ghost.flags = Game.player.flags;
                    if (playerClass == 0) {
                        if (Game.player.animId > 0 && Game.player.animId < 17) {
                            ghost.setAnimation(Game.player.animId);
                            return;
                        }
                        if (Game.player.animId != 17 && Game.player.animId != 18 && Game.player.animId != 19 && Game.player.animId != 20 && Game.player.animId != 21 && Game.player.animId != 22) {
                            ghost.setAnimation(1);
                            return;
                        }
                        ghost.setAnimation(28);
                        return;
                    }
                    if (playerClass == 1) {
                        if (Game.player.animId > 24 && Game.player.animId < 41) {
                            ghost.setAnimation(Game.player.animId - 24);
                            return;
                        }
                        if (Game.player.animId != 41 && Game.player.animId != 42 && Game.player.animId != 43 && Game.player.animId != 44 && Game.player.animId != 45 && Game.player.animId != 46) {
                            ghost.setAnimation(1);
                            break;
                        }
                        ghost.setAnimation(28);
                        return;
                    }
                    break;
            }
        }
    }

    private void updateGhost() {
        ghost.draw(Game.cameraX, Game.cameraY);
        if (!Game.paused) {
            ghost.advanceFrame();
        }
    }

    private void finishIfDone() {
        if (this.isAnimationDone()) {
            Game.removeActor(this);
        }
    }

    /**
     * Shows a hit or event effect through the child actor, creating a type 61 child with a
     * stateCode one below this actor's if none exists. The effect faces the player's way, except
     * the sprite 4 animation 11 effect, which faces right. It restarts from its first frame at the
     * given point, with bits 32 and 128 cleared so it is drawn.
     */
    private void spawnAttackEffect(int spriteId, int anim, boolean shouldFloat, int x, int y) {
        if (this.child == null) {
            this.spawnAndLink(61, spriteId, anim, this.stateCode - 1);
        }

        this.child.setAnimation(anim);
        this.child.facingLeft = Game.player.facingLeft;
        if (spriteId == 4 && anim == 11) {
            this.child.facingLeft = false;
        }

        this.child.posX = x;
        this.child.posY = y;
        this.child.flags &= -33;
        this.child.flags &= -129;
        this.child.frameIndex = 0;
        this.child.subFrame = 0;
        this.child.elapsed = 0;
    }

    /**
     * Type 1 zone logic. A camera limit is held only while its zone overlaps the view box: each
     * tick a limit still at this zone's edge is released first, and it is set again below if the
     * zone is in view.
     */
    private void checkTriggerZone() {
        if (this.event == 10 && this.hitBox[0] == Game.cameraMinX) {
            Game.cameraMinX = 0;
        }

        if (this.event == 11 && this.hitBox[2] == Game.cameraMaxX) {
            Game.cameraMaxX = 0;
        }

        if (this.event == 12 && this.hitBox[1] == Game.cameraMinY) {
            Game.cameraMinY = 0;
        }

        if (this.event == 13 && this.hitBox[3] == Game.cameraMaxY) {
            Game.cameraMaxY = 0;
        }

        if (!boxesOverlap(this.hitBox, Game.viewBox)) {
            return;
        }
        // The partner is the actor checked when the player has moveMode bit 32 set.
        Actor p = Game.player;
        if ((Game.player.moveMode & 32) != 0) {
            p = Game.partner;
        }

        switch (this.event) {
            // Events 0 and 2 open a door while the checked actor stands in the zone, and close the
            // active door once it has left. The zone removes itself once the active door's linked
            // actor exists and canActNow allows it.
            case 0:
            case 2:
                if (boxesOverlap(p.hitBox, this.hitBox)) {
                    Game.openDoor(this);
                } else if (Game.activeDoor != null && !boxesOverlap(p.hitBox, Game.activeDoor.hitBox)) {
                    Game.closeDoor();
                }

                if (boxesOverlap(p.hitBox, this.hitBox) && Game.activeDoor != null && Game.findActor(Game.activeDoor.auxC) != null && this.canActNow()) {
                    Game.closeDoor();
                    Game.removeActor(this);
                    return;
                }
                break;
            // Event 1 locks a fight area. On first contact with the attack box it opens the door
            // and counts the enemies inside as blockers. When they are gone it shows the
            // transition arrow for 60 ticks at the edge the zone faces, closes the door and
            // removes itself.
            case 1:
                if (Game.activeDoor == null && boxesOverlap(p.hitBox, this.attackBox)) {
                    Game.openDoor(this);
                    this.markBlockers();
                }

                if (Game.activeDoor != null && this.canActNow()) {
                    Game.transitionTimer = 60;
                    if (this.facingLeft) {
                        Game.transitionArrow.posX = 0;
                        Game.transitionArrow.flags |= 1;
                    } else {
                        Game.transitionArrow.posX = Game.WIDTH;
                        Game.transitionArrow.flags &= -2;
                    }

                    Game.closeDoor();
                    Game.removeActor(this);
                    return;
                }
                break;
            // Event 3 is a warp: the offset of the attack box's far corner from the zone position
            // is subtracted from the warp target's position. An axis with zero offset is left
            // alone.
            case 3:
                if (boxesOverlap(p.hitBox, this.hitBox)) {
                    if (this.attackBox[2] - this.posX != 0) {
                        Game.warpX = Game.warpTarget.posX - (this.attackBox[2] - this.posX);
                    }

                    if (this.attackBox[3] - this.posY != 0) {
                        Game.warpY = Game.warpTarget.posY - (this.attackBox[3] - this.posY);
                    }

                    Game.removeActor(this);
                    return;
                }
                break;
            // Events 10 to 13 set the camera's min x, max x, min y and max y to the matching edge
            // of the zone.
            case 10:
                if (boxesOverlap(this.hitBox, Game.viewBox)) {
                    Game.cameraMinX = this.hitBox[0];
                    return;
                }
                break;
            case 11:
                if (boxesOverlap(this.hitBox, Game.viewBox)) {
                    Game.cameraMaxX = this.hitBox[2];
                    return;
                }
                break;
            case 12:
                if (boxesOverlap(this.hitBox, Game.viewBox)) {
                    Game.cameraMinY = this.hitBox[1];
                    return;
                }
                break;
            case 13:
                if (boxesOverlap(this.hitBox, Game.viewBox)) {
                    Game.cameraMaxY = this.hitBox[3];
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counts the enemies inside this zone that are still alive, judged by each type's death
     * animation, and makes them visible but drawn only near the player.
     */
    private void markBlockers() {
        blockers = 0;

        for (int i = 0; i < Game.actorCount; ++i) {
            Actor a = Game.actors[i];
            if (a != null && !a.removed && boxesOverlap(this.hitBox, a.hitBox) && (a.type == 3 && a.animId != 5 || a.type == 7 && a.animId != 8 || a.type == 8 && a.animId != 8 || a.type == 9 && a.animId != 8 || a.type == 10 || a.type == 26 || a.type == 27 || a.type == 28 || a.type == 29 || a.type == 30 || a.type == 4 && a.animId != 9)) {
                a.flags &= -33;
                a.flags &= -129;
                a.flags |= 16;
                ++blockers;
            }
        }
    }

    /**
     * Mode 0 actors may act once blockers is zero or below, which also resets it to 0. Mode 1
     * actors act once per raised Game.triggerFlag and consume it. Other modes never act.
     */
    private boolean canActNow() {
        if (blockers <= 0 && this.mode == 0) {
            blockers = 0;
            return true;
        }
        if (Game.triggerFlag && this.mode == 1) {
            Game.triggerFlag = false;
            return true;
        }
        return false;
    }

    /**
     * Checks the tile value in the actor's position cell on the 20 px grid.
     */
    private boolean isInWater() {
        return Game.tileAt(this.posX / 20, this.posY / 20) == 2;
    }

    private static void resetSlowMotion() {
        slowMotion = false;
        Game.fadeTimer = 0;
    }

    /**
     * One-shot effect: it is removed when its animation ends, with bits 32 and 128 set so it stops
     * drawing.
     */
    private void updateTimedEvent() {
        if (this.isAnimationDone()) {
            Game.removeActor(this);
            this.flags |= 160;
        }
    }

    /**
     * Enemy and effect dispatch. The boxes are refreshed first so that every routine reads the
     * current frame's boxes.
     */
    private void updateByType() {
        this.computeHitBox();
        switch (this.type) {
            case 3:
                this.updateMeleeAi();
                return;
            case 4:
                this.updateSpearAi();
                return;
            case 7:
                this.updateClubAi();
                return;
            case 8:
                this.updateSlashAi();
                return;
            case 9:
                this.updateSwordAi();
                return;
            case 10:
                return;
            case 26:
                this.updateHammerAi();
                return;
            case 27:
                this.updateBowAi();
                return;
            case 28:
                this.updateDoubleAi();
                return;
            case 29:
                this.updateSpinAi();
                return;
            case 30:
                this.updateAxeAi();
                break;
            case 66:
                this.updateEffectOnce();
                return;
            case 67:
                this.updatePickup();
                return;
            case 93:
                this.updateProjectile();
                return;
            case 94:
                this.updateSpike();
                return;
            case 95:
                this.updateBurst();
                return;
            default:
                break;
        }
    }

    /**
     * True when the given actor lies on the side this one faces: to the left while facing left, or
     * at the same x or to the right while facing right.
     */
    private boolean isFacingTarget(Actor actor) {
        return actor.posX < this.posX == this.facingLeft;
    }

    /**
     * A projectile hits when its position point is inside the player's hit box. It is removed off
     * either screen side while its owner is near the player; the owner set by spawnActor must
     * still exist.
     */
    private void updateProjectile() {
        int[] a = Game.player.hitBox;
        if (this.posX >= a[0] && this.posX <= a[2] && this.posY >= a[1] && this.posY <= a[3]) {
            Game.player.onCollide(4, this.hitId, 0, this);
            Game.removeActor(this);
            return;
        }
        if ((this.posX > Game.cameraX + Game.WIDTH || this.posX < Game.cameraX) && this.owner.isNearPlayer()) {
            Game.removeActor(this);
        }
    }

    /**
     * The falling strike removes itself as soon as an impact has been spawned, and clears the
     * signal so only one strike consumes it.
     */
    private void updateEffectOnce() {
        if (pendingEffect) {
            Game.removeActor(this);
            pendingEffect = false;
        }
    }

    /**
     * The impact shakes the screen during frames 0 to 3 and removes itself when its animation
     * ends.
     */
    private void updateSpike() {
        if (this.frameIndex >= 0 && this.frameIndex <= 3) {
            Game.shake(true, 5);
        } else {
            Game.cameraY = 5;
        }

        if (this.isAnimationDone()) {
            Game.removeActor(this);
            if (comboActive) {
                ghost.setAnimation(0);
                comboActive = false;
            }
        }
    }

    /**
     * A burst hits by the point test or, on the first tick of a frame, by its attack box. After a
     * point hit it is removed at once.
     */
    private void updateBurst() {
        int[] a = Game.player.hitBox;
        if (this.posX >= a[0] && this.posX <= a[2] && this.posY >= a[1] && this.posY <= a[3]) {
            Game.player.onCollide(4, this.hitId, 0, this);
            Game.removeActor(this);
            return;
        }
        if (this.isPlayerInReach()) {
            Game.player.onCollide(4, this.hitId, 0, this);
        }

        if (this.isAnimationDone()) {
            Game.removeActor(this);
        }

        if ((this.posX > Game.cameraX + Game.WIDTH || this.posX < Game.cameraX) && this.owner.isNearPlayer()) {
            Game.removeActor(this);
        }
    }

    /**
     * Works like a projectile, but expires with its animation instead of at the screen edge.
     */
    private void updatePickup() {
        int[] a = Game.player.hitBox;
        if (this.posX >= a[0] && this.posX <= a[2] && this.posY >= a[1] && this.posY <= a[3]) {
            Game.player.onCollide(4, this.hitId, 0, this);
            Game.removeActor(this);
            return;
        }
        if (this.isAnimationDone()) {
            Game.removeActor(this);
        }
    }

    /**
     * Melee enemy AI (type 3), in the pattern shared by the other enemy routines. Animation 0
     * waits for the cooldown and picks a move by range zone, 1 moves, 2 is the hurt reaction, 4
     * dies, 5 blinks out, 6 recovers and 7 attacks. The enemy turns toward the player except while
     * hurt or dying. At the end, the player's attacks are tested with reaction column 2.
     */
    private void updateMeleeAi() {
        int visible = 1;
        this.aimResult = this.classifyRangeLeap();
        if (this.animId != 4 && this.animId != 2 && this.animId != 5) {
            this.facingLeft = Game.player.posX < this.posX;
        }

        switch (this.animId) {
            case 0:
                // Enemies stand still while the shared combo counter is 3 or more.
                if (comboCount >= 3) {
                    this.velY = 0;
                    this.velX = 0;
                    break;
                }
                this.velY = 0;
                this.velX = 0;
                --this.cooldown;
                if (this.cooldown <= 0) {
                    // Zone 1 attacks at once. Outside every zone the enemy wanders at
                    // Game.random(8, 16) * 100, where a draw of 12 gives 1200, about 4.7 px per
                    // step, while drifting 1 px per step toward the player's row. In other zones
                    // it approaches faster.
                    if (this.aimResult == 1) {
                        this.setAnimation(7);
                        return;
                    }
                    if (this.aimResult <= 0) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(10, 15) * 100 : Game.random(10, 15) * 100;
                        // With aiMode 0 the enemy closes in on the player's row at 2 px per step.
                        // Otherwise, if the player faces this enemy within 10 px of its row, it
                        // steps off the row instead.
                        if (this.aiMode == 0) {
                            if (Game.player.posY >= this.posY) {
                                this.velY = 512;
                            } else {
                                this.velY = -512;
                            }
                        } else if (Game.player.isFacingTarget(this)) {
                            if (Math.abs(Game.player.posY - this.posY) < 10) {
                                if (Game.player.posY >= this.posY) {
                                    this.velY = -512;
                                } else {
                                    this.velY = 512;
                                }
                            } else {
                                this.velY = 0;
                            }
                        } else if (Game.player.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    }
                    this.cooldown = 15;
                }
                break;
            case 1:
                // Moving uses wall collision without floor snapping. When the cooldown ends, a
                // Game.random(0, 10) draw below 6 keeps it moving, otherwise it waits; the next
                // cooldown is 2 to 12 ticks.
                this.moveWithCollision(false, true);
                --this.cooldown;
                if (this.cooldown <= 0) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.cooldown = Game.random(2, 12);
                    return;
                }
                break;
            case 2:
                this.velY = 0;
                visible = 1;
                this.velX = 0;
                // The first hurt enemy to see resetFrame restarts its frame, because the flag is
                // shared by all enemies.
                if (resetFrame) {
                    this.frameIndex = 0;
                    resetFrame = false;
                }
                if (this.isAnimationDone()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.cooldown = 20;
                }
                break;
            // When the death animation ends, the enemy is no longer limited to drawing near the
            // player, blinks for 30 ticks, and sends itself kind 43 for drops and counters.
            case 4:
                this.velY = 0;
                this.velX = 0;
                if (this.isAnimationDone()) {
                    this.velY = 0;
                    this.velX = 0;
                    this.flags &= -17;
                    this.flags |= 64;
                    this.setAnimation(5);
                    this.cooldown = 30;
                    this.onCollide(43, 0, 0, this);
                }
                return;
            // Blinking: bit 128 hides the enemy whenever cooldown % 5 is 4, one tick in five (29,
            // 24, 19 and so on). The enemy is removed when the count reaches 0.
            case 5:
                visible = 0;
                --this.cooldown;
                if (this.cooldown <= 0) {
                    Game.removeActor(this);
                }
                if (this.cooldown % 5 > 3) {
                    this.flags |= 128;
                    break;
                }
                this.flags &= -129;
                break;
            case 6:
                visible = 0;
                if (this.isAnimationDone()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.cooldown = 20;
                }
                break;
            case 7:
                this.velY = 0;
                this.velX = 0;
                // The attack lands on the first tick of any frame whose attack box is non-empty
                // and overlaps the player.
                if (this.attackBox[0] != this.attackBox[2] && boxesOverlap(Game.player.hitBox, this.attackBox) && this.subFrame == 0) {
                    Game.player.onCollide(4, this.hitId, 0, this);
                }
                if (this.isAnimationDone()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.cooldown = 20;
                }
                break;
            default:
                break;
        }

        // In states that set visible to 0, the player's attacks are not tested. A landed hit sets
        // the player's health field to 3.
        if (visible == 0 && !isHidden() || !this.tryAttackWithPattern(2)) {
            return;
        }
        Game.player.health = 3;
    }

    /**
     * Sword enemy AI (type 9). Zone 1 attacks with animation 10. Hurt animations 2 to 5 lead
     * through 6 and 9 back to idle, and death is 7 followed by 8. Reaction column 8.
     */
    private void updateSwordAi() {
        int visible = 1;
        this.aimResult = this.classifyRangeWide();
        if (this.animId != 7 && this.animId != 2 && this.animId != 8 && this.animId != 4 && this.animId != 3) {
            this.facingLeft = Game.player.posX < this.posX;
        }

        switch (this.animId) {
            case 0:
                if (comboCount >= 3) {
                    this.velY = 0;
                    this.velX = 0;
                    break;
                }
                this.velY = 0;
                this.velX = 0;
                --this.cooldown;
                if (this.cooldown <= 0) {
                    if (this.aimResult == 1) {
                        this.setAnimation(10);
                        return;
                    }
                    if (this.aimResult <= 0) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(10, 15) * 100 : Game.random(10, 15) * 100;
                        if (this.aiMode == 0) {
                            if (Game.player.posY >= this.posY) {
                                this.velY = 512;
                            } else {
                                this.velY = -512;
                            }
                        } else if (Game.player.isFacingTarget(this)) {
                            if (Math.abs(Game.player.posY - this.posY) < 10) {
                                if (Game.player.posY >= this.posY) {
                                    this.velY = -512;
                                } else {
                                    this.velY = 512;
                                }
                            } else {
                                this.velY = 0;
                            }
                        } else if (Game.player.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    }
                    this.cooldown = 15;
                }
                break;
            case 1:
                this.moveWithCollision(false, true);
                --this.cooldown;
                if (this.cooldown <= 0) {
                    this.setAnimation(0);
                    this.cooldown = Game.random(2, 12);
                    return;
                }
                break;
            case 2:
                this.velY = 0;
                visible = 1;
                this.velX = 0;
                if (resetFrame) {
                    this.frameIndex = 0;
                    resetFrame = false;
                }
                if (this.isAnimationDone()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.cooldown = 20;
                }
                break;
            case 3:
                this.velY = 0;
                this.velX = 0;
                visible = 1;
                if (this.isAnimationDone()) {
                    this.setAnimation(6);
                    visible = 0;
                }
                break;
            case 4:
                visible = 1;
                if (this.isAnimationDone()) {
                    this.setAnimation(6);
                    visible = 0;
                }
                break;
            case 5:
                this.velY = 0;
                this.velX = 0;
                visible = 1;
                if (this.isAnimationDone()) {
                    this.setAnimation(6);
                    visible = 0;
                }
                break;
            case 6:
                visible = 0;
                if (this.isAnimationDone()) {
                    this.setAnimation(9);
                }
                break;
            case 7:
                this.velY = 0;
                this.velX = 0;
                if (this.isAnimationDone()) {
                    this.velY = 0;
                    this.velX = 0;
                    this.flags &= -17;
                    this.flags |= 64;
                    this.setAnimation(8);
                    this.cooldown = 30;
                    this.onCollide(43, 0, 0, this);
                    // During quest step 36 each kill counts, and the tenth advances the quest and
                    // reloads the level.
                    if (Game.questStep == 36) {
                        ++Game.questKills;
                        if (Game.questKills >= 10) {
                            Game.questUpdated = true;
                            ++Game.questStep;
                            Game.loadLevel(true);
                            Game.questKills = 0;
                            System.out.println("Guai4 " + Game.questStep);
                        }
                    }
                }
                return;
            case 8:
                visible = 0;
                --this.cooldown;
                if (this.cooldown <= 0) {
                    Game.removeActor(this);
                }
                if (this.cooldown % 5 > 3) {
                    this.flags |= 128;
                    break;
                }
                this.flags &= -129;
                break;
            case 9:
                visible = 0;
                if (this.isAnimationDone()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.cooldown = 20;
                }
                break;
            case 10:
                this.velY = 0;
                this.velX = 0;
                if (this.attackBox[0] != this.attackBox[2] && boxesOverlap(Game.player.hitBox, this.attackBox) && this.subFrame == 0) {
                    Game.player.onCollide(4, this.hitId, 0, this);
                }
                if (this.isAnimationDone()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.cooldown = 20;
                }
                break;
            default:
                break;
        }

        if (visible == 0 && !isHidden() || !this.tryAttackWithPattern(8)) {
            return;
        }
        Game.player.health = 3;
    }

    /**
     * Hammer enemy AI (type 26). Zone 1 swings with animation 7. Zone 2 throws with animation 8
     * when Game.random(20, 80) reaches the difficulty's blockChance. Death raises the chapter to 6
     * and saves, and the level reloads when the blink ends. Reaction column 17.
     */
    private void updateHammerAi() {
        int visible = 1;
        this.aimResult = this.classifyRangeAbove();
        if (this.animId != 4 && this.animId != 2 && this.animId != 5) {
            this.facingLeft = Game.player.posX < this.posX;
        }

        switch (this.animId) {
            case 0:
                if (comboCount >= 3) {
                    this.velY = 0;
                    this.velX = 0;
                    break;
                }
                this.velY = 0;
                this.velX = 0;
                --this.cooldown;
                if (this.cooldown <= 0) {
                    if (this.aimResult == 1) {
                        this.setAnimation(7);
                        return;
                    }
                    if (this.aimResult == 2 && Game.random(20, 80) >= blockChance[Game.difficulty]) {
                        this.readyToStrike = false;
                        this.setAnimation(8);
                        return;
                    }
                    if (this.aimResult <= 0) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(7, 15) * 150 : Game.random(7, 15) * 150;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(7, 15) * 100 : Game.random(7, 15) * 100;
                        if (this.aiMode == 0) {
                            if (Game.player.posY >= this.posY) {
                                this.velY = 512;
                            } else {
                                this.velY = -512;
                            }
                        } else if (Game.player.isFacingTarget(this)) {
                            if (Math.abs(Game.player.posY - this.posY) < 10) {
                                if (Game.player.posY >= this.posY) {
                                    this.velY = -512;
                                } else {
                                    this.velY = 512;
                                }
                            } else {
                                this.velY = 0;
                            }
                        } else if (Game.player.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    }
                    this.cooldown = 15;
                }
                break;
            case 1:
                this.moveWithCollision(false, true);
                --this.cooldown;
                if (this.cooldown <= 0) {
                    this.setAnimation(0);
                    // Waits after moving last 2 to 30 ticks here.
                    this.cooldown = Game.random(2, 30);
                    return;
                }
                break;
            case 2:
                this.velY = 0;
                visible = 0;
                this.velX = 0;
                if (this.isAnimationDone()) {
                    this.setAnimation(0);
                    this.cooldown = 20;
                }
                break;
            case 4:
                this.velY = 0;
                this.velX = 0;
                if (this.isAnimationDone()) {
                    this.velY = 0;
                    this.velX = 0;
                    this.flags &= -17;
                    this.flags |= 64;
                    this.setAnimation(5);
                    this.cooldown = 30;
                    this.onCollide(43, 0, 0, this);
                    if (Game.chapter < 6) {
                        Game.chapter = 6;
                    }
                    Game.saveQuest();
                }
                return;
            case 5:
                visible = 0;
                --this.cooldown;
                if (this.cooldown <= 0) {
                    Game.removeActor(this);
                    Game.loadLevel(true);
                }
                if (this.cooldown % 5 > 3) {
                    this.flags |= 128;
                    break;
                }
                this.flags &= -129;
                break;
            case 6:
                visible = 0;
                if (this.isAnimationDone()) {
                    this.setAnimation(0);
                    this.cooldown = 20;
                }
                break;
            case 7:
                this.velY = 0;
                this.velX = 0;
                Game.player.requestLoot = false;
                if (this.attackBox[0] != this.attackBox[2] && boxesOverlap(Game.player.hitBox, this.attackBox) && this.subFrame == 0) {
                    Game.player.onCollide(4, this.hitId, 0, this);
                }
                if (this.isAnimationDone()) {
                    this.setAnimation(0);
                    this.cooldown = 20;
                }
                break;
            // The throw counts cooldown down from 0 or below: entering at 0, it reaches -8 on the
            // eighth tick, and one type 93 projectile is spawned. readyToStrike stops a second
            // one. requestLoot stays set on the player for as long as the throw runs.
            case 8:
                this.velY = 0;
                this.velX = 0;
                --this.cooldown;
                Game.player.requestLoot = true;
                if (Math.abs(this.cooldown) == 8 && !this.readyToStrike) {
                    this.setAnimation(8);
                    this.spawnEffect(93, spriteIndexByType[26], 9, 100);
                    this.readyToStrike = true;
                }
                if (this.isAnimationDone()) {
                    this.setAnimation(0);
                    this.cooldown = 20;
                }
                break;
            default:
                break;
        }

        if (visible == 0 && !isHidden() || !this.tryAttackWithPattern(17)) {
            return;
        }
        Game.player.health = 3;
    }

    /**
     * Spin enemy AI (type 29). Its single zone starts animation 6, a charge at 7 px per step that
     * hits on frame starts. Death raises the chapter to 5. Reaction column 16.
     */
    private void updateSpinAi() {
        int visible = 1;
        this.aimResult = this.classifyRangeDirect();
        if (this.animId != 4 && this.animId != 2 && this.animId != 5 && this.animId != 6) {
            this.facingLeft = Game.player.posX < this.posX;
        }

        switch (this.animId) {
            case 0:
                if (comboCount >= 3) {
                    this.velY = 0;
                    this.velX = 0;
                    break;
                }
                this.velY = 0;
                this.velX = 0;
                --this.cooldown;
                if (this.cooldown <= 0) {
                    if (this.aimResult == 1) {
                        this.setAnimation(6);
                        return;
                    }
                    if (this.aimResult <= 0) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(8, 20) * 100 : Game.random(8, 20) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(10, 20) * 100 : Game.random(10, 20) * 100;
                        if (this.aiMode == 0) {
                            if (Game.player.posY >= this.posY) {
                                this.velY = 512;
                            } else {
                                this.velY = -512;
                            }
                        } else if (Game.player.isFacingTarget(this)) {
                            if (Math.abs(Game.player.posY - this.posY) < 10) {
                                if (Game.player.posY >= this.posY) {
                                    this.velY = -512;
                                } else {
                                    this.velY = 512;
                                }
                            } else {
                                this.velY = 0;
                            }
                        } else if (Game.player.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    }
                    this.cooldown = 15;
                }
                break;
            case 1:
                this.moveWithCollision(false, true);
                --this.cooldown;
                if (this.cooldown <= 0) {
                    this.setAnimation(0);
                    this.cooldown = Game.random(2, 12);
                    return;
                }
                break;
            case 2:
                this.velY = 0;
                visible = 1;
                this.velX = 0;
                if (resetFrame) {
                    this.frameIndex = 0;
                    resetFrame = false;
                }
                if (this.isAnimationDone()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(8, 20) * 100 : Game.random(8, 20) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.cooldown = 20;
                }
                break;
            case 4:
                this.velY = 0;
                this.velX = 0;
                if (this.isAnimationDone()) {
                    this.velY = 0;
                    this.velX = 0;
                    this.flags &= -17;
                    this.flags |= 64;
                    this.setAnimation(5);
                    this.cooldown = 30;
                    this.onCollide(43, 0, 0, this);
                    if (Game.chapter < 5) {
                        Game.chapter = 5;
                    }
                    Game.saveQuest();
                }
                return;
            case 5:
                visible = 0;
                --this.cooldown;
                if (this.cooldown <= 0) {
                    Game.removeActor(this);
                    Game.loadLevel(true);
                }
                if (this.cooldown % 5 > 3) {
                    this.flags |= 128;
                    break;
                }
                this.flags &= -129;
                break;
            case 6:
                this.velX = this.facingLeft ? -1792 : 1792;
                if (this.attackBox[0] != this.attackBox[2] && boxesOverlap(Game.player.hitBox, this.attackBox) && this.subFrame == 0) {
                    Game.player.onCollide(4, this.hitId, 0, this);
                }
                if (this.isAnimationDone()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(8, 20) * 100 : Game.random(8, 20) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.cooldown = 20;
                }
                break;
            default:
                break;
        }

        if (visible == 0 && !isHidden() || !this.tryAttackWithPattern(16)) {
            return;
        }
        Game.player.health = 3;
    }

    /**
     * Bow enemy AI (type 27). Zone 1 plays attack 7 and zone 2 attack 8, both hitting through the
     * attack box. Death raises the chapter to 4. Reaction column 15.
     */
    private void updateBowAi() {
        int visible = 1;
        this.aimResult = this.classifyRangeStrike();
        if (this.animId != 4 && this.animId != 2 && this.animId != 5) {
            this.facingLeft = Game.player.posX < this.posX;
        }

        switch (this.animId) {
            case 0:
                if (comboCount >= 3) {
                    this.velY = 0;
                    this.velX = 0;
                    break;
                }
                this.velY = 0;
                this.velX = 0;
                --this.cooldown;
                if (this.cooldown <= 0) {
                    if (this.aimResult == 1) {
                        this.setAnimation(7);
                        return;
                    }
                    if (this.aimResult == 2) {
                        this.setAnimation(8);
                        return;
                    }
                    if (this.aimResult <= 0) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(10, 15) * 100 : Game.random(10, 15) * 100;
                        if (this.aiMode == 0) {
                            if (Game.player.posY >= this.posY) {
                                this.velY = 512;
                            } else {
                                this.velY = -512;
                            }
                        } else if (Game.player.isFacingTarget(this)) {
                            if (Math.abs(Game.player.posY - this.posY) < 10) {
                                if (Game.player.posY >= this.posY) {
                                    this.velY = -512;
                                } else {
                                    this.velY = 512;
                                }
                            } else {
                                this.velY = 0;
                            }
                        } else if (Game.player.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    }
                    this.cooldown = 15;
                }
                break;
            case 1:
                this.moveWithCollision(false, true);
                --this.cooldown;
                if (this.cooldown <= 0) {
                    this.setAnimation(0);
                    this.cooldown = Game.random(2, 12);
                    return;
                }
                break;
            case 2:
                this.velY = 0;
                visible = 1;
                this.velX = 0;
                if (resetFrame) {
                    this.frameIndex = 0;
                    resetFrame = false;
                }
                if (this.isAnimationDone()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.cooldown = 20;
                }
                break;
            case 4:
                this.velY = 0;
                this.velX = 0;
                if (this.isAnimationDone()) {
                    this.velY = 0;
                    this.velX = 0;
                    this.flags &= -17;
                    this.flags |= 64;
                    this.setAnimation(5);
                    this.cooldown = 30;
                    this.onCollide(43, 0, 0, this);
                    if (Game.chapter < 4) {
                        Game.chapter = 4;
                    }
                    Game.saveQuest();
                }
                return;
            case 5:
                visible = 0;
                --this.cooldown;
                if (this.cooldown <= 0) {
                    Game.removeActor(this);
                    Game.loadLevel(true);
                }
                if (this.cooldown % 5 > 3) {
                    this.flags |= 128;
                    break;
                }
                this.flags &= -129;
                break;
            case 6:
                visible = 0;
                if (this.isAnimationDone()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.cooldown = 20;
                }
                break;
            case 7:
                this.velY = 0;
                this.velX = 0;
                if (this.attackBox[0] != this.attackBox[2] && boxesOverlap(Game.player.hitBox, this.attackBox) && this.subFrame == 0) {
                    Game.player.onCollide(4, this.hitId, 0, this);
                }
                if (this.isAnimationDone()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.cooldown = 20;
                }
                break;
            case 8:
                this.velY = 0;
                this.velX = 0;
                if (this.attackBox[0] != this.attackBox[2] && boxesOverlap(Game.player.hitBox, this.attackBox) && this.subFrame == 0) {
                    Game.player.onCollide(4, this.hitId, 0, this);
                }
                if (this.isAnimationDone()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.cooldown = 20;
                }
                break;
            default:
                break;
        }

        if (visible == 0 && !isHidden() || !this.tryAttackWithPattern(15)) {
            return;
        }
        Game.player.health = 3;
    }

    /**
     * Double enemy AI (type 28). At or below 40% of startHealth, on a draw below 20, it summons.
     * Zone 1 attacks with animation 6. Death raises the chapter according to the stage and reloads
     * the level, except on stage 3. Reaction column 14.
     */
    private void updateDoubleAi() {
        int visible = 1;
        this.aimResult = this.classifyRangeClose();
        if (this.animId != 4 && this.animId != 2 && this.animId != 5) {
            this.facingLeft = Game.player.posX < this.posX;
        }

        switch (this.animId) {
            case 0:
                if (comboCount >= 3) {
                    this.velY = 0;
                    this.velX = 0;
                    break;
                }
                this.velY = 0;
                this.velX = 0;
                --this.cooldown;
                if (this.cooldown <= 0) {
                    // A startHealth of 1000 gives a threshold of (1000 << 2) / 10 = 400.
                    if (this.health <= (this.startHealth << 2) / 10 && Game.random(0, 100) < 20) {
                        this.setAnimation(7);
                        return;
                    }
                    if (this.aimResult == 1) {
                        this.setAnimation(6);
                        return;
                    }
                    if (this.aimResult <= 0) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(10, 15) * 100 : Game.random(10, 15) * 100;
                        if (this.aiMode == 0) {
                            if (Game.player.posY >= this.posY) {
                                this.velY = 512;
                            } else {
                                this.velY = -512;
                            }
                        } else if (Game.player.isFacingTarget(this)) {
                            if (Math.abs(Game.player.posY - this.posY) < 10) {
                                if (Game.player.posY >= this.posY) {
                                    this.velY = -512;
                                } else {
                                    this.velY = 512;
                                }
                            } else {
                                this.velY = 0;
                            }
                        } else if (Game.player.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    }
                    this.cooldown = 15;
                }
                break;
            case 1:
                this.moveWithCollision(false, true);
                --this.cooldown;
                if (this.cooldown <= 0) {
                    this.setAnimation(0);
                    this.cooldown = Game.random(2, 12);
                    return;
                }
                break;
            case 2:
                this.velY = 0;
                visible = 1;
                this.velX = 0;
                if (resetFrame) {
                    this.frameIndex = 0;
                    resetFrame = false;
                }
                if (this.isAnimationDone()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.cooldown = 20;
                }
                break;
            case 4:
                visible = 0;
                this.velY = 0;
                this.velX = 0;
                if (this.isAnimationDone()) {
                    this.velY = 0;
                    this.velX = 0;
                    this.flags &= -17;
                    this.flags |= 64;
                    this.setAnimation(5);
                    this.cooldown = 30;
                    this.onCollide(43, 0, 0, this);
                    switch (Game.stageIndex) {
                        case 2:
                            if (Game.chapter < 2) {
                                Game.chapter = 2;
                            }
                            break;
                        case 3:
                            if (Game.chapter < 3) {
                                Game.chapter = 3;
                            }
                            break;
                        case 9:
                            if (Game.chapter < 7) {
                                Game.chapter = 7;
                            }
                            break;
                        default:
                            break;
                    }
                    Game.saveQuest();
                }
                break;
            case 5:
                visible = 0;
                --this.cooldown;
                if (this.cooldown <= 0) {
                    Game.removeActor(this);
                    if (Game.stageIndex != 3) {
                        Game.loadLevel(true);
                    }
                }
                if (this.cooldown % 5 > 3) {
                    this.flags |= 128;
                    break;
                }
                this.flags &= -129;
                break;
            case 6:
                this.velY = 0;
                this.velX = 0;
                if (this.attackBox[0] != this.attackBox[2] && boxesOverlap(Game.player.hitBox, this.attackBox) && this.subFrame == 0) {
                    Game.player.onCollide(4, this.hitId, 0, this);
                }
                if (this.isAnimationDone()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.cooldown = 20;
                }
                break;
            case 7:
                this.velY = 0;
                this.velX = 0;
                --this.cooldown;
                // Five bursts are spawned together when the count reaches an absolute value of 3,
                // three ticks into a summon that starts from 0.
                if (Math.abs(this.cooldown) == 3) {
                    for (int j = 0; j < 5; ++j) {
                        this.spawnEffect(95, spriteIndexByType[28], 8, 100);
                    }
                }
                if (this.isAnimationDone()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.cooldown = 20;
                }
                break;
            case 9:
                this.velY = 0;
                this.velX = 0;
                if (this.isAnimationDone()) {
                    this.setAnimation(10);
                }
                break;
            case 10:
                this.velY = 0;
                this.velX = 0;
                if (this.isAnimationDone()) {
                    this.setAnimation(0);
                }
                break;
            default:
                break;
        }

        if (visible == 0 && !isHidden() || !this.tryAttackWithPattern(14)) {
            return;
        }
        Game.player.health = 3;
    }

    /**
     * Axe enemy AI (type 30). Zone 1 winds up with animation 7 and dashes with 8 at 10 px per
     * step; zone 2 winds up with 9 and dashes with 10 at 20 px per step. Death raises the chapter
     * to 7. Reaction column 18.
     */
    private void updateAxeAi() {
        this.attackedThisTick = true;
        int visible = 1;
        this.aimResult = this.classifyRangeSmall();
        if (this.animId != 4 && this.animId != 2 && this.animId != 3 && this.animId != 5 && this.animId != 8 && this.animId != 10) {
            this.facingLeft = Game.player.posX < this.posX;
        }

        switch (this.animId) {
            case 0:
                if (comboCount >= 3) {
                    this.velY = 0;
                    this.velX = 0;
                    break;
                }
                this.velY = 0;
                this.velX = 0;
                --this.cooldown;
                if (this.cooldown <= 0) {
                    if (this.aimResult == 1) {
                        this.setAnimation(7);
                        return;
                    }
                    if (this.aimResult == 2) {
                        this.setAnimation(9);
                        return;
                    }
                    if (this.aimResult <= 0) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(7, 15) * 80 : Game.random(7, 15) * 80;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(7, 15) * 80 : Game.random(7, 15) * 80;
                        if (this.aiMode == 0) {
                            if (Game.player.posY >= this.posY) {
                                this.velY = 256;
                            } else {
                                this.velY = -256;
                            }
                        } else if (Game.player.isFacingTarget(this)) {
                            if (Math.abs(Game.player.posY - this.posY) < 10) {
                                if (Game.player.posY >= this.posY) {
                                    this.velY = -512;
                                } else {
                                    this.velY = 512;
                                }
                            } else {
                                this.velY = 0;
                            }
                        } else if (Game.player.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    }
                    this.cooldown = 15;
                }
                break;
            case 1:
                this.moveWithCollision(false, true);
                --this.cooldown;
                if (this.cooldown <= 0) {
                    this.setAnimation(0);
                    this.cooldown = Game.random(2, 30);
                    return;
                }
                break;
            case 2:
                this.velY = 0;
                this.velX = 0;
                visible = 1;
                if (this.isAnimationDone()) {
                    this.setAnimation(0);
                    this.cooldown = 20;
                }
                break;
            case 4:
                visible = 0;
                this.velY = 0;
                this.velX = 0;
                if (this.isAnimationDone()) {
                    this.velY = 0;
                    this.velX = 0;
                    this.flags &= -17;
                    this.flags |= 64;
                    this.setAnimation(5);
                    this.cooldown = 30;
                    this.onCollide(43, 0, 0, this);
                    if (Game.chapter < 7) {
                        Game.chapter = 7;
                    }
                    Game.saveQuest();
                }
                break;
            case 5:
                visible = 0;
                --this.cooldown;
                if (this.cooldown <= 0) {
                    Game.removeActor(this);
                    Game.loadLevel(true);
                }
                if (this.cooldown % 5 > 3) {
                    this.flags |= 128;
                    break;
                }
                this.flags &= -129;
                break;
            case 7:
                this.velY = 0;
                this.velX = 0;
                if (this.isAnimationDone()) {
                    this.setAnimation(8);
                }
                break;
            case 8:
                this.velY = 0;
                this.velX = this.facingLeft ? -2560 : 2560;
                if (this.attackBox[0] != this.attackBox[2] && boxesOverlap(Game.player.hitBox, this.attackBox) && this.subFrame == 0) {
                    Game.player.onCollide(4, this.hitId, 0, this);
                }
                if (this.isAnimationDone()) {
                    this.setAnimation(0);
                    this.cooldown = 20;
                }
                break;
            case 9:
                this.velY = 0;
                this.velX = 0;
                if (this.isAnimationDone()) {
                    this.setAnimation(10);
                }
                break;
            case 10:
                this.velY = 0;
                this.velX = this.facingLeft ? -5120 : 5120;
                if (this.attackBox[0] != this.attackBox[2] && boxesOverlap(Game.player.hitBox, this.attackBox) && this.subFrame == 0) {
                    Game.player.onCollide(4, this.hitId, 0, this);
                }
                if (this.isAnimationDone()) {
                    this.setAnimation(0);
                    this.cooldown = 20;
                }
                break;
            default:
                break;
        }

        if (visible == 0 && !isHidden() || !this.tryAttackWithPattern(18)) {
            return;
        }
        Game.player.health = 3;
    }

    /**
     * Spear enemy AI (type 4). Zone 2 attacks with animation 11, zones 1 and 3 approach with 1,
     * and outside all zones it wanders with 2. Hurt animations 3 to 5 lead through 7 and 10, and
     * death is 8 followed by 9. Reaction column 3.
     */
    private void updateSpearAi() {
        int visible = 1;
        this.aimResult = this.classifyRangeNear();
        if (this.animId != 8 && this.animId != 3 && this.animId != 9 && this.animId != 5 && this.animId != 4 && this.animId != 7) {
            this.facingLeft = Game.player.posX < this.posX;
        }

        switch (this.animId) {
            case 0:
                if (comboCount >= 3) {
                    this.velY = 0;
                    this.velX = 0;
                    break;
                }
                this.velY = 0;
                this.velX = 0;
                --this.cooldown;
                if (this.cooldown <= 0) {
                    if (this.aimResult == 2) {
                        this.setAnimation(11);
                        return;
                    }
                    if (this.aimResult <= 0) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(10, 15) * 100 : Game.random(10, 15) * 100;
                        if (this.aiMode == 0) {
                            if (Game.player.posY >= this.posY) {
                                this.velY = 512;
                            } else {
                                this.velY = -512;
                            }
                        } else if (Game.player.isFacingTarget(this)) {
                            if (Math.abs(Game.player.posY - this.posY) < 10) {
                                if (Game.player.posY >= this.posY) {
                                    this.velY = -512;
                                } else {
                                    this.velY = 512;
                                }
                            } else {
                                this.velY = 0;
                            }
                        } else if (Game.player.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    }
                    this.cooldown = 15;
                }
                break;
            case 1:
                this.moveWithCollision(false, true);
                --this.cooldown;
                // While approaching, vertical speed is halved each tick once the enemy is within
                // 10 px of the player's row.
                if (Math.abs(Game.player.posY - this.posY) <= 10) {
                    this.velY >>= 1;
                }
                if (this.cooldown <= 0) {
                    this.setAnimation(0);
                    this.cooldown = Game.random(2, 12);
                    return;
                }
                break;
            case 2:
                this.moveWithCollision(false, true);
                --this.cooldown;
                if (this.cooldown <= 0) {
                    this.setAnimation(0);
                    this.cooldown = Game.random(2, 12);
                    return;
                }
                break;
            case 3:
                this.velY = 0;
                visible = 1;
                this.velX = 0;
                if (resetFrame) {
                    this.frameIndex = 0;
                    resetFrame = false;
                }
                if (this.isAnimationDone()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.cooldown = 20;
                }
                break;
            case 4:
                this.velY = 0;
                this.velX = 0;
                visible = 1;
                if (this.isAnimationDone()) {
                    this.setAnimation(7);
                    visible = 0;
                }
                break;
            case 5:
                visible = 1;
                if (this.isAnimationDone()) {
                    this.setAnimation(7);
                    visible = 0;
                }
                break;
            case 7:
                visible = 0;
                if (this.isAnimationDone()) {
                    this.setAnimation(10);
                }
                break;
            case 8:
                this.velY = 0;
                this.velX = 0;
                if (this.isAnimationDone()) {
                    this.velY = 0;
                    this.velX = 0;
                    this.flags &= -17;
                    this.flags |= 64;
                    this.setAnimation(9);
                    this.cooldown = 30;
                    this.onCollide(43, 0, 0, this);
                }
                return;
            case 9:
                visible = 0;
                --this.cooldown;
                if (this.cooldown <= 0) {
                    Game.removeActor(this);
                }
                if (this.cooldown % 5 > 3) {
                    this.flags |= 128;
                    break;
                }
                this.flags &= -129;
                break;
            case 10:
                visible = 0;
                if (this.isAnimationDone()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.cooldown = 20;
                }
                break;
            case 11:
                this.velY = 0;
                this.velX = 0;
                if (this.attackBox[0] != this.attackBox[2] && boxesOverlap(Game.player.hitBox, this.attackBox) && this.subFrame == 0) {
                    Game.player.onCollide(4, this.hitId, 0, this);
                }
                if (this.isAnimationDone()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(2);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.cooldown = 20;
                }
                break;
            default:
                break;
        }

        if (visible == 0 && !isHidden() || !this.tryAttackWithPattern(3)) {
            return;
        }
        Game.player.health = 3;
    }

    /**
     * Club enemy AI (type 7). Zone 1 attacks with animation 10. Hurt animations 2 to 4 recover
     * through 6 and 9, and death is 7 followed by 8. Reaction column 6.
     */
    private void updateClubAi() {
        int visible = 1;
        this.aimResult = this.classifyRangeMedium();
        if (this.animId != 7 && this.animId != 2 && this.animId != 8 && this.animId != 4 && this.animId != 3) {
            this.facingLeft = Game.player.posX < this.posX;
        }

        switch (this.animId) {
            case 0:
                if (comboCount >= 3) {
                    this.velY = 0;
                    this.velX = 0;
                    break;
                }
                this.velY = 0;
                this.velX = 0;
                --this.cooldown;
                if (this.cooldown <= 0) {
                    if (this.aimResult == 1) {
                        this.setAnimation(10);
                        return;
                    }
                    if (this.aimResult <= 0) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(10, 15) * 100 : Game.random(10, 15) * 100;
                        if (this.aiMode == 0) {
                            if (Game.player.posY >= this.posY) {
                                this.velY = 512;
                            } else {
                                this.velY = -512;
                            }
                        } else if (Game.player.isFacingTarget(this)) {
                            if (Math.abs(Game.player.posY - this.posY) < 10) {
                                if (Game.player.posY >= this.posY) {
                                    this.velY = -512;
                                } else {
                                    this.velY = 512;
                                }
                            } else {
                                this.velY = 0;
                            }
                        } else if (Game.player.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    }
                    this.cooldown = 15;
                }
                break;
            case 1:
                this.moveWithCollision(false, true);
                --this.cooldown;
                if (this.cooldown <= 0) {
                    this.setAnimation(0);
                    this.cooldown = Game.random(2, 12);
                    return;
                }
                break;
            case 2:
                this.velY = 0;
                visible = 1;
                this.velX = 0;
                if (resetFrame) {
                    this.frameIndex = 0;
                    resetFrame = false;
                }
                if (this.isAnimationDone()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.cooldown = 20;
                }
                break;
            case 3:
                this.velY = 0;
                this.velX = 0;
                visible = 1;
                if (this.isAnimationDone()) {
                    this.setAnimation(6);
                    visible = 0;
                }
                break;
            case 4:
                visible = 1;
                if (this.isAnimationDone()) {
                    this.setAnimation(6);
                    visible = 0;
                }
                break;
            case 6:
                visible = 0;
                if (this.isAnimationDone()) {
                    this.setAnimation(9);
                }
                break;
            case 7:
                this.velY = 0;
                this.velX = 0;
                if (this.isAnimationDone()) {
                    this.velY = 0;
                    this.velX = 0;
                    this.flags &= -17;
                    this.flags |= 64;
                    this.setAnimation(8);
                    this.cooldown = 30;
                    this.onCollide(43, 0, 0, this);
                }
                return;
            case 8:
                visible = 0;
                --this.cooldown;
                if (this.cooldown <= 0) {
                    Game.removeActor(this);
                }
                if (this.cooldown % 5 > 3) {
                    this.flags |= 128;
                    break;
                }
                this.flags &= -129;
                break;
            case 9:
                visible = 0;
                if (this.isAnimationDone()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.cooldown = 20;
                }
                break;
            case 10:
                this.velY = 0;
                this.velX = 0;
                if (this.attackBox[0] != this.attackBox[2] && boxesOverlap(Game.player.hitBox, this.attackBox) && this.subFrame == 0) {
                    Game.player.onCollide(4, this.hitId, 0, this);
                }
                if (this.isAnimationDone()) {
                    this.setAnimation(0);
                    this.cooldown = 20;
                }
                break;
            default:
                break;
        }

        if (visible == 0 && !isHidden() || !this.tryAttackWithPattern(6)) {
            return;
        }
        Game.player.health = 3;
    }

    /**
     * Slash enemy AI (type 8). It works like the club enemy, but waits only 10 ticks after
     * reactions, and a finished move may continue moving. Reaction column 7.
     */
    private void updateSlashAi() {
        int visible = 1;
        this.aimResult = this.classifyRangeLarge();
        if (this.animId != 7 && this.animId != 2 && this.animId != 8 && this.animId != 4 && this.animId != 3) {
            this.facingLeft = Game.player.posX < this.posX;
        }

        switch (this.animId) {
            case 0:
                if (comboCount >= 3) {
                    this.velY = 0;
                    this.velX = 0;
                    break;
                }
                this.velY = 0;
                this.velX = 0;
                --this.cooldown;
                if (this.cooldown <= 0) {
                    if (this.aimResult == 1) {
                        this.setAnimation(10);
                        return;
                    }
                    if (this.aimResult <= 0) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(10, 15) * 100 : Game.random(10, 15) * 100;
                        if (this.aiMode == 0) {
                            if (Game.player.posY >= this.posY) {
                                this.velY = 512;
                            } else {
                                this.velY = -512;
                            }
                        } else if (Game.player.isFacingTarget(this)) {
                            if (Math.abs(Game.player.posY - this.posY) < 10) {
                                if (Game.player.posY >= this.posY) {
                                    this.velY = -512;
                                } else {
                                    this.velY = 512;
                                }
                            } else {
                                this.velY = 0;
                            }
                        } else if (Game.player.posY >= this.posY) {
                            this.velY = 512;
                        } else {
                            this.velY = -512;
                        }
                    }
                    this.cooldown = 15;
                }
                break;
            case 1:
                this.moveWithCollision(false, true);
                --this.cooldown;
                if (this.cooldown <= 0) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.cooldown = Game.random(2, 12);
                    return;
                }
                break;
            case 2:
                this.velY = 0;
                visible = 1;
                this.velX = 0;
                if (resetFrame) {
                    this.frameIndex = 0;
                    resetFrame = false;
                }
                if (this.isAnimationDone()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.cooldown = 10;
                }
                break;
            case 3:
                this.velY = 0;
                this.velX = 0;
                visible = 1;
                if (this.isAnimationDone()) {
                    this.setAnimation(6);
                    visible = 0;
                }
                break;
            case 4:
                visible = 1;
                if (this.isAnimationDone()) {
                    this.setAnimation(6);
                    visible = 0;
                }
                break;
            case 6:
                visible = 0;
                if (this.isAnimationDone()) {
                    this.setAnimation(9);
                }
                break;
            case 7:
                this.velY = 0;
                this.velX = 0;
                if (this.isAnimationDone()) {
                    this.velY = 0;
                    this.velX = 0;
                    this.flags &= -17;
                    this.flags |= 64;
                    this.setAnimation(8);
                    this.cooldown = 30;
                    this.onCollide(43, 0, 0, this);
                    // During quest step 19, the fifth kill advances the quest and reloads the
                    // level.
                    if (Game.questStep == 19) {
                        ++Game.questKills2;
                        if (Game.questKills2 >= 5) {
                            Game.questUpdated = true;
                            ++Game.questStep;
                            Game.loadLevel(true);
                            Game.questKills2 = 0;
                            System.out.println("DAGUAIJI " + Game.questStep);
                        }
                    }
                }
                return;
            case 8:
                visible = 0;
                --this.cooldown;
                if (this.cooldown <= 0) {
                    Game.removeActor(this);
                }
                if (this.cooldown % 5 > 3) {
                    this.flags |= 128;
                    break;
                }
                this.flags &= -129;
                break;
            case 9:
                visible = 0;
                if (this.isAnimationDone()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.cooldown = 10;
                }
                break;
            case 10:
                this.velY = 0;
                this.velX = 0;
                if (this.attackBox[0] != this.attackBox[2] && boxesOverlap(Game.player.hitBox, this.attackBox) && this.subFrame == 0) {
                    Game.player.onCollide(4, this.hitId, 0, this);
                }
                if (this.isAnimationDone()) {
                    if (Game.random(0, 10) < 6) {
                        this.setAnimation(1);
                        this.velX = this.facingLeft ? -Game.random(8, 16) * 100 : Game.random(8, 16) * 100;
                        if (Game.player.posY >= this.posY) {
                            this.velY = 256;
                        } else {
                            this.velY = -256;
                        }
                    } else {
                        this.setAnimation(0);
                    }
                    this.cooldown = 10;
                }
                break;
            default:
                break;
        }

        if (visible == 0 && !isHidden() || !this.tryAttackWithPattern(7)) {
            return;
        }
        Game.player.health = 3;
    }

    /**
     * Shows a prompt above a point through the child actor, a type 65 actor from sprite 5. Nothing
     * changes while a child already exists.
     */
    public final void spawnAt(int anim, int x, int y) {
        if (this.child == null) {
            this.spawnAndLink(65, 5, anim, 302);
            this.child.posX = x;
            this.child.posY = y;
            this.child.facingLeft = false;
        }
    }

    /**
     * Item pickup (type 5): the animation id is the item index. Collecting needs the player in a
     * ground animation, box overlap, and rows within 10 px.
     */
    private void updateItemPickup() {
        switch (this.animId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                if (isGroundType(Game.player.animId) && boxesOverlap(this.hitBox, Game.player.hitBox) && Math.abs(Game.player.posY - this.posY) < 10) {
                    // Items stack up to 10. Item 6 is not stored but used at once.
                    if (this.animId != 6 && Game.inventory[this.animId] < 10) {
                        ++Game.inventory[this.animId];
                    }

                    if (playerClass == 0) {
                        Game.player.setAnimation(7);
                    } else if (playerClass == 1) {
                        Game.player.setAnimation(31);
                    } else if (playerClass == 2) {
                        Game.player.setAnimation(7);
                    } else if (playerClass == 3) {
                        Game.player.setAnimation(7);
                    } else if (playerClass == 4) {
                        Game.player.setAnimation(7);
                    } else if (playerClass == 5) {
                        Game.player.setAnimation(7);
                    }

                    if (this.animId == 6) {
                        Game.useItem(6);
                    }

                    Game.onInteract();
                    // The pickup animation starts and the player is stopped before the pickup is
                    // removed.
                    Game.player.accY = 0;
                    Game.player.accX = 0;
                    Game.player.velY = 0;
                    Game.player.velX = 0;
                    Game.removeActor(this);
                }
                break;
            // Animations 19 to 22 are keys, stored in keyCounts 0 to 3 up to keyLimits. No row
            // check applies to them.
            case 19:
            case 20:
            case 21:
            case 22:
                if (isGroundType(Game.player.animId) && boxesOverlap(this.hitBox, Game.player.hitBox)) {
                    if (Game.keyCounts[this.animId - 19] < Game.keyLimits[this.animId - 19]) {
                        ++Game.keyCounts[this.animId - 19];
                    }

                    if (playerClass == 0) {
                        Game.player.setAnimation(7);
                    } else if (playerClass == 1) {
                        Game.player.setAnimation(31);
                    } else if (playerClass == 2) {
                        Game.player.setAnimation(7);
                    } else if (playerClass == 3) {
                        Game.player.setAnimation(7);
                    } else if (playerClass == 4) {
                        Game.player.setAnimation(7);
                    } else if (playerClass == 5) {
                        Game.player.setAnimation(7);
                    }

                    Game.onInteract();
                    Game.player.accY = 0;
                    Game.player.accX = 0;
                    Game.player.velY = 0;
                    Game.player.velX = 0;
                    Game.removeActor(this);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Type 2 trigger logic, chosen by animation. Several kinds show a prompt through
     * Game.player.spawnAt and wait for key code 65568. The pendingTrigger latch lets only one
     * latched kind fire until it is cleared.
     */
    private void updateEventTrigger() {
        switch (this.animId) {
            case 0:
                if (boxesOverlap(Game.player.hitBox, this.hitBox)) {
                    Game.player.spawnAt(0, Game.player.posX, Game.player.posY - 80);
                    if (Game.isKeyPressed(65568)) {
                        Game.dialogCursor = 0;
                        Game.setState(37);
                        Game.showMessage(0, 7, -1, true);
                        return;
                    }
                }
                break;
            case 1:
                if (boxesOverlap(Game.player.hitBox, this.hitBox)) {
                    Game.player.spawnAt(0, Game.player.posX, Game.player.posY - 65);
                    if (Game.isKeyPressed(65568)) {
                        Game.dialogCursor = 0;
                        Game.setState(37);
                        return;
                    }
                }
                break;
            // Level exit. Outside stage 7 it also needs stageLocks[stageIndex - 2] to be 0, which
            // requires stageIndex to be 2 or more there. The player must be alive and not in
            // animation 11.
            case 2:
                if (Game.stageIndex != 7) {
                    if (Game.player.animId != 11 && Game.playerHp > 0 && Game.stageLocks[Game.stageIndex - 2] == 0 && boxesOverlap(Game.player.hitBox, this.hitBox)) {
                        Game.stageCleared = true;
                        Game.loadLevel(true);
                        return;
                    }
                    break;
                }
                if (Game.player.animId != 11 && Game.playerHp > 0 && boxesOverlap(Game.player.hitBox, this.hitBox)) {
                    Game.stageCleared = true;
                    Game.loadLevel(true);
                    return;
                }
                break;
            case 3:
                if (boxesOverlap(Game.player.hitBox, this.hitBox) && !pendingTrigger) {
                    Game.prepareCutscene();
                    Game.playCutscene(this.linkUid);
                    Game.removeActor(this);
                    pendingTrigger = true;
                    return;
                }
                break;
            case 5:
                if (boxesOverlap(Game.player.hitBox, this.hitBox) && !pendingTrigger) {
                    Game.setState(40);
                    Game.storeCursor = 0;
                    if (playerClass == 0) {
                        if (Game.inCombat()) {
                            Game.player.setAnimation(2);
                        } else {
                            Game.player.setAnimation(0);
                        }
                    } else if (playerClass == 1) {
                        if (Game.inCombat()) {
                            Game.player.setAnimation(26);
                        } else {
                            Game.player.setAnimation(24);
                        }
                    }

                    Game.removeActor(this);
                    pendingTrigger = true;
                    return;
                }
                break;
            // Quota: once the total of itemCounts reaches itemQuota[patternIndex] while quotaSpent
            // is 0, quotaMet is set. stepTicks reaching stepTarget leads to state 43.
            case 6:
                if (!quotaMet && quotaSpent == 0) {
                    int total = 0;
                    for (int k = 0; k < itemCounts.length; ++k) {
                        total += itemCounts[k];
                    }
                    if (total >= itemQuota[patternIndex]) {
                        quotaMet = true;
                    }
                }

                if (stepTicks >= stepTarget) {
                    Game.setState(43);
                    return;
                }
                break;
            case 12:
                if (boxesOverlap(this.hitBox, Game.player.hitBox)) {
                    Game.triggerEvent(this.event);
                    Game.removeActor(this);
                    return;
                }
                break;
            // Quest giver: auxE is the item this trigger expects, -1 for none. For the listed
            // steps, a required item of -2 with auxE 30 opens state 64 on the key. Step 16
            // advances at auxE 8. Other steps advance when auxE equals the required item and the
            // quest is ready, then save and refresh.
            case 21:
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                if (boxesOverlap(Game.player.hitBox, this.hitBox) && !pendingTrigger) {
                    if (this.auxE != -1) {
                        Game.requiredItem = questTable[Game.questStep][1];
                        switch (Game.questStep) {
                            case 3:
                            case 6:
                            case 9:
                            case 12:
                            case 18:
                            case 21:
                            case 24:
                            case 27:
                            case 30:
                            case 35:
                            case 38:
                            case 41:
                            case 44:
                            case 47:
                            case 52:
                            case 55:
                            case 58:
                            case 61:
                            case 64:
                            case 69:
                                if (questTable[Game.questStep][1] == -2 && this.auxE == 30) {
                                    Game.player.spawnAt(5, Game.player.posX, Game.player.posY - 80);
                                    if (Game.isKeyPressed(65568)) {
                                        Game.setState(64);
                                        return;
                                    }
                                }
                                break;
                            case 16:
                                if (this.auxE == 8 && Game.questReady && Game.questStep < questTable.length - 1) {
                                    Game.questAdvanced = true;
                                    ++Game.questStep;
                                    Game.questReady = false;
                                    Game.saveQuest();
                                    Game.refreshQuest(true);
                                }
                                break;
                            default:
                                if (this.auxE == Game.requiredItem && Game.questReady && Game.questStep < questTable.length - 1) {
                                    ++Game.questStep;
                                    Game.questReady = false;
                                    Game.saveQuest();
                                    Game.refreshQuest(true);
                                }
                                break;
                        }
                    }

                    if (this.auxE == -1 || this.auxE == Game.requiredItem) {
                        Game.player.spawnAt(5, Game.player.posX, Game.player.posY - 80);
                    }

                    // Dialog handshake: the key sets dialogState 1. Once the game has a dialog box
                    // and dialogState is 2, the script auxD/ownerId runs, state 21 follows if it
                    // returns true, and the latch is set.
                    if (Game.isKeyPressed(65568) && (this.auxE == -1 || this.auxE == Game.requiredItem)) {
                        Game.dialogState = 1;
                    }

                    if (Game.dialogBox != null && Game.dialogState == 2 && (this.auxE == -1 || this.auxE == Game.requiredItem)) {
                        Game.dialogActive = true;
                        if (Game.runScript(2, 1, this.auxD, this.ownerId)) {
                            Game.setState(21);
                        }
                        Game.dialogTarget = this.linkUid;
                        pendingTrigger = true;
                        Game.dialogState = 0;
                        return;
                    }
                }
                break;
            case 23:
                if (boxesOverlap(Game.player.hitBox, this.hitBox)) {
                    Game.player.spawnAt(5, Game.player.posX, Game.player.posY - 80);
                    if (Game.isKeyPressed(65568)) {
                        Game.setState(43);
                        return;
                    }
                }
                break;
            // Removes the linked type 1 zone unless it is a lock zone (event 1). The zone's camera
            // limit is released and the active door forgotten first. This trigger then removes
            // itself.
            case 25:
                if (boxesOverlap(Game.player.hitBox, this.hitBox)) {
                    Actor r;
                    if (this.linkUid != -1 && (r = Game.findActor(this.linkUid)) != null && r.type == 1 && r.event != 1) {
                        if (r.event == 10 && r.hitBox[0] == Game.cameraMinX) {
                            Game.cameraMinX = 0;
                        }
                        if (r.event == 11 && r.hitBox[2] == Game.cameraMaxX) {
                            Game.cameraMaxX = 0;
                        }
                        if (r.event == 12 && r.hitBox[1] == Game.cameraMinY) {
                            Game.cameraMinY = 0;
                        }
                        if (r.event == 13 && r.hitBox[3] == Game.cameraMaxY) {
                            Game.cameraMaxY = 0;
                        }
                        if (Game.activeDoor != null) {
                            Game.activeDoor = null;
                        }
                        Game.removeActor(r);
                    }
                    Game.removeActor(this);
                    return;
                }
                break;
            // Message trigger: it drops the player's child prompt, loads the message image for
            // event and shows it for 50 ticks, and clears the hint and trigger flags. With event
            // 20 the game stays in its current state.
            case 26:
                if (boxesOverlap(Game.player.hitBox, this.hitBox)) {
                    if (Game.player.child != null) {
                        Game.player.child.release();
                        Game.player.child = null;
                    }

                    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    Game.messageImage = Game.loadImage(0, this.event + 192);
                    Game.messageId = this.event;
                    Game.messageTimer = 50;
                    Game.hintShown1 = false;
                    Game.hintShown2 = false;
                    Game.hintShown3 = false;
                    Game.hintShown4 = false;
                    Game.hintShown5 = false;
                    Game.triggerFlag = false;
                    Game.menuState = 8;
                    if (this.event != 20) {
                        Game.setState(21);
                    }
                    Game.removeActor(this);
                    return;
                }
                break;
            case 27:
                return;
            // Room transition toward the linked actor r. With extraFlags 0 it always moves; values
            // 1 to 4 need canActNow and the player moving in that one direction only. Rooms form a
            // grid five wide, so index 7 is row 1, column 2, and moving down adds 5 to give 12.
            // Empty cells (roomMap 0) are skipped, and maze mode steps by roomLinks offsets
            // instead.
            case 28: {
                Actor r;
                if (boxesOverlap(Game.player.hitBox, this.hitBox) && (this.linkUid != -1 && (r = Game.findActor(this.linkUid)) != null)) {
                    boolean moved = false;
                    if (this.extraFlags == 0) {
                        moved = true;
                    } else if (this.canActNow()) {
                        switch (this.extraFlags) {
                            case 1:
                                if (Game.player.velX > 0 && Game.player.velY == 0) {
                                    do {
                                        if (Game.isMazeMode()) {
                                            Game.roomIndex += roomLinks[patternStep][1][2];
                                            patternStep += roomLinks[patternStep][1][2];
                                        } else {
                                            ++Game.roomIndex;
                                        }
                                    } while (Game.roomMap[Game.roomIndex / 5][Game.roomIndex % 5] == 0);
                                    moved = true;
                                }
                                break;
                            case 2:
                                if (Game.player.velX < 0 && Game.player.velY == 0) {
                                    do {
                                        if (Game.isMazeMode()) {
                                            Game.roomIndex += roomLinks[patternStep][1][0];
                                            patternStep += roomLinks[patternStep][1][0];
                                        } else {
                                            --Game.roomIndex;
                                        }
                                    } while (Game.roomMap[Game.roomIndex / 5][Game.roomIndex % 5] == 0);
                                    moved = true;
                                }
                                break;
                            case 3:
                                if (Game.player.velX == 0 && Game.player.velY < 0) {
                                    do {
                                        if (Game.isMazeMode()) {
                                            Game.roomIndex += roomLinks[patternStep][0][1];
                                            patternStep += roomLinks[patternStep][0][1];
                                        } else {
                                            Game.roomIndex -= 5;
                                        }
                                    } while (Game.roomMap[Game.roomIndex / 5][Game.roomIndex % 5] == 0);
                                    moved = true;
                                }
                                break;
                            case 4:
                                if (Game.player.velX == 0 && Game.player.velY > 0) {
                                    do {
                                        if (Game.isMazeMode()) {
                                            Game.roomIndex += roomLinks[patternStep][2][1];
                                            patternStep += roomLinks[patternStep][2][1];
                                        } else {
                                            Game.roomIndex += 5;
                                        }
                                    } while (Game.roomMap[Game.roomIndex / 5][Game.roomIndex % 5] == 0);
                                    moved = true;
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // The player is placed beyond r's box on the side it was moving toward and
                    // centred on the other axis, then stopped. The level reloads with a fade, and
                    // knockedBack gives one push on arrival.
                    if (moved) {
                        if (Game.player.velX < 0) {
                            Game.player.posX = r.hitBox[0] - (r.hitBox[2] - r.hitBox[0]);
                            Game.player.posY = r.hitBox[3] + r.hitBox[1] >> 1;
                        } else if (Game.player.velX > 0) {
                            Game.player.posX = r.hitBox[2] + (r.hitBox[2] - r.hitBox[0]);
                            Game.player.posY = r.hitBox[3] + r.hitBox[1] >> 1;
                        }

                        if (Game.player.velY < 0) {
                            Game.player.posX = r.hitBox[0] + r.hitBox[2] >> 1;
                            Game.player.posY = r.hitBox[1] - (r.hitBox[3] - r.hitBox[1] >> 4);
                        } else if (Game.player.velY > 0) {
                            Game.player.posX = r.hitBox[0] + r.hitBox[2] >> 1;
                            Game.player.posY = r.hitBox[3] + (r.hitBox[3] - r.hitBox[1] << 1);
                        }

                        Game.fadeLength = Game.HEIGHT;
                        Game.fadeTimer = 0;
                        Game.player.accY = 0;
                        Game.player.accX = 0;
                        Game.player.velY = 0;
                        Game.player.velX = 0;
                        Game.loadLevel(Game.levelFlag);
                        Game.player.knockedBack = true;
                    }
                }
                break;
            }
            case 29:
                if (boxesOverlap(Game.player.hitBox, this.hitBox)) {
                    Game.player.spawnAt(5, Game.player.posX, Game.player.posY - 80);
                    if (Game.isKeyPressed(65568)) {
                        Game.setState(38);
                        Game.menuOpen = false;
                        return;
                    }
                }
                break;
            case 30:
                return;
            case 31:
                if (boxesOverlap(Game.player.hitBox, this.hitBox)) {
                    Game.player.spawnAt(5, Game.player.posX, Game.player.posY - 80);
                    if (Game.isKeyPressed(65568)) {
                        Game.setState(48);
                        Game.menuOpen = false;
                        return;
                    }
                }
                break;
            // Fixed script ranges: a true result leads to state 21, otherwise to state 15.
            case 32:
                if (boxesOverlap(Game.player.hitBox, this.hitBox)) {
                    if (Game.runScript(3, 1, 58, 68)) {
                        Game.setState(21);
                        return;
                    }
                    Game.setState(15);
                    return;
                }
                break;
            case 33:
                if (boxesOverlap(Game.player.hitBox, this.hitBox)) {
                    if (Game.runScript(3, 1, 110, 118)) {
                        Game.setState(21);
                        return;
                    }
                    Game.setState(15);
                    return;
                }
                break;
            case 34:
                if (boxesOverlap(Game.player.hitBox, this.hitBox)) {
                    Game.player.spawnAt(5, Game.player.posX, Game.player.posY - 80);
                    if (Game.isKeyPressed(65568)) {
                        Game.setState(58);
                        Game.menuOpen = false;
                        return;
                    }
                }
                break;
            // Runs its dialog script as soon as the player touches it, without a key press, then
            // removes itself.
            case 35:
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                if (boxesOverlap(Game.player.hitBox, this.hitBox) && !pendingTrigger && (this.auxE == -1 || this.auxE == Game.requiredItem)) {
                    Game.dialogActive = false;
                    if (Game.runScript(2, 1, this.auxD, this.ownerId)) {
                        Game.setState(21);
                    }
                    Game.dialogTarget = -1;
                    Game.removeActor(this);
                    pendingTrigger = true;
                    return;
                }
                break;
            // Gate logic per stage. The linked actor is moved to y 500 unless the quest is at the
            // step that matches this gate's uid. The last gate of each stage instead raises
            // gateProgress to at least 0, 1, 2 or 3.
            case 36:
                if (boxesOverlap(Game.player.hitBox, this.hitBox) && this.linkUid != -1) {
                    if (Game.stageIndex == 3) {
                        Actor r = Game.findActor(this.linkUid);
                        if ((this.linkUid != 386 || Game.questStep != 7) && (this.linkUid != 387 || Game.questStep != 10)) {
                            if (this.linkUid == 388 && Game.questStep == 13) {
                                if (Game.gateProgress <= 0) {
                                    Game.gateProgress = 0;
                                }
                            } else if (r != null) {
                                r.posY = 500;
                            }
                        }
                    }
                    if (Game.stageIndex == 6) {
                        Actor r = Game.findActor(this.linkUid);
                        if ((this.linkUid != 4 || Game.questStep != 22) && (this.linkUid != 2 || Game.questStep != 25) && (this.linkUid != 598 || Game.questStep != 28)) {
                            if (this.linkUid == 1 && Game.questStep == 31) {
                                if (Game.gateProgress <= 1) {
                                    Game.gateProgress = 1;
                                }
                            } else if (r != null) {
                                r.posY = 500;
                            }
                        }
                    }
                    if (Game.stageIndex == 7) {
                        Actor r = Game.findActor(this.linkUid);
                        if ((this.linkUid != 425 || Game.questStep != 39) && (this.linkUid != 428 || Game.questStep != 42) && (this.linkUid != 426 || Game.questStep != 45)) {
                            if (this.linkUid == 427 && Game.questStep == 48) {
                                if (Game.gateProgress <= 2) {
                                    Game.gateProgress = 2;
                                }
                            } else if (r != null) {
                                r.posY = 500;
                            }
                        }
                    }
                    if (Game.stageIndex == 5) {
                        Actor r = Game.findActor(this.linkUid);
                        if (this.linkUid == 321 && Game.questStep == 56) {
                            return;
                        }
                        if (this.linkUid == 322 && Game.questStep == 59) {
                            return;
                        }
                        if (this.linkUid == 323 && Game.questStep == 62) {
                            return;
                        }
                        if (this.linkUid == 324 && Game.questStep == 65) {
                            if (Game.gateProgress <= 3) {
                                Game.gateProgress = 3;
                                return;
                            }
                            break;
                        }
                        if (r != null) {
                            r.posY = 500;
                            return;
                        }
                    }
                }
                break;
            // Dialog without an item check. The script runs once the game reports dialogState 2,
            // whether or not the player is still inside the box.
            case 37:
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                if (this.auxE == -1 && boxesOverlap(Game.player.hitBox, this.hitBox)) {
                    Game.player.spawnAt(5, Game.player.posX, Game.player.posY - 80);
                }

                if (Game.isKeyPressed(65568) && this.auxE == -1 && boxesOverlap(Game.player.hitBox, this.hitBox)) {
                    Game.dialogState = 1;
                }

                if (Game.dialogBox != null && Game.dialogState == 2 && this.auxE == -1) {
                    Game.dialogActive = false;
                    if (Game.runScript(2, 1, this.auxD, this.ownerId)) {
                        Game.setState(21);
                    }
                    Game.dialogTarget = this.linkUid;
                    pendingTrigger = true;
                    Game.dialogState = 0;
                    return;
                }
                break;
            // Opens state 66 only after quest step 31.
            case 38:
                if (Game.questStep > 31 && boxesOverlap(this.hitBox, Game.player.hitBox)) {
                    Game.player.spawnAt(5, Game.player.posX, Game.player.posY - 80);
                    if (Game.isKeyPressed(65568)) {
                        Game.setState(66);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    // Draws a chain: a head module, tilted segments along tailAngle, then straight segments hanging down.
    private void drawChain(Graphics g) {
        int screenX = (this.xFixed >> 8) - Game.cameraX;
        int screenY = (this.yFixed >> 8) - Game.cameraY;
        int angle = this.tailAngle;
        // Per-segment step in 8.8 units: 3072 is 12 px, scaled by the sine and cosine of the
        // angle's upper bits.
        int dx = 3072 * Game.sin(angle >> 8) >> 8;
        int dy = 3072 * Game.cos(angle >> 8) >> 8;
        // Tilt frame from the angle: an angle of 0 gives (0 + 23040 + 2880) / 5760 = 4, the same
        // module that the hanging part uses.
        int frameIdx = (angle + 23040 + 2880) / 5760;
        int nearSegs = this.visibleSegments;
        int farSegs = this.totalSegments;
        int curX = screenX << 8;
        int curY = screenY << 8;
        // With no horizontal tilt, only one tilted segment is drawn before the hanging part.
        if (dx == 0) {
            nearSegs = 1;
        }

        this.sprite.drawModule(g, 9, screenX, screenY, this.flags, 0, 0);
        // The tilted segments start 12 px below the head.
        int py = curY + 3072;
        for (int i = 1; i <= nearSegs; ++i) {
            this.sprite.drawModule(g, frameIdx, curX >> 8, py >> 8, 0, 0, 0);
            curX += dx;
            py += dy;
        }

        int ax = curX >> 8;
        int ay = py >> 8;
        // The remaining segments hang straight down, 12 px apart, matching the 12 px per segment
        // of the range box.
        for (int i = nearSegs + 1; i <= farSegs; ++i) {
            this.sprite.drawModule(g, 4, ax, ay, 0, 0, 0);
            ay += 12;
        }
    }

    /**
     * Prompt (type 65) upkeep. Message prompts (animations 6 to 13 and 22 to 25) follow 30 px
     * above the player until Game.messageTimer runs out, then clear the message and the player's
     * child. Other prompts go when their animation ends. It releases Game.player.child, which must
     * exist while a prompt is alive.
     */
    private void updatePrompt() {
        if (this.animId >= 6 && this.animId <= 13 || this.animId >= 22 && this.animId <= 25) {
            if (Game.messageTimer <= 0) {
                Game.messageTimer = -1;
                Game.messageImage = null;
                Game.player.child.release();
                Game.player.child = null;
                return;
            }
            Game.player.child.posX = Game.player.posX;
            Game.player.child.posY = Game.player.posY - 30;
            return;
        }
        if (this.isAnimationDone()) {
            Game.player.child.release();
            Game.player.child = null;
        }
    }

    /**
     * Finish marker (type 96). On stage type 3 it fires once scrollMode is 0 and the marker is at
     * or below the player's y; elsewhere it fires on contact. It then resets every actor whose tag
     * is not -98, and writes -99 into the first slot of each 14-short object record whose state is
     * -99.
     */
    private void updateFinishMarker() {
        if (Game.stageTypes[Game.stageIndex] == 3) {
            if (Game.scrollMode != 0 || this.posY < Game.player.posY) {
                return;
            }
        } else if (!boxesOverlap(this.hitBox, Game.player.hitBox)) {
            return;
        }

        Game.removeActor(this);
        for (int i = 0; i < Game.actorCount; ++i) {
            if (Game.actors[i] != null && Game.actors[i].tag != -98) {
                Game.resetActor(Game.actors[i], Game.actors[i].tag);
            }
        }

        for (int i = 0; i < Game.objectCount; ++i) {
            if (Game.objectStates[i] == -99) {
                Game.objectData[i * 14] = -99;
            }
        }
    }

    /**
     * Counter pickup (type 90), a five-step chain for each group of five animations starting at a
     * = 0, 5, 10, 15, 20 or 25. Animation a drifts until waitTimer reaches 0, a + 1 waits for the
     * player to touch its attack box, and a + 2 homes in. a + 3 plays on the player and applies
     * the reward, and a + 4 shows the counter. For example, group 10 goes 10, 11, 12 and 13, where
     * hitsCounted rises, and 14 displays it.
     */
    private void updateCounterPickup() {
        switch (this.animId) {
            case 0:
            case 5:
            case 10:
            case 15:
            case 20:
            case 25:
                this.flags &= -129;
                this.flags |= 16;
                if (this.waitTimer == 0) {
                    this.velX = 0;
                    this.velY = 0;
                    this.setAnimation(this.animId + 1);
                }
                --this.waitTimer;
                break;
            case 1:
            case 6:
            case 11:
            case 16:
            case 21:
            case 26:
                this.numberPending = true;
                if (boxesOverlap(Game.player.hitBox, this.attackBox)) {
                    this.setAnimation(this.animId + 1);
                }
                break;
            case 2:
            case 7:
            case 12:
            case 17:
            case 22:
            case 27:
                // Homing moves 16 px per step horizontally until the pickup is within 3 px inside
                // the player's box edges. It moves 8 px per step vertically into the band from 20
                // px below the box top to 5 px above its bottom.
                if (this.posX < Game.player.hitBox[0] + 3) {
                    this.velX = 4096;
                } else if (this.posX > Game.player.hitBox[2] - 3) {
                    this.velX = -4096;
                } else {
                    this.velX = 0;
                }

                this.facingLeft = this.velX <= 0;
                if (this.posY < Game.player.hitBox[1] + 20) {
                    this.velY = 2048;
                } else if (this.posY > Game.player.hitBox[3] - 5) {
                    this.velY = -2048;
                } else {
                    this.velY = 0;
                }

                if (boxesOverlap(Game.player.hitBox, this.hitBox)) {
                    this.accX = 0;
                    this.velY = 0;
                    this.velX = 0;
                    this.posY = Game.player.posY + 5;
                    this.setAnimation(this.animId + 1);
                }
                break;
            case 3:
                this.posX = Game.player.posX;
                if (this.isAnimationDone()) {
                    // Group 0 heals between a tenth and a fifth of the maximum hit points: a
                    // maximum of 500 gives Game.random(50, 100).
                    int minGain = Game.playerMaxHp / 10;
                    int maxGain = (Game.playerMaxHp << 1) / 10;
                    Game.playerHp += Game.random(minGain, maxGain);
                    Game.removeActor(this);
                }
                break;
            case 8:
                this.posX = Game.player.posX;
                if (this.isAnimationDone()) {
                    // Each counter stops at 100.
                    if (shotsCounted < 100) {
                        ++shotsCounted;
                    }
                    this.setAnimation(this.animId + 1);
                }
                break;
            case 13:
                this.posX = Game.player.posX;
                if (this.isAnimationDone()) {
                    if (hitsCounted < 100) {
                        ++hitsCounted;
                    }
                    this.setAnimation(this.animId + 1);
                }
                break;
            case 18:
                this.posX = Game.player.posX;
                if (this.isAnimationDone()) {
                    if (throwsCounted < 100) {
                        ++throwsCounted;
                    }
                    this.setAnimation(this.animId + 1);
                }
                break;
            case 23:
                this.posX = Game.player.posX;
                if (this.isAnimationDone()) {
                    if (spellsCounted < 100) {
                        ++spellsCounted;
                    }
                    this.setAnimation(this.animId + 1);
                }
                break;
            case 28:
                this.posX = Game.player.posX;
                if (this.isAnimationDone()) {
                    if (blocksCounted < 100) {
                        ++blocksCounted;
                    }
                    this.setAnimation(this.animId + 1);
                }
                break;
            default:
                break;
        }

        // The display step draws the count once and keeps the stat bar running with 10 while the
        // animation plays. At the end it stops the bar and removes the pickup.
        switch (this.animId) {
            case 9:
                if (this.numberPending) {
                    Game.statText1.drawNumber(graphics, shotsCounted);
                    this.numberPending = false;
                }
                Game.statBar1.start(10);
                if (this.isAnimationDone()) {
                    Game.statBar1.stop(10);
                    Game.removeActor(this);
                    return;
                }
                break;
            case 14:
                if (this.numberPending) {
                    Game.statText2.drawNumber(graphics, hitsCounted);
                    this.numberPending = false;
                }
                Game.statBar2.start(10);
                if (this.isAnimationDone()) {
                    Game.statBar2.stop(10);
                    Game.removeActor(this);
                    return;
                }
                break;
            case 19:
                if (this.numberPending) {
                    Game.statText3.drawNumber(graphics, throwsCounted);
                    this.numberPending = false;
                }
                Game.statBar3.start(10);
                if (this.isAnimationDone()) {
                    Game.statBar3.stop(10);
                    Game.removeActor(this);
                    return;
                }
                break;
            case 24:
                if (this.numberPending) {
                    Game.statText4.drawNumber(graphics, spellsCounted);
                    this.numberPending = false;
                }
                Game.statBar4.start(10);
                if (this.isAnimationDone()) {
                    Game.statBar4.stop(10);
                    Game.removeActor(this);
                    return;
                }
                break;
            case 29:
                if (this.numberPending) {
                    Game.statText5.drawNumber(graphics, blocksCounted);
                    this.numberPending = false;
                }
                Game.statBar5.start(10);
                if (this.isAnimationDone()) {
                    Game.statBar5.stop(10);
                    Game.removeActor(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows a number through this actor's animations, with one animation per digit value.
     */
    private void drawNumber(Graphics g, int value) {
        this.drawString(g, value + "");
    }

    private void drawString(Graphics g, String str) {
        for (int i = 0; i < str.length(); ++i) {
            // '0' is 48, so a digit character maps to its value plus 15, and the 15 is taken off
            // again: '7' gives 55 - 48 + 15 = 22, and so animation 7.
            int charVal = str.charAt(i) - 48 + 15;
            if (str.length() == 2) {
                this.setAnimation(charVal - 15);
                if (this.isAnimationDone()) {
                    this.forceAnimation(charVal - 15);
                }
            } else if (str.length() == 1) {
                this.setAnimation(charVal - 15);
                if (this.isAnimationDone()) {
                    this.forceAnimation(charVal - 15);
                }
            } else {
                this.setAnimation(charVal - 15);
                if (this.isAnimationDone()) {
                    this.forceAnimation(charVal - 15);
                }
            }
        }
    }
}
