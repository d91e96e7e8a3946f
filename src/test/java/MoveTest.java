import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: walking, running, the play band, walls, the camera, water and the hazard tile. */
public class MoveTest extends GameTestSupport {

    @Test
    public void walksRunsAndStopsWithTheCameraFollowing() throws Exception {
        play(14);
        Actor p = Game.player;
        int x = p.posX;
        hold(RIGHT, 20);
        assertEquals(3, p.animId);
        assertTrue(p.posX > x + 100);
        // The camera keeps the player 120 pixels from the left edge of the 240 wide view.
        assertEquals(p.posX - 120, Game.cameraX);
        tick(3);
        assertEquals(0, p.velX);
        // A double tap runs.
        press(RIGHT);
        // A second press held right after the first one makes a double tap.
        game.keyPressed(RIGHT);
        tick(3);
        assertEquals(5, p.animId);
        assertEquals(3840, p.velX);
        game.keyReleased(RIGHT);
    }

    @Test
    public void stepsUpAndDownTheBandBetweenItsEdges() throws Exception {
        play(14);
        Actor p = Game.player;
        hold(UP, 40);
        assertTrue(p.posY < 270);
        // The wall row above the band keeps the head below y 160.
        assertTrue(p.hitBox[1] >= 160);
        hold(DOWN, 40);
        // The floor row at y 300 holds the feet.
        assertTrue(p.posY >= 280 && p.posY < 300);
    }

    @Test
    public void wallsAndTheMapEdgesHoldThePlayerAndTheCamera() throws Exception {
        play(14);
        Actor p = Game.player;
        hold(LEFT, 30);
        // The map is 30 tiles of 20 pixels, so its right edge is 600 and the camera stops at 600 -
        // 240.
        assertTrue(p.hitBox[0] >= 18);
        assertEquals(0, Game.cameraX);
        p.posX = 560;
        hold(RIGHT, 30);
        assertTrue(p.hitBox[2] <= 582);
        assertEquals(30 * 20 - 240, Game.cameraX);
        // A column outside the map reads as tile 18.
        assertEquals(18, Game.tileAt(-1, 3));
    }

    @Test
    public void waterDrownsThePlayer() throws Exception {
        play(13);
        Actor p = Game.player;
        p.posX = 210;
        // y 289 puts the feet in the water row.
        p.posY = 289;
        assertTrue(tickUntilAnim(p, 11, 5));
        assertTrue(tickUntilState(12, 60));
    }
}
