/*
 * The title menu, pause and resume of a real game thread, the stage advance to the ending, save
 * and continue, and the key state bits are checked here. Most tests tick by hand. The pause test
 * instead starts Game's run loop on its own thread and watches frameCounter.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 1, 2 and 11: the start, pause, resume and exit, and progress across stages and runs. */
public class StartTest extends GameTestSupport {

    @Test
    public void titleStartsANewGameOnTheChosenDifficulty() throws Exception {
        startMidlet();
        Game.setState(Game.STATE_TITLE);
        game.tick();
        // FIRE on the title with no move picks the first entry, Easy (difficulty 0).
        press(FIRE);
        assertEquals(Game.STATE_PLAY, Game.state);
        assertEquals(0, Game.difficulty);
        assertEquals(0, Game.stageIndex);
        assertNotNull(Game.player);
        // Easy scales an enemy's record health of 60 to 70%.
        assertEquals(42, find(3).maxHealth);
    }

    @Test
    public void pauseHoldsTheLoopAndExitEndsItsThread() throws Exception {
        startMidlet();
        // running is set again because startMidlet stopped the loop.
        Game.running = true;
        Thread loop = new Thread(game);
        loop.start();
        midlet.pauseApp();
        Thread.sleep(150);
        int frozen = Game.frameCounter;
        Thread.sleep(300);
        // While paused, frameCounter must not move.
        assertEquals(frozen, Game.frameCounter);
        midlet.startApp();
        Thread.sleep(300);
        assertTrue(Game.frameCounter > frozen);
        midlet.destroyApp(true);
        // destroyApp has to end the loop within the two second join.
        loop.join(2000);
        assertFalse(loop.isAlive());
    }

    @Test
    public void stageClearGoesOnAndTheLastStageEndsTheGame() throws Exception {
        play(14);
        // The stage clear on stage 14 moves on to stage 15.
        Game.setState(15);
        press(FIRE);
        assertEquals(15, Game.stageIndex);
        assertEquals(Game.STATE_PLAY, Game.state);
        // The last stage's victory pose runs its end script, then the ending, then the title.
        Game.player.setAnimation(23);
        assertTrue(tickUntilState(21, 40));
        for (int i = 0; i < 3; ++i) {
            press(FIRE);
        }
        assertEquals(54, Game.state);
        press(FIRE);
        assertEquals(Game.STATE_TITLE, Game.state);
    }

    @Test
    public void saveQuestKeepsProgressForContinue() throws Exception {
        play(5);
        Game.chapter = 4;
        Game.questStep = 12;
        Actor.playerClass = 1;
        Game.inventory[2] = 3;
        Game.saveQuest();
        play(0);
        assertEquals(0, Game.questStep);
        Game.setState(Game.STATE_TITLE);
        game.tick();
        // UP on the title picks continue, which restores the quest saved above.
        press(UP);
        press(FIRE);
        assertEquals(5, Game.stageIndex);
        assertEquals(4, Game.chapter);
        assertEquals(12, Game.questStep);
        assertEquals(1, Actor.playerClass);
        assertEquals(3, Game.inventory[2]);
        // Difficulty 1 comes back because play chose the Normal entry.
        assertEquals(1, Game.difficulty);
    }

    @Test
    public void keysArePressedForOneTickAndADoubleTapRepeats() throws Exception {
        play(0);
        game.keyPressed(Canvas.KEY_NUM5);
        game.tick();
        // The pressed check uses 65568, the held bit 32 plus 65536; after one more tick only the
        // held bit is left until release.
        assertTrue(Game.isKeyPressed(65568));
        assertTrue(Game.isKeyHeld(32));
        game.tick();
        assertFalse(Game.isKeyPressed(65568));
        game.keyReleased(Canvas.KEY_NUM5);
        assertFalse(Game.isKeyHeld(32));
        press(RIGHT);
        tick(10);
        game.keyPressed(RIGHT);
        // Ten ticks after the first tap, a new press is too late to count as a double tap.
        assertFalse(Game.isKeyRepeated(8192));
        game.keyReleased(RIGHT);
        game.keyPressed(RIGHT);
        assertTrue(Game.isKeyRepeated(8192));
        game.keyReleased(RIGHT);
        assertFalse(Game.isKeyRepeated(8192));
    }
}
