/*
 * JUnit tests that start a stage with play(n), place the player by writing posX or posY directly,
 * then run the game with tick, hold and press and check the zone results in the static fields of
 * Game and Actor. The checks cover camera limits, the dialog state 21 and its text, quest and room
 * indices, and stage changes. defeatAll forces kills by zeroing health, setting an animation and
 * ticking until bit 64 is set in the actor's flags.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 9, 10 and 12: gates, warps, camera limits, event zones, rooms, the challenge and doors. */
public class ZonesTest extends GameTestSupport {

    /** Plays the death of every enemy of the type through its AI. */
    private static void defeatAll(int type) {
        // Snapshots Game.actorCount entries so the loop walks a fixed list even if ticks change
        // Game.actors while enemies die.
        Actor[] all = new Actor[Game.actorCount];
        System.arraycopy(Game.actors, 0, all, 0, all.length);
        for (Actor e : all) {
            if (e.type == type) {
                e.health = 0;
                // The animation depends on the type: type 4 gets 8, types 7 to 9 get 7, and every
                // other type gets 4, so type 3 plays 4.
                e.setAnimation(type == 4 ? 8 : type >= 7 && type <= 9 ? 7 : 4);
                // Stops as soon as flag 64 appears, with at most 20 ticks per enemy; running out
                // of ticks asserts nothing.
                for (int i = 0; i < 20 && (e.flags & 64) == 0; ++i) {
                    game.tick();
                }
            }
        }
    }

    @Test
    public void anArenaLocksTheCameraWakesItsEnemiesAndOpensWhenTheyFall() throws Exception {
        play(2);
        Actor p = Game.player;
        Actor spear = find(4);
        Actor door = find(15);
        // Flag 32 is set on the spear before the player reaches the arena and is cleared once the
        // arena wakes it at 420.
        assertTrue((spear.flags & 32) != 0);
        p.posX = 420;
        tick(2);
        assertEquals(400, Game.cameraMinX);
        assertEquals(2, Actor.blockers);
        assertEquals(0, spear.flags & 32);
        assertEquals(0, door.animId);
        // Both enemy types must fall before the camera limit clears and the door reaches animation
        // 1.
        defeatAll(4);
        defeatAll(7);
        tick(2);
        assertEquals(0, Game.cameraMinX);
        assertTrue(Game.transitionTimer > 0);
        assertEquals(1, door.animId);
        // The exit waited on the two kills.
        assertEquals(0, Game.stageLocks[0]);
        // With the lock cleared, reaching 1160 moves play on to stage 3.
        p.posX = 1160;
        tick(1);
        assertEquals(3, Game.stageIndex);
    }

    @Test
    public void aSwitchOpensItsGateAWarpMovesThePlayerAndLimitsHoldTheCamera() throws Exception {
        play(4);
        Actor p = Game.player;
        p.posX = 400;
        tick(2);
        // At 400 the right limit is 500, and holding right keeps the player at 490 or less.
        assertEquals(500, Game.cameraMaxX);
        hold(RIGHT, 30);
        assertTrue(p.posX <= 490);
        // The zone at the top of the band lets the limit go.
        hold(UP, 20);
        tick(2);
        assertEquals(0, Game.cameraMaxX);
        p.posX = 620;
        tick(2);
        assertEquals(600, Game.cameraMinX);
        // Past 830 the left limit from 620 is cleared again and no door is active.
        p.posX = 830;
        tick(3);
        assertEquals(0, Game.cameraMinX);
        assertNull(Game.activeDoor);
        p.posX = 1010;
        tick(2);
        // Standing at 1010 warps the player to 1320 in two ticks.
        assertEquals(1320, p.posX);
    }

    @Test
    public void talkingRunsTheScriptAndItsEffectsThenFreesTheZones() throws Exception {
        play(1);
        Actor p = Game.player;
        p.posX = 180;
        tick(1);
        press(FIRE);
        tick(1);
        assertEquals(21, Game.state);
        assertEquals("Line 0.", Game.dialogBox[0]);
        assertTrue(Actor.pendingTrigger);
        // The second FIRE applies the script effect that removes the actor with uid 20 while the
        // dialog stays open.
        press(FIRE);
        assertNull(Game.findActor(20));
        press(FIRE);
        assertEquals(Game.STATE_PLAY, Game.state);
        assertFalse(Actor.pendingTrigger);
        assertNull(Game.dialogBox);
    }

    @Test
    public void hintsAndCutscenesShowTheirText() throws Exception {
        play(1);
        Actor p = Game.player;
        p.posX = 120;
        tick(1);
        assertEquals(21, Game.state);
        // The hint opens state 21 with menuState 8 without any press, unlike the talk zone.
        assertEquals(8, Game.menuState);
        assertNotNull(Game.messageImage);
        press(FIRE);
        assertEquals(Game.STATE_PLAY, Game.state);
        // After the hint closes, the player's child reaches animation 6 and the message image is
        // gone 50 ticks later.
        tick(5);
        assertEquals(6, p.child.animId);
        tick(50);
        assertNull(Game.messageImage);
        p.posX = 260;
        tick(1);
        assertEquals(21, Game.state);
        assertEquals("Cutscene 0.", Game.dialogBox[0]);
        press(FIRE);
        assertEquals(Game.STATE_PLAY, Game.state);
    }

    @Test
    public void questItemsAdvanceTheQuestAndHandInsGoThroughTheirState() throws Exception {
        play(1);
        Actor p = Game.player;
        p.posX = 700;
        tick(8);
        assertTrue(Game.questReady);
        p.posX = 760;
        tick(1);
        assertEquals(1, Game.questStep);
        // Save slot index 2 records quest step 1.
        assertEquals(1, Game.readSave()[2]);
        assertEquals(8, Game.requiredItem);
        // Jumps the quest to step 3 so the hand-in at 1060 runs: one FIRE enters state 64 and the
        // next sets step 4.
        Game.questStep = 3;
        p.posX = 1060;
        tick(1);
        press(FIRE);
        assertEquals(64, Game.state);
        press(FIRE);
        assertEquals(4, Game.questStep);
        assertEquals(Game.STATE_PLAY, Game.state);
    }

    @Test
    public void mazeLinksFollowTheirStepsAndTheWrongWayLeadsBack() throws Exception {
        play(3);
        Actor p = Game.player;
        p.posX = 190;
        hold(RIGHT, 4);
        assertEquals(1, Game.roomIndex);
        assertEquals(1, Actor.patternStep);
        assertTrue(Game.player.posX >= 80 && Game.player.posX < 120);
        // A room change through a maze link starts a fade and puts the player between 80 and 120.
        assertTrue(Game.fadeLength > 0);
        Game.player.posX = 190;
        // Going right again from room 1 leaves the room index at 1.
        hold(RIGHT, 4);
        assertEquals(1, Game.roomIndex);
        Game.player.posX = 120;
        Game.player.posY = 285;
        hold(DOWN, 6);
        assertEquals(6, Game.roomIndex);
        assertEquals(6, Actor.patternStep);
        assertNotNull(find(3));
    }

    @Test
    public void plainRoomLinksStepByDirection() throws Exception {
        play(10);
        Game.player.posX = 190;
        hold(RIGHT, 4);
        assertEquals(1, Game.roomIndex);
        Game.removeActor(find(3));
        Game.player.posX = 50;
        hold(LEFT, 4);
        assertEquals(0, Game.roomIndex);
    }

    @Test
    public void everyRoomLinkLeadsToARoomThatHoldsItsTarget() throws Exception {
        // Visits the start room of each of 16 stages and every nonzero cell of the 5 by 5 room
        // map, with index r at row r / 5 and column r % 5.
        for (int s = 0; s < 16; ++s) {
            play(s);
            int start = Game.roomIndex;
            for (int r = 0; r < 25; ++r) {
                if (r != start && Game.roomMap[r / 5][r % 5] == 0) {
                    continue;
                }
                Game.roomIndex = r;
                Game.loadLevel(true);
                for (int i = 0; i < Game.actorCount; ++i) {
                    Actor z = Game.actors[i];
                    // Type 2 actors with animId 28 are the room links checked here.
                    if (z.type == 2 && z.animId == 28) {
                        // In maze mode the link table is chosen by the offset from the start room;
                        // otherwise table 0 is used.
                        int[][] links = ActorTypes.roomLinks[Game.isMazeMode() ? r - start : 0];
                        // extraFlags 1 to 4 picks right, left, up or down, read from the 3 by 3
                        // table around [1][1] or as +1, -1, -5, +5 on the grid; in plain mode room
                        // 7 with extraFlags 4 gives 12.
                        int[] steps = Game.isMazeMode() ? new int[]{links[1][2], links[1][0], links[0][1], links[2][1]} : new int[]{1, -1, -5, 5};
                        int next = r + steps[z.extraFlags - 1];
                        String where = "stage " + s + " room " + r + " zone " + z.uid;
                        // The link's target uid must resolve among the actors loaded for room r.
                        assertNotNull(where, Game.findActor(z.linkUid));
                        assertTrue(where, next >= 0 && next < 25 && Game.roomMap[next / 5][next % 5] != 0);
                    }
                }
            }
        }
    }

    @Test
    public void theChallengeEndsAtItsKillTargetWithTheQuotaResult() throws Exception {
        play(9);
        Actor p = Game.player;
        p.posX = 120;
        tick(6);
        p.posX = 160;
        tick(6);
        p.posX = 200;
        tick(6);
        assertTrue(Actor.quotaMet);
        // The quota is met after the three steps, and the stage ends once every type 3 enemy is
        // defeated.
        defeatAll(3);
        assertTrue(tickUntilState(43, 3));
        press(FIRE);
        assertEquals(15, Game.state);
    }

    @Test
    public void storyZonesEndTheStageAndTheLaterTownGatesMoveOn() throws Exception {
        play(1);
        Game.player.posX = 1250;
        tick(1);
        assertEquals(21, Game.state);
        assertEquals("Line 58.", Game.dialogBox[0]);
        // Eleven presses step through the story dialog until state 15.
        for (int i = 0; i < 11; ++i) {
            press(FIRE);
        }
        assertEquals(15, Game.state);
        play(6);
        Actor gate = find(31);
        Game.player.posX = 210;
        tick(1);
        assertEquals(500, gate.posY);
        // Sets quest step 32 directly so the later town gate accepts FIRE and moves on to stage 7.
        Game.questStep = 32;
        Game.player.posX = 420;
        tick(1);
        press(FIRE);
        tick(1);
        assertEquals(7, Game.stageIndex);
    }

    @Test
    public void markersAreSetAndTheVerticalStageScrollsUpByItself() throws Exception {
        play(2);
        assertEquals(150, Game.marker5X);
        assertEquals(100, Game.marker0X);
        play(8);
        assertEquals(1, Game.scrollMode);
        assertTrue(Game.cameraY > 300);
        // Presses FIRE while a dialog is open and UP otherwise, for at most 200 presses, until
        // automatic scrolling ends.
        for (int i = 0; i < 200 && Game.scrollMode != 0; ++i) {
            press(Game.state == 21 ? FIRE : UP);
        }
        assertEquals(0, Game.scrollMode);
        assertTrue(Game.player.posY <= 310);
    }

    @Test
    public void aZoneKeepsItsBoxOnTheVerticalStage() throws Exception {
        play(8);
        Actor z = zone(6, 40, 40, 0, -1, -1, 0, 0);
        // Clones the box so the check compares against the values before the ticks, even if the
        // array is changed in place.
        int[] box = z.hitBox.clone();
        tick(3);
        assertArrayEquals(box, z.hitBox);
    }
}
