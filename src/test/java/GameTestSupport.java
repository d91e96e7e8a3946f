import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Sets up MicroEmulator's device as its Headless launcher does, starts the MIDlet, then stops its
 * thread so that the tests drive the real Game's key handling and tick themselves.
 */
class GameTestSupport {
    /**
     * These are the key codes that keyPressed receives for the directions and fire.
     */
    static final int FIRE = -5;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int POUND = Canvas.KEY_POUND;
    static cMidlet midlet;
    static Game game;

    /**
     * One MIDlet is shared by every test in the JVM, so game state carries over and each test sets
     * what it relies on.
     */
    static synchronized void startMidlet() throws Exception {
        if (midlet == null) {
            Headless headless = new Headless();
            // The emulator field is private, so it is reached by reflection.
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            List<String> args = new ArrayList<String>();
            // The record stores live in memory, so saves last only as long as the JVM.
            args.add("--rms");
            args.add("memory");
            ((Common) f.get(headless)).initParams(args,
                    new DeviceEntry("Large", null, "org/microemu/device/large/device.xml", true, false), J2SEDevice.class);
            midlet = new cMidlet();
            midlet.startApp();
            // Stopping the game's own thread and waiting leaves ticking to the tests alone.
            Game.stop(true);
            Thread.sleep(300);
            game = cMidlet.screen;
        }
    }

    /** A new Normal game, played on the given stage, with the random numbers seeded by it. */
    static void play(int stage) throws Exception {
        startMidlet();
        // The same enemy moves on every run.
        Game.rnd.setSeed(stage);
        Game.setState(Game.STATE_TITLE);
        game.tick();
        // DOWN then FIRE picks Normal. FIRE alone picks Easy and UP picks continue.
        press(DOWN);
        press(FIRE);
        if (stage != 0) {
            Game.stageIndex = stage;
            // Clearing the object states makes the chosen stage load fresh.
            Game.objectStates = null;
            Game.loadLevel(true);
        }
    }

    static void tick(int n) {
        for (int i = 0; i < n; ++i) {
            game.tick();
        }
    }

    /** One tick with the key going down, then it is let go. */
    static void press(int keyCode) {
        game.keyPressed(keyCode);
        // The key is released after the tick, so it reads as pressed for exactly one tick.
        game.tick();
        game.keyReleased(keyCode);
    }

    static void hold(int keyCode, int ticks) {
        game.keyPressed(keyCode);
        tick(ticks);
        game.keyReleased(keyCode);
    }

    /** Builds an actor from a level record and adds it to the world, as a spawn. */
    static Actor add(int type, int x, int y, int anim, int flags, int hp, int attack, int weapon) {
        // Level record layout: type, id, x, y, anim at 5, flags at 6, hp at 11, attack at 12 and
        // weapon at 14.
        Actor a = new Actor(new short[]{(short) type, 99, (short) x, (short) y, 0, (short) anim, (short) flags, 0, 0, -1, 0,
                (short) hp, (short) attack, 0, (short) weapon, 0});
        Game.addActor(a);
        return a;
    }

    static Actor zone(int anim, int x, int w, int event, int link, int auxE, int first, int last) {
        Actor a = new Actor(new short[]{2, 98, (short) x, 200, 0, (short) anim, 0, 0, 0, (short) w, 100, (short) event,
                (short) link, (short) auxE, (short) first, (short) last});
        Game.addActor(a);
        return a;
    }

    /**
     * Only the first actor of the type is returned.
     */
    static Actor find(int type) {
        for (int i = 0; i < Game.actorCount; ++i) {
            if (Game.actors[i].type == type) {
                return Game.actors[i];
            }
        }
        return null;
    }

    static boolean tickUntilState(int state, int max) {
        for (int i = 0; i < max && Game.state != state; ++i) {
            game.tick();
        }
        return Game.state == state;
    }

    /** Ticks until the actor's animation is the given one, at most max ticks. */
    static boolean tickUntilAnim(Actor a, int anim, int max) {
        for (int i = 0; i < max && a.animId != anim; ++i) {
            game.tick();
        }
        return a.animId == anim;
    }
}
