/*
 * Runs the game on a full-screen MIDP canvas: run() calls tick() about every 66 ms, tick draws
 * into an off-screen image, and paint copies that image to the screen. tick dispatches on the
 * numeric state: the title menu calls newGame, which resets the player's stats and calls
 * loadLevel; loadLevel parses a stage text resource into tiles and level records and builds the
 * actors. The play state steps the actors, compacts their list, moves the camera, then draws the
 * tiles, actors and HUD. The other states draw a boxed menu and act on FIRE, most of them
 * returning to play through resume(). Key events only set bit masks, and each tick takes one
 * snapshot of them, so every reader in that tick sees the same presses.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The game screen and its loop: input, the title, the play state with the world, camera and HUD,
 * the boxes and menus, levels, saving and quests. All game state is static, as Actor reads it.
 */
public final class Game extends Canvas implements Runnable {

    static final int WIDTH = 240;
    static final int HEIGHT = 320;
    /**
     * Target tick length. run sleeps for whatever is left of it, so a slow tick only stretches
     * that frame. At about 15 ticks a second, the HUD divides remaining ticks by 15 to show
     * seconds.
     */
    static final int TICK_MS = 66;
    static final int STATE_TITLE = 0;
    static final int STATE_PLAY = 1;
    static final int MAX_ACTORS = 96;
    static final int MAX_MAGIC = 100;
    /**
     * Masks for keyBit's bits: 65536 is 1 << 16 (fire), 16384 is 1 << 14 (up), 32768 is 1 << 15
     * (down) and 2048 is 1 << 11 (the pound key).
     */
    static final int BIT_FIRE = 65536;
    static final int BIT_UP = 16384;
    static final int BIT_DOWN = 32768;
    static final int BIT_POUND = 2048;
    /**
     * Indexed by item 0..3. The shop sells these items at these prices, and useItem adds the
     * matching gain: items 0 and 1 to HP, items 2 and 3 to magic.
     */
    static final int[] itemPrices = {20, 50, 20, 50};
    static final int[] itemGains = {100, 300, 30, 100};

    static boolean running;
    static boolean paused;
    static int state = STATE_TITLE;
    static int menuCursor;
    static boolean menuOpen;
    static int menuState;
    /**
     * The save record read when the title menu opens; when it is non-null the menu offers a fourth
     * entry, Continue.
     */
    private static byte[] save;
    static long currentTime;
    /**
     * Raised once per tick, including ticks spent in menus. Double-tap timing and the 12-tick
     * clearing of damage numbers both count in these ticks.
     */
    static int frameCounter;
    static final Random rnd = new Random();
    private static Image buffer;

    // Input: one bit per key (0..9 digits, 10 '*', 11 '#', 12 LEFT, 13 RIGHT, 14 UP, 15 DOWN,
    // 16 FIRE). Presses are latched until the next tick reads them.
    private static int keysHeld;
    /**
     * Key events OR their bits in here between ticks; tick copies the value into keysPressed and
     * clears it, so a press is seen for exactly one tick.
     */
    private static int keysLatched;
    private static int keysPressed;
    /**
     * Set by a double tap and cleared only when that key is released.
     */
    private static int keysRepeated;
    /**
     * The frameCounter value at each bit's last press; 0 means never pressed. There are 17
     * entries, one for each bit keyBit can return.
     */
    private static final int[] lastPressTick = new int[17];

    // The world.
    static Actor[] actors = new Actor[MAX_ACTORS];
    /**
     * Live actors are actors[0..actorCount). addActor always leaves the last slot unused.
     */
    static int actorCount;
    static Actor player;
    static Actor partner;
    /** A slot that no actor fills, as no level has a partner. */
    static int partnerIndex = MAX_ACTORS - 1;
    /**
     * Sheet cache, filled lazily by loadSprite and indexed by sheet number.
     */
    static SpriteSheet[] sprites = new SpriteSheet[40];
    /**
     * One tile code per byte, row-major, mapWidth codes per row and mapHeight rows. Tiles are 20
     * pixels square in world coordinates.
     */
    static byte[] tiles;
    static int mapWidth;
    static int mapHeight;
    /**
     * One 16-short record per 'o' line of the loaded room. buildActor copies a record each time it
     * builds an actor.
     */
    static short[][] records;
    /** 14 shorts per level record: field 0 set to -99 keeps the record out until the room is entered anew. */
    static short[] objectData;
    /**
     * One entry per record. removeActor writes -99 here, and loadLevel skips those records until a
     * different room is entered.
     */
    static int[] objectStates;
    static int objectCount;
    /**
     * -1 matches no stage, so the next loadLevel starts the stage fresh from its header.
     */
    static int loadedStage = -1;
    static int loadedRoom = -1;
    /**
     * Raised by each loadLevel. play compares its value before and after stepping the actors, to
     * notice that a step rebuilt the level.
     */
    private static int levelLoads;
    static boolean levelFlag;
    static Actor warpTarget;
    /**
     * -1 means no warp on that axis; play moves the player to the warp point on the following
     * tick, then resets both to -1.
     */
    static int warpX = -1;
    static int warpY = -1;
    static Actor activeDoor;

    // Camera.
    static int cameraX;
    static int cameraY;
    /**
     * Zone limits for the camera in world pixels. A value of 0 means no limit, so a limit at
     * exactly 0 cannot be set.
     */
    static int cameraMinX;
    static int cameraMaxX;
    static int cameraMinY;
    static int cameraMaxY;
    /**
     * Left, top, right and bottom of the view in world coordinates, written at the end of
     * moveCamera (shake included).
     */
    static int[] viewBox = new int[4];
    /**
     * Nonzero while a vertical stage's camera rises by itself, 2 pixels per tick, from the bottom
     * of the map until it reaches the top.
     */
    static int scrollMode;
    private static int shakeTicks;
    private static int shakeAmount;

    // Stages.
    static int stageIndex;
    static boolean stageCleared;
    /** 0 fight, 1 town, 2 maze, 3 vertical. */
    static final int[] stageTypes = {0, 1, 0, 2, 0, 0, 1, 0, 3, 0, 0, 0, 0, 0, 0, 0};
    /** Four script line numbers per stage; [2] and [3] bound the stage's end script. */
    static final int[] stageScripts = {
            -1, -1, 40, 42, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 43, 44, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 45, 47};
    static final int[] spellLevels = {0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4};
    /** From stage 2: 1 while the stage's exit waits on its kill goal. */
    static int[] stageLocks = new int[14];
    /**
     * A 5 by 5 grid of the stage's rooms, filled from the 's' and 'm' header lines.
     */
    static int[][] roomMap = new int[5][5];
    static int roomIndex;
    static int killGoal;
    static int killCount;
    /**
     * Both are in ticks; -1 means the stage has no time limit, and timeElapsed only advances while
     * play runs.
     */
    static int timeLimit = -1;
    static int timeElapsed;

    // The player.
    static int playerHp;
    static int playerMaxHp = 600;
    static int[] playerAttack = new int[6];
    static int playerDefense = 10;
    static int magicPoints;
    static int playerPalette;
    static int coins;
    /**
     * Counts by item index. saveQuest writes each count as a single byte, and the shop stops
     * selling an item once 10 are held.
     */
    static int[] inventory = new int[28];
    static int[] keyCounts = new int[4];
    static int[] keyLimits = {1, 1, 3, 5};
    /**
     * Item indexes picked in the item menu with keys 1 and 3; -1 means the slot is empty.
     */
    static int quickSlot1 = -1;
    static int quickSlot2 = -1;
    /**
     * Raised one at a time in the skills menu, never above chapter.
     */
    static int[][] skillLevels = new int[1][3];
    static int difficulty = 1;
    static int chapter;
    static int lockTimer;
    static boolean castingSpell;

    // HUD.
    static int[] damageNumbers = new int[4];
    static int damageNumberIndex;
    /**
     * Dropped to 0 once more than 2000 ms pass after lastHitTime; the HUD shows it only from 2
     * hits up.
     */
    static int hitCombo;
    static long lastHitTime;
    static Actor statText1;
    static Actor statText2;
    static Actor statText3;
    static Actor statText4;
    static Actor statText5;
    /**
     * Each bar pairs with one statText actor and one Actor counter in drawBar, and takes HUD slot
     * 0..4 in that order.
     */
    static Bar statBar1 = new Bar();
    static Bar statBar2 = new Bar();
    static Bar statBar3 = new Bar();
    static Bar statBar4 = new Bar();
    static Bar statBar5 = new Bar();
    static Image messageImage;
    static int messageTimer;
    static int messageId;
    static Actor transitionArrow;
    static int transitionTimer;
    /**
     * fadeLength is the height of a centred black band that shrinks 32 pixels per drawn tick;
     * fadeTimer counts the ticks it was drawn.
     */
    static int fadeTimer;
    static int fadeLength;

    // Dialog and quests.
    static int dialogState;
    static String[] dialogBox;
    private static int dialogPage;
    /**
     * The kind given to runScript. When the box closes after a kind 3 script, the stage ends.
     */
    private static int scriptKind;
    /**
     * The uid whose actor receives the script's '@' effect lines; findActor looks it up on every
     * effect line.
     */
    static int dialogTarget = -1;
    static boolean dialogActive;
    static int dialogCursor;
    static int storeCursor;
    /**
     * Lazy cache of the three text banks that lines() loads.
     */
    private static final String[][] texts = new String[3][];
    /**
     * The row of ActorTypes.questTable in use; column 1 of the row is the item the step asks for.
     */
    static int questStep;
    static int requiredItem = -1;
    static boolean questReady;
    static boolean questUpdated;
    static boolean questAdvanced;
    /**
     * Ticks left to show the quest number on the HUD; it is set to 45 whenever the quest is
     * updated or advanced.
     */
    private static int questBanner;
    static int questKills;
    static int questKills2;
    static int gateProgress;
    static boolean triggerFlag;
    static boolean hintShown1;
    static boolean hintShown2;
    static boolean hintShown3;
    static boolean hintShown4;
    static boolean hintShown5;

    static int marker0X;
    static int marker0Y;
    static int marker0Flags;
    static int marker1X;
    static int marker1Y;
    static int marker1Flags;
    static int marker2X;
    static int marker2Y;
    static int marker2Flags;
    static int marker3X;
    static int marker3Y;
    static int marker3Flags;
    static int marker4X;
    static int marker4Y;
    static int marker5X;
    static int marker5Y;

    /** A counter's bar on the HUD: shown while start keeps it alive, and for the ticks stop gives. */
    static final class Bar {
        int ticks;

        void start(int ticks) {
            this.ticks = ticks;
        }

        void stop(int ticks) {
            // Can only shorten: a bar with 10 ticks left that is stopped with 30 keeps its 10,
            // while one with 90 left drops to 30.
            this.ticks = Math.min(this.ticks, ticks);
        }
    }

    /**
     * Every drawing call goes to the 240 by 320 off-screen buffer through Actor.graphics; paint
     * only copies that buffer. The HUD actors are built once here and reused in every level.
     */
    public Game(cMidlet midlet) {
        setFullScreenMode(true);
        buffer = Image.createImage(WIDTH, HEIGHT);
        Actor.graphics = buffer.getGraphics();
        statText1 = hudActor(6, 0);
        statText2 = hudActor(6, 0);
        statText3 = hudActor(6, 0);
        statText4 = hudActor(6, 0);
        statText5 = hudActor(6, 0);
        transitionArrow = hudActor(5, 2);
        // 160 is half the screen height, so the arrow sits at the vertical middle.
        transitionArrow.posY = 160;
        running = true;
        state = STATE_TITLE;
    }

    private static Actor hudActor(int sheet, int anim) {
        Actor a = new Actor();
        a.sprite = loadSprite(sheet);
        a.setAnimation(anim);
        return a;
    }

    /**
     * While paused, tick is skipped but the last frame is still repainted. serviceRepaints waits
     * for paint, so the frame is on screen before the sleep.
     */
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (!paused) {
                tick();
            }
            repaint();
            serviceRepaints();
            // A tick that took 50 ms waits 16 ms; one that took 80 ms gives -14, and the thread
            // still sleeps 1 ms.
            long wait = TICK_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
                // An interrupt ends the loop and the game thread with it.
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Held and double-tapped keys are dropped because a release that happens while paused may
     * never arrive.
     */
    public void pauseGame() {
        paused = true;
        keysHeld = 0;
        keysRepeated = 0;
    }

    public void resumeGame() {
        paused = false;
    }

    /**
     * stop(true) makes run leave its loop after the current iteration.
     */
    public static void stop(boolean end) {
        running = !end;
    }

    // ---- Input ----

    private int keyBit(int keyCode) {
        // Digits are tested before game actions, so on devices that also map 2, 4, 6 and 8 to
        // directions, those keys still count only as digits.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        if (keyCode == KEY_STAR) {
            return 1 << 10;
        }
        if (keyCode == KEY_POUND) {
            return BIT_POUND;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case LEFT:
                return 1 << 12;
            case RIGHT:
                return 1 << 13;
            case UP:
                return BIT_UP;
            case DOWN:
                return BIT_DOWN;
            case FIRE:
                return BIT_FIRE;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        for (int b = 0; b < 17; ++b) {
            if ((bit >> b & 1) != 0) {
                // A second press within six ticks is a double tap, held until the key is let go.
                if (lastPressTick[b] > 0 && frameCounter - lastPressTick[b] <= 6) {
                    keysRepeated |= bit;
                }
                lastPressTick[b] = frameCounter;
            }
        }
        keysHeld |= bit;
        keysLatched |= bit;
    }

    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        // keysLatched is left alone, so a key pressed and released within one tick still shows as
        // pressed on the next tick.
        keysHeld &= ~bit;
        keysRepeated &= ~bit;
    }

    static boolean isKeyPressed(int mask) {
        // True only during the tick after a press.
        return (keysPressed & mask) != 0;
    }

    static boolean isKeyHeld(int mask) {
        return (keysHeld & mask) != 0;
    }

    static boolean isKeyRepeated(int mask) {
        return (keysRepeated & mask) != 0;
    }

    // ---- Helpers ----

    /** a..b, both included. */
    static int random(int a, int b) {
        // b must not be below a: random(-3, 3) draws nextInt(7), giving -3..3.
        return a + rnd.nextInt(b - a + 1);
    }

    /** 256 is 1.0. */
    static int sin(int deg) {
        // Truncated toward zero: sin(30) is 128 and sin(90) is 256.
        return (int) (Math.sin(Math.toRadians(deg)) * 256);
    }

    static int cos(int deg) {
        return (int) (Math.cos(Math.toRadians(deg)) * 256);
    }

    static void playEffect(int n) {
        try {
            // Note 60 + n, 60 ms long, volume 60. Any failure, including the lack of a tone
            // player, is swallowed.
            Manager.playTone(60 + n, 60, 60);
        } catch (Throwable e) {
            // No sound on this device: the effect is silent.
        }
    }

    /**
     * Each byte becomes one char, so only single-byte text reads correctly. The result is null
     * when the resource is absent or reading throws.
     */
    static String readText(String name) {
        try {
            InputStream in = Game.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            StringBuffer sb = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                sb.append((char) c);
            }
            in.close();
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** The space-separated numbers of text in the given radix. */
    static int[] parseNumbers(String text, int radix) {
        // Every number takes at least one char plus a separator, so length / 2 + 1 slots are
        // enough. "12 -3  7" gives {12, -3, 7}, and an empty string gives an empty array.
        int[] out = new int[text.length() / 2 + 1];
        int n = 0;
        int i = 0;
        while (i < text.length()) {
            while (i < text.length() && text.charAt(i) == ' ') {
                ++i;
            }
            int j = text.indexOf(' ', i);
            if (j < 0) {
                j = text.length();
            }
            if (j > i) {
                out[n++] = Integer.parseInt(text.substring(i, j), radix);
            }
            i = j;
        }
        int[] result = new int[n];
        System.arraycopy(out, 0, result, 0, n);
        return result;
    }

    static SpriteSheet loadSprite(int i) {
        if (sprites[i] == null) {
            sprites[i] = new SpriteSheet(readText("/sprites/" + i + ".txt"));
        }
        return sprites[i];
    }

    /** A blank placeholder for the missing picture index of bank. */
    static Image loadImage(int bank, int index) {
        Image img = Image.createImage(48, 48);
        Graphics g = img.getGraphics();
        // Only the green byte varies: bank 0 and index 1 give 37, which is 0x25, so the colour is
        // 0x404040 | 0x2500 = 0x406540.
        g.setColor((bank * 50 + index * 37) % 256 << 8 | 0x404040);
        g.fillRect(0, 0, 48, 48);
        return img;
    }

    /** The lines of text, without their line ends. */
    static String[] splitLines(String text) {
        // n is the newline count plus one, so "a\nb\n" gives {"a", "b", ""}; a '\r' before a
        // newline stays in its line.
        int n = 1;
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
            ++n;
        }
        String[] out = new String[n];
        int start = 0;
        for (int k = 0; k < n; ++k) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            out[k] = text.substring(start, end);
            start = end + 1;
        }
        return out;
    }

    /** The lines of a text bank: 0 messages and hints, 1 scripts, 2 cutscenes. */
    static String[] lines(int bank) {
        if (texts[bank] == null) {
            texts[bank] = splitLines(readText("/text/" + bank + ".txt"));
        }
        return texts[bank];
    }

    // ---- World ----

    /** The tile code at (col, row); outside the map counts as wall. */
    static int tileAt(int col, int row) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) {
            // Codes 18..23 are drawn grey by drawWorld, so everything beyond the map edge counts
            // as the code 18.
            return 18;
        }
        // Values come from Character.digit in base 36, so they run 0..35, or -1 for a character
        // that is not a digit or letter.
        return tiles[row * mapWidth + col];
    }

    static void addActor(Actor a) {
        // When the list is full the actor is silently dropped. The last slot always stays empty.
        if (a != null && actorCount < MAX_ACTORS - 1) {
            // Spawned actors are never reset from a level record.
            a.tag = -98;
            actors[actorCount++] = a;
        }
    }

    /** Marks the actor removed; it leaves the list at the end of the tick. */
    static void removeActor(Actor a) {
        a.removed = true;
        // Only actors built from a record leave a mark, so re-entering the same room leaves them
        // out. Spawns and actors tagged -98 leave no mark.
        if (!a.isSpawn && a.tag >= 0) {
            objectStates[a.tag] = -99;
        }
    }

    static Actor findActor(int uid) {
        for (int i = 0; i < actorCount; ++i) {
            // Returns the first live actor with that uid, or null when there is none.
            if (actors[i].uid == uid && !actors[i].removed) {
                return actors[i];
            }
        }
        return null;
    }

    /** Rebuilds the actor from its level record, in its place in the list. */
    static void resetActor(Actor a, int tag) {
        // Every slot holding a gets a fresh actor built from records[tag], so tag must index a
        // record of the loaded room.
        for (int i = 0; i < actorCount; ++i) {
            if (actors[i] == a) {
                actors[i] = buildActor(tag);
            }
        }
    }

    private static Actor buildActor(int tag) {
        short[] data = new short[16];
        // The copy keeps the actor's changes out of records, so a later rebuild starts from the
        // level's values again. Each record must hold 16 shorts.
        System.arraycopy(records[tag], 0, data, 0, 16);
        Actor a = new Actor(data);
        a.tag = tag;
        return a;
    }

    static boolean inCombat() {
        // Every stage type except town (1) counts as combat.
        return stageTypes[stageIndex] != 1;
    }

    static boolean isMazeMode() {
        return stageTypes[stageIndex] == 2;
    }

    /**
     * Builds the current stage and room. place puts the player at the stage start, else the
     * player keeps the position a room link set. With stageCleared it goes on to the next stage.
     * A new stage, or a restart (objectStates null), starts from the stage's header; reloading the
     * room that is loaded keeps the actors removed since it was entered away.
     */
    static void loadLevel(boolean place) {
        // Captured before the rebuild, so the position a room link gave the player survives when
        // place is false.
        int keepX = player != null ? player.posX : 0;
        int keepY = player != null ? player.posY : 0;
        boolean keepLeft = player != null && player.facingLeft;
        if (stageCleared) {
            stageCleared = false;
            ++stageIndex;
        }
        // Each line starts with a kind letter: 's' header, 'm' room map, 'r' room number, 't' tile
        // row, 'o' object record.
        String text = readText("/stages/" + stageIndex + ".txt");
        boolean fresh = stageIndex != loadedStage || objectStates == null;
        int room = -1;
        int rows = 0;
        int count = 0;
        // One byte per character of the text is always room enough for the tiles; the record array
        // allows one record per 32 characters.
        byte[] map = new byte[text.length()];
        short[][] recs = new short[text.length() / 32 + 1][];
        String[] all = splitLines(text);
        for (int k = 0; k < all.length; ++k) {
            String line = all[k].trim();
            if (line.length() == 0) {
                continue;
            }
            char kind = line.charAt(0);
            String rest = line.substring(1).trim();
            // The header and room map are read only on a fresh start, so moving between rooms
            // keeps the kill count, timer and map.
            if (kind == 's' && fresh) {
                // killGoal, timeLimit (ticks, -1 none), stepTarget, lock, start room.
                int[] v = parseNumbers(rest, 10);
                killGoal = v[0];
                killCount = 0;
                timeLimit = v[1];
                timeElapsed = 0;
                Actor.stepTarget = v[2];
                // Stages 0 and 1 have no lock slot, so their lock value is ignored.
                if (stageIndex >= 2) {
                    stageLocks[stageIndex - 2] = v[3];
                }
                roomIndex = v[4];
                // A stage without a room map is its start room alone.
                for (int i = 0; i < 25; ++i) {
                    roomMap[i / 5][i % 5] = i == roomIndex ? 1 : 0;
                }
            } else if (kind == 'm' && fresh) {
                int[] v = parseNumbers(rest, 10);
                for (int i = 0; i < 25; ++i) {
                    roomMap[i / 5][i % 5] = v[i];
                }
            } else if (kind == 'r') {
                // 't' and 'o' lines belong to the most recent 'r' line, and only the lines for
                // roomIndex are kept.
                room = Integer.parseInt(rest);
            } else if (room == roomIndex && kind == 't') {
                // The last row read sets the width, so all rows are expected to be the same
                // length. "00a2" gives width 4 and codes 0, 0, 10, 2.
                mapWidth = rest.length();
                for (int i = 0; i < mapWidth; ++i) {
                    map[rows * mapWidth + i] = (byte) Character.digit(rest.charAt(i), 36);
                }
                ++rows;
            } else if (room == roomIndex && kind == 'o') {
                int[] v = parseNumbers(rest, 10);
                recs[count] = new short[16];
                for (int i = 0; i < 16; ++i) {
                    recs[count][i] = (short) v[i];
                }
                ++count;
            }
        }
        tiles = map;
        mapHeight = rows;
        boolean newRoom = fresh || roomIndex != loadedRoom;
        if (fresh) {
            Actor.patternStep = 0;
            Actor.stepTicks = 0;
            Actor.quotaMet = false;
            Actor.quotaSpent = 0;
            Actor.itemCounts = inventory;
            scrollMode = stageTypes[stageIndex] == 3 ? 1 : 0;
        }
        // The marks are cleared only when the room changes. Reloading the same room keeps its -99
        // marks, so actors removed there stay gone.
        if (newRoom) {
            objectData = new short[count * 14];
            objectStates = new int[count];
        }
        loadedStage = stageIndex;
        loadedRoom = roomIndex;
        records = recs;
        objectCount = count;

        Actor.resetStatics();
        // Every actor is dropped, and the camera's zone limits are cleared along with the warp
        // target and active door.
        for (int i = 0; i < actorCount; ++i) {
            actors[i] = null;
        }
        actorCount = 0;
        warpTarget = null;
        activeDoor = null;
        cameraMinX = cameraMaxX = cameraMinY = cameraMaxY = 0;
        Actor.blockers = 0;
        for (int i = 0; i < count; ++i) {
            if (objectData[i * 14] == -99 || objectStates[i] == -99) {
                continue;
            }
            Actor a = buildActor(i);
            // The player's tag is -98, so removing the player never marks its record.
            if (a.type == 0) {
                a.tag = -98;
                player = a;
            } else if (a.type == 6) {
                warpTarget = a;
            }
            actors[actorCount++] = a;
        }
        // With place false, the actor just rebuilt from the record is moved back to the kept
        // position and facing.
        if (!place) {
            player.posX = keepX;
            player.posY = keepY;
            player.facingLeft = keepLeft;
        }
        player.computeHitBox();
        Actor.initGlobals();
        // The ghost's sheet, which the player's summon takes from sprites[].
        loadSprite(27);
        // The count change tells play that the list it was stepping has been replaced.
        ++levelLoads;
        refreshQuest(false);
        if (fresh && scrollMode != 0) {
            // The scroll starts from the bottom of the map.
            cameraY = mapHeight * 20 - HEIGHT;
        }
        moveCamera();
        // Setting play here also closes any menu state that called loadLevel.
        state = STATE_PLAY;
    }

    /**
     * Zone limits apply first and the map edges last, so the map edges win. A map 30 tiles wide is
     * 600 pixels, so cameraX is at most 360; a player at x 500 gives 380, which is cut to 360.
     */
    private static void moveCamera() {
        if (scrollMode != 0) {
            cameraY -= 2;
            if (cameraY <= 0) {
                scrollMode = 0;
            }
        } else {
            cameraY = player.posY - 185;
        }
        cameraX = player.posX - WIDTH / 2;
        if (cameraMinX != 0 && cameraX < cameraMinX) {
            cameraX = cameraMinX;
        }
        if (cameraMaxX != 0 && cameraX > cameraMaxX - WIDTH) {
            cameraX = cameraMaxX - WIDTH;
        }
        if (cameraMinY != 0 && cameraY < cameraMinY) {
            cameraY = cameraMinY;
        }
        if (cameraMaxY != 0 && cameraY > cameraMaxY - HEIGHT) {
            cameraY = cameraMaxY - HEIGHT;
        }
        cameraX = Math.max(0, Math.min(cameraX, mapWidth * 20 - WIDTH));
        // min before max means a map smaller than the screen pins the camera at 0.
        cameraY = Math.max(0, Math.min(cameraY, mapHeight * 20 - HEIGHT));
        // The player stays inside the view.
        player.posX = Math.max(cameraX + 10, Math.min(player.posX, cameraX + WIDTH - 10));
        player.posY = Math.min(player.posY, cameraY + HEIGHT - 10);
        // Shake is added after clamping, so it can push the view up to shakeAmount pixels past a
        // map edge.
        if (shakeTicks > 0) {
            --shakeTicks;
            cameraY += random(-shakeAmount, shakeAmount);
        }
        viewBox[0] = cameraX;
        viewBox[1] = cameraY;
        viewBox[2] = cameraX + WIDTH;
        viewBox[3] = cameraY + HEIGHT;
    }

    static void shake(boolean on, int amount) {
        // Lasts two ticks, so a caller must call it again each tick to keep the screen shaking.
        shakeTicks = on ? 2 : 0;
        shakeAmount = amount;
    }

    /** Locks the camera to the zone. */
    static void openDoor(Actor zone) {
        activeDoor = zone;
        // Uses the zone's hit box left and right edges; vertical limits are left as they were.
        cameraMinX = zone.hitBox[0];
        cameraMaxX = zone.hitBox[2];
    }

    static void closeDoor() {
        activeDoor = null;
        cameraMinX = 0;
        cameraMaxX = 0;
    }

    static void triggerEvent(int event) {
        triggerFlag = true;
    }

    // ---- Player, items and quests ----

    static void useItem(int i) {
        // Items 0..3 are consumed. Item 6 adds 10 coins and is not consumed, and any other index
        // does nothing. itemMenu only offers items held at least once. With 550 of 600 HP, item 0
        // gives min(600, 650) = 600.
        switch (i) {
            case 0:
            case 1:
                playerHp = Math.min(playerMaxHp, playerHp + itemGains[i]);
                break;
            case 2:
            case 3:
                magicPoints = Math.min(MAX_MAGIC, magicPoints + itemGains[i]);
                break;
            case 6:
                coins += 10;
                return;
            default:
                return;
        }
        --inventory[i];
    }

    static void refreshQuest(boolean announce) {
        // A negative required item means none is needed, and then questReady stays false.
        requiredItem = ActorTypes.questTable[questStep][1];
        questReady = requiredItem >= 0 && inventory[requiredItem] > 0;
        if (announce) {
            questUpdated = true;
        }
    }

    static void onInteract() {
        refreshQuest(false);
    }

    static void onTimeUp() {
        playerHp = 0;
        timeLimit = -1;
    }

    /** Keeps stage, chapter, quest step, difficulty, class and items. */
    static void saveQuest() {
        // 33 bytes: stage, chapter, quest step, difficulty, class, then the 28 item counts. Each
        // value is cast to a byte, so counts above 127 wrap.
        byte[] b = new byte[5 + inventory.length];
        b[0] = (byte) stageIndex;
        b[1] = (byte) chapter;
        b[2] = (byte) questStep;
        b[3] = (byte) difficulty;
        b[4] = (byte) Actor.playerClass;
        for (int i = 0; i < inventory.length; ++i) {
            b[5 + i] = (byte) inventory[i];
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(b, 0, b.length);
            } else {
                // Record id 1 is the first record added to the store, and it is overwritten on
                // every later save.
                rs.setRecord(1, b, 0, b.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // A failed save is only printed, and the game goes on.
            System.out.println("save failed: " + e);
        }
    }

    static byte[] readSave() {
        try {
            // Opening with create set makes an empty store when none exists, which then returns
            // null.
            RecordStore rs = RecordStore.openRecordStore("save", true);
            byte[] b = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * level is 0..2 from the title menu; a saved game replaces it with the saved difficulty.
     */
    static void newGame(int level, byte[] saved) {
        difficulty = level;
        stageIndex = 0;
        chapter = 0;
        questStep = 0;
        Actor.playerClass = 0;
        for (int i = 0; i < inventory.length; ++i) {
            inventory[i] = 0;
        }
        if (saved != null) {
            stageIndex = saved[0];
            chapter = saved[1];
            questStep = saved[2];
            difficulty = saved[3];
            Actor.playerClass = saved[4];
            for (int i = 0; i < inventory.length; ++i) {
                inventory[i] = saved[5 + i];
            }
        }
        playerPalette = Actor.playerClass;
        for (int i = 0; i < 4; ++i) {
            keyCounts[i] = 0;
        }
        for (int i = 0; i < 6; ++i) {
            playerAttack[i] = 30;
        }
        skillLevels[0][0] = skillLevels[0][1] = skillLevels[0][2] = 0;
        quickSlot1 = quickSlot2 = -1;
        coins = 0;
        // A new run starts without the last run's ghost or its pending strike.
        Actor.ghostActive = false;
        Actor.lockMove = false;
        playerHp = playerMaxHp;
        magicPoints = MAX_MAGIC;
        // Clearing loadedStage and player makes loadLevel start the stage fresh and place the
        // player at its record's position.
        loadedStage = -1;
        player = null;
        loadLevel(true);
    }

    // ---- States ----

    static void setState(int s) {
        state = s;
        menuOpen = false;
        menuCursor = 0;
        dialogPage = 0;
    }

    /** Back to play: the box closes and the zones may trigger again. */
    static void resume() {
        state = STATE_PLAY;
        dialogBox = null;
        dialogState = 0;
        menuState = 0;
        Actor.pendingTrigger = false;
    }

    /** Loads lines first..last of bank into the box; true when they exist. */
    static boolean runScript(int kind, int bank, int first, int last) {
        String[] all = lines(bank);
        if (first < 0 || first > last || last >= all.length) {
            return false;
        }
        dialogBox = new String[last - first + 1];
        System.arraycopy(all, first, dialogBox, 0, dialogBox.length);
        scriptKind = kind;
        dialogPage = 0;
        // The box shows the script, not a hint left from before.
        menuState = 0;
        return true;
    }

    static void showMessage(int bank, int id, int image, boolean box) {
        if (box) {
            // With box set, the box holds only that one line of the bank.
            dialogBox = new String[]{lines(bank)[id]};
        }
        if (image >= 0) {
            messageImage = loadImage(bank, image);
        }
    }

    static void prepareCutscene() {
        player.velX = 0;
        player.velY = 0;
        player.setAnimation(Actor.playerClass == 1 ? 24 : 0);
    }

    static void playCutscene(int id) {
        // State 21 is entered only when line id exists in bank 2.
        if (runScript(2, 2, id, id)) {
            setState(21);
        }
    }

    private static void nextStage() {
        stageCleared = true;
        // The save runs after the load, so the saved stageIndex is the new stage.
        loadLevel(true);
        saveQuest();
    }

    void tick() {
        currentTime = System.currentTimeMillis();
        ++frameCounter;
        // One snapshot per tick, so every isKeyPressed call in this tick agrees. Clearing the
        // latch makes each press count for one tick only.
        keysPressed = keysLatched;
        keysLatched = 0;
        Graphics g = Actor.graphics;
        switch (state) {
            case STATE_TITLE: {
                if (!menuOpen) {
                    // The save is read once each time the title menu opens, not on every tick.
                    save = readSave();
                    menuOpen = true;
                }
                String[] items = save != null ? new String[]{"Easy", "Normal", "Hard", "Continue"} : new String[]{"Easy", "Normal", "Hard"};
                menuCursor = moveCursor(menuCursor, items.length);
                g.setColor(0);
                g.fillRect(0, 0, WIDTH, HEIGHT);
                drawMenu(g, "Program", items, menuCursor);
                if (isKeyPressed(BIT_FIRE)) {
                    // Entries 0..2 are the difficulty. Continue passes 0, which the saved
                    // difficulty then replaces.
                    newGame(menuCursor < 3 ? menuCursor : 0, menuCursor < 3 ? null : save);
                }
                return;
            }
            case STATE_PLAY:
                play(g);
                return;
            case 12:
                drawMenu(g, "Game over", new String[]{"Play again"}, 0);
                if (isKeyPressed(BIT_FIRE)) {
                    playerHp = playerMaxHp;
                    // A null objectStates makes loadLevel start the same stage fresh: the header
                    // is reread, so kills and timer reset, and removed actors come back.
                    objectStates = null;
                    loadLevel(true);
                }
                return;
            case 15:
            case 43: {
                // State 43 shows the challenge result and then moves to 15; FIRE in 15 loads the
                // next stage.
                String result = state == 15 ? "Stage clear" : Actor.quotaMet ? "Challenge: quota met" : "Challenge: quota missed";
                drawMenu(g, result, new String[]{"Go on"}, 0);
                if (isKeyPressed(BIT_FIRE)) {
                    if (state == 15) {
                        nextStage();
                    } else {
                        setState(15);
                    }
                }
                return;
            }
            case 21:
                dialog(g);
                return;
            case 37: {
                dialogCursor = moveCursor(dialogCursor, 2);
                drawMenu(g, dialogBox != null ? dialogBox[0] : "Save point", new String[]{"Save", "Cancel"}, dialogCursor);
                if (isKeyPressed(BIT_FIRE)) {
                    if (dialogCursor == 0) {
                        saveQuest();
                    }
                    resume();
                }
                // The menu states that break fall through to the '#' check below, which returns to
                // play; states that return skip it.
                break;
            }
            case 38:
                itemMenu(g);
                break;
            case 40: {
                storeCursor = moveCursor(storeCursor, itemPrices.length);
                String[] items = new String[itemPrices.length];
                for (int i = 0; i < items.length; ++i) {
                    items[i] = "Item " + i + ": " + itemPrices[i] + " coins (" + inventory[i] + ")";
                }
                drawMenu(g, "Shop, " + coins + " coins", items, storeCursor);
                // Buys only when the player can afford it and holds fewer than 10: with 45 coins,
                // item 1 at 50 buys nothing.
                if (isKeyPressed(BIT_FIRE) && coins >= itemPrices[storeCursor] && inventory[storeCursor] < 10) {
                    coins -= itemPrices[storeCursor];
                    ++inventory[storeCursor];
                }
                break;
            }
            case 48: {
                menuCursor = moveCursor(menuCursor, 6);
                drawMenu(g, "Class", new String[]{"Class 0", "Class 1", "Class 2", "Class 3", "Class 4", "Class 5"}, menuCursor);
                if (isKeyPressed(BIT_FIRE)) {
                    Actor.playerClass = menuCursor;
                    playerPalette = menuCursor;
                    player.setAnimation(menuCursor == 1 ? 24 : 0);
                    resume();
                }
                break;
            }
            case 54:
                drawMenu(g, "The end", new String[]{"Title"}, 0);
                if (isKeyPressed(BIT_FIRE)) {
                    setState(STATE_TITLE);
                }
                return;
            case 58: {
                menuCursor = moveCursor(menuCursor, 3);
                String[] items = new String[3];
                for (int i = 0; i < 3; ++i) {
                    items[i] = "Skill " + i + ": " + skillLevels[0][i] + "/" + chapter;
                }
                drawMenu(g, "Skills", items, menuCursor);
                if (isKeyPressed(BIT_FIRE) && skillLevels[0][menuCursor] < chapter) {
                    ++skillLevels[0][menuCursor];
                }
                break;
            }
            case 64:
                drawMenu(g, "Hand in?", new String[]{"Yes"}, 0);
                if (isKeyPressed(BIT_FIRE)) {
                    // The step stops at the table's last row; saving and refreshing still happen.
                    if (questStep < ActorTypes.questTable.length - 1) {
                        ++questStep;
                        questAdvanced = true;
                    }
                    saveQuest();
                    refreshQuest(true);
                    resume();
                }
                break;
            case 66:
                // State 66 loads the next stage on the very next tick, with no menu.
                nextStage();
                return;
            default:
                break;
        }
        if (isKeyPressed(BIT_POUND)) {
            resume();
        }
    }

    private static int moveCursor(int cursor, int count) {
        // Wraps both ways: up from 0 with 3 entries gives 2, and down from 2 gives 0.
        if (isKeyPressed(BIT_UP)) {
            return (cursor + count - 1) % count;
        }
        if (isKeyPressed(BIT_DOWN)) {
            return (cursor + 1) % count;
        }
        return cursor;
    }

    private static void itemMenu(Graphics g) {
        int[] held = new int[inventory.length];
        int n = 0;
        for (int i = 0; i < inventory.length; ++i) {
            if (inventory[i] > 0) {
                held[n++] = i;
            }
        }
        if (n == 0) {
            drawMenu(g, "Items", new String[]{"(none)"}, 0);
            return;
        }
        // The cursor is cut back when the list shrinks, for example after the last of an item is
        // used.
        menuCursor = moveCursor(Math.min(menuCursor, n - 1), n);
        String[] items = new String[n];
        for (int i = 0; i < n; ++i) {
            items[i] = "Item " + held[i] + " x" + inventory[held[i]] + (held[i] == quickSlot1 ? " [1]" : "") + (held[i] == quickSlot2 ? " [3]" : "");
        }
        drawMenu(g, "Items: 5 use, 1/3 slot", items, menuCursor);
        int item = held[menuCursor];
        if (isKeyPressed(BIT_FIRE)) {
            useItem(item);
        } else if (isKeyPressed(2)) {
            quickSlot1 = item;
        } else if (isKeyPressed(8)) {
            quickSlot2 = item;
        }
    }

    /** State 21: the hint, or the script's pages; effect lines act on the dialog target. */
    private static void dialog(Graphics g) {
        // Menu state 8 shows message messageId from bank 0, with its picture when there is one,
        // until FIRE.
        if (menuState == 8) {
            drawMenu(g, lines(0)[messageId], new String[0], -1);
            if (messageImage != null) {
                g.drawImage(messageImage, WIDTH / 2, 100, Graphics.TOP | Graphics.HCENTER);
            }
            if (isKeyPressed(BIT_FIRE)) {
                resume();
            }
            return;
        }
        // The page moves on before the effect lines run, so '@' lines at the start of a script act
        // on the first tick. A line such as "@3 20" calls applyEffect(3, 20), and is skipped when
        // the target is gone.
        if (isKeyPressed(BIT_FIRE)) {
            ++dialogPage;
        }
        while (dialogBox != null && dialogPage < dialogBox.length && dialogBox[dialogPage].startsWith("@")) {
            int[] effect = parseNumbers(dialogBox[dialogPage].substring(1), 10);
            Actor target = findActor(dialogTarget);
            if (target != null) {
                target.applyEffect(effect[0], effect[1]);
            }
            ++dialogPage;
        }
        if (dialogBox != null && dialogPage < dialogBox.length) {
            drawMenu(g, dialogBox[dialogPage], new String[0], -1);
            return;
        }
        // Past the last page the box closes. A kind 3 script then leads to state 54 on stage 15,
        // or to the stage clear otherwise.
        resume();
        if (scriptKind == 3) {
            // A story script ends the stage.
            setState(stageIndex == 15 ? 54 : 15);
        }
    }

    private static void play(Graphics g) {
        int loads = levelLoads;
        // actorCount is re-read each pass, so actors added during the loop are stepped in the same
        // tick. The loop stops once a step reloads the level or leaves play.
        for (int i = 0; i < actorCount && loads == levelLoads && state == STATE_PLAY; ++i) {
            Actor a = actors[i];
            // Bit 32 keeps an actor dormant until a zone or a script wakes it.
            if (!a.removed && (a.flags & 32) == 0) {
                a.applyPhysics();
                if (a.child != null) {
                    a.child.applyPhysics();
                }
            }
        }
        // The rest of the tick is skipped, since the list it would touch was replaced or another
        // state has taken over.
        if (loads != levelLoads || state != STATE_PLAY) {
            return;
        }
        if (dialogState == 1) {
            // A zone asked for the box: it fills it with its script next tick.
            dialogBox = new String[0];
            dialogState = 2;
        }
        if (warpX >= 0 || warpY >= 0) {
            player.posX = warpX >= 0 ? warpX : player.posX;
            player.posY = warpY >= 0 ? warpY : player.posY;
            warpX = warpY = -1;
        }
        // Reaching the goal clears it once. On a locked stage it only lifts the lock and the goal
        // does not return; otherwise the victory pose starts.
        if (killGoal > 0 && killCount >= killGoal) {
            killGoal = 0;
            if (stageIndex >= 2 && stageLocks[stageIndex - 2] != 0) {
                stageLocks[stageIndex - 2] = 0;
            } else {
                // The victory pose, which runs the stage's end script or the stage clear.
                player.setAnimation(Actor.playerClass == 1 ? 47 : 23);
            }
        }
        if (timeLimit != -1) {
            ++timeElapsed;
        }
        if (hitCombo > 0 && currentTime - lastHitTime > 2000) {
            hitCombo = 0;
        }
        // Every 12 ticks, a little under a second.
        if (frameCounter % 12 == 0) {
            for (int i = 0; i < damageNumbers.length; ++i) {
                damageNumbers[i] = 0;
            }
            damageNumberIndex = 0;
        }
        if (lockTimer > 0) {
            --lockTimer;
        }
        if (messageTimer > 0) {
            --messageTimer;
            // While a picture message is shown, the player gets a spawned child whenever it has
            // none.
            if (messageImage != null && player.child == null) {
                player.spawnAt(6, player.posX, player.posY - 30);
            }
        }
        if (questUpdated || questAdvanced) {
            questBanner = 45;
            questUpdated = questAdvanced = false;
        }
        // Removed actors leave here, and the rest keep their order; the freed tail is set to null.
        int n = 0;
        for (int i = 0; i < actorCount; ++i) {
            if (!actors[i].removed) {
                actors[n++] = actors[i];
            }
        }
        for (int i = n; i < actorCount; ++i) {
            actors[i] = null;
        }
        actorCount = n;
        moveCamera();
        drawWorld(g);
    }

    private static void drawWorld(Graphics g) {
        g.setColor(0x203040);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        // One extra row and column are drawn so tiles that are only partly in view are covered.
        // Code 0 is left as background.
        for (int row = cameraY / 20; row <= (cameraY + HEIGHT) / 20; ++row) {
            for (int col = cameraX / 20; col <= (cameraX + WIDTH) / 20; ++col) {
                int t = tileAt(col, row);
                if (t != 0) {
                    g.setColor(t == 2 ? 0x2060c0 : t == 6 ? 0xc03020 : t >= 18 && t <= 23 ? 0x707070 : 0x806040);
                    g.fillRect(col * 20 - cameraX, row * 20 - cameraY, 20, 20);
                }
            }
        }
        // Removed actors were already compacted away, so only actors removed during these updates
        // are drawn this tick.
        for (int i = 0; i < actorCount; ++i) {
            Actor a = actors[i];
            if ((a.flags & 32) == 0) {
                a.update();
                if (a.child != null) {
                    a.child.update();
                }
            }
        }
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        for (int i = 0; i < damageNumbers.length; ++i) {
            if (damageNumbers[i] > 0) {
                g.setColor(0xff4040);
                // Stacked 14 pixels apart, starting 90 pixels above the player.
                g.drawString("-" + damageNumbers[i], player.posX - cameraX, player.posY - cameraY - 90 - i * 14, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // The HUD.
        g.setColor(0);
        g.fillRect(0, 0, WIDTH, 30);
        g.setColor(0xd02020);
        // Full HP is 100 pixels wide: 300 of 600 gives 50, and negative HP draws nothing.
        g.fillRect(4, 4, Math.max(0, playerHp) * 100 / playerMaxHp, 6);
        g.setColor(0x2040e0);
        // Magic is drawn at one pixel per point, so MAX_MAGIC of 100 fills 100 pixels.
        g.fillRect(4, 14, magicPoints, 6);
        g.setColor(0xffffff);
        g.drawString("$" + coins, 110, 2, Graphics.TOP | Graphics.LEFT);
        if (timeLimit != -1) {
            g.drawString("T " + (timeLimit - timeElapsed) / 15, 160, 2, Graphics.TOP | Graphics.LEFT);
        }
        if (killGoal > 0) {
            g.drawString("K " + killCount + "/" + killGoal, 160, 15, Graphics.TOP | Graphics.LEFT);
        }
        if (hitCombo > 1) {
            g.drawString(hitCombo + " HITS", WIDTH - 4, 40, Graphics.TOP | Graphics.RIGHT);
        }
        if (questBanner > 0) {
            --questBanner;
            g.drawString("Quest " + questStep, 110, 15, Graphics.TOP | Graphics.LEFT);
        }
        drawBar(g, statBar1, statText1, Actor.shotsCounted, 0);
        drawBar(g, statBar2, statText2, Actor.hitsCounted, 1);
        drawBar(g, statBar3, statText3, Actor.throwsCounted, 2);
        drawBar(g, statBar4, statText4, Actor.spellsCounted, 3);
        drawBar(g, statBar5, statText5, Actor.blocksCounted, 4);
        if (transitionTimer > 0) {
            --transitionTimer;
            transitionArrow.draw(0, 0);
        }
        if (messageImage != null && messageTimer > 0) {
            g.drawImage(messageImage, 4, 34, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            g.drawString(lines(0)[messageId], 56, 40, Graphics.TOP | Graphics.LEFT);
        }
        // Starting from 320, the band shrinks by 32 each tick and is gone after 10 ticks.
        if (fadeLength > 0) {
            // The room change wipes open from the middle.
            g.setColor(0);
            g.fillRect(0, (HEIGHT - fadeLength) / 2, WIDTH, fadeLength);
            fadeLength -= 32;
            ++fadeTimer;
        }
    }

    /**
     * Drawn only while the bar has ticks left, one tick used per draw. The bar is value pixels
     * wide, and the slots sit 24 pixels apart from y 60.
     */
    private static void drawBar(Graphics g, Bar bar, Actor digit, int value, int slot) {
        if (bar.ticks > 0) {
            --bar.ticks;
            int y = 60 + slot * 24;
            g.setColor(0x40c040);
            g.fillRect(30, y, value, 8);
            digit.posX = 14;
            digit.posY = y + 10;
            digit.draw(0, 0);
        }
    }

    private static void drawMenu(Graphics g, String title, String[] items, int cursor) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        int h = font.getHeight();
        // The box's bottom stays near y 200 and grows upward with each item; a cursor of -1
        // highlights no item.
        int top = 200 - items.length * h;
        g.setColor(0x101830);
        g.fillRect(10, top - h - 8, WIDTH - 20, (items.length + 1) * h + 16);
        g.setColor(0xffffff);
        g.drawRect(10, top - h - 8, WIDTH - 21, (items.length + 1) * h + 15);
        g.drawString(title, WIDTH / 2, top - h - 4, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < items.length; ++i) {
            g.setColor(i == cursor ? 0xffe040 : 0xc0c0c0);
            g.drawString((i == cursor ? "> " : "  ") + items[i], 20, top + 4 + i * h, Graphics.TOP | Graphics.LEFT);
        }
    }
}
