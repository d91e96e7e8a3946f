/*
 * Each test starts a game through play, places the player and actors by hand, and then drives the
 * real Game with key presses and ticks. It then checks animation ids, health, the combo and kill
 * counters, quest fields and the save record. The dummy helper is the usual setup. It cuts the
 * actor list down to the player alone and adds a tough enemy that does not strike back, so only
 * the player's moves change its health. Game and Actor state is static and shared by all tests,
 * which is why every test begins with play.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 4 to 7: attacks and combos, the ten enemy AIs, the player's death, spells and the ghost. */
public class CombatTest extends GameTestSupport {

    /** Stage 0 with only the player left, and an idle melee enemy of 1000 HP right in front. */
    private static Actor dummy() throws Exception {
        play(0);
        tick(10);
        Actor.pendingEffect = false;
        // Only the first slot is kept, so every other actor of stage 0 drops out and the player
        // stands alone.
        Game.actorCount = 1;
        Actor p = Game.player;
        p.posX = 100;
        p.facingLeft = false;
        // The enemy is type 3, placed 25 pixels to the right of a player who faces right, with
        // 1000 HP, attack 40 and weapon 1; add gives it id 99.
        Actor e = add(3, 125, p.posY, 0, 16, 1000, 40, 1);
        // A cooldown of 100000 ticks keeps the enemy from attacking during any test here.
        e.cooldown = 100000;
        return e;
    }

    @Test
    public void fireChainsTheComboAndTheEnemyReacts() throws Exception {
        Actor e = dummy();
        Actor p = Game.player;
        press(FIRE);
        // One FIRE press starts animation 12, the first move of the class 0 chain.
        assertEquals(12, p.animId);
        press(FIRE);
        assertTrue(tickUntilAnim(p, 13, 10));
        // attackTable row 12: power 20 + class attack 30 - defence 0, plus up to 10%.
        assertTrue(e.health <= 1000 - 50 && e.health >= 1000 - 2 * 55);
        assertEquals(2, e.animId);
        // The second press counts as a second landed hit.
        assertEquals(2, Game.hitCombo);
        // The 15th move needs the first skill level.
        press(FIRE);
        tickUntilAnim(p, 14, 10);
        press(FIRE);
        tick(8);
        // With skill level [0][2] still 0, the chain goes from 14 to 16 and skips 15.
        assertEquals(16, p.animId);
        // Pushing lastHitTime back by 3000 makes the last hit look old, so the next tick resets
        // the combo to 0.
        Game.lastHitTime -= 3000;
        tick(1);
        assertEquals(0, Game.hitCombo);
    }

    @Test
    public void skillsOpenHigherChainsAndClassOneUsesItsOwn() throws Exception {
        dummy();
        Actor p = Game.player;
        // Skill level [0][2] opens move 15, which the previous test could not reach.
        Game.skillLevels[0][2] = 1;
        press(FIRE);
        press(FIRE);
        tickUntilAnim(p, 13, 10);
        press(FIRE);
        tickUntilAnim(p, 14, 10);
        press(FIRE);
        assertTrue(tickUntilAnim(p, 15, 10));
        tick(20);
        Actor.playerClass = 1;
        p.setAnimation(26);
        tick(2);
        press(FIRE);
        assertEquals(36, p.animId);
        press(FIRE);
        assertTrue(tickUntilAnim(p, 37, 10));
    }

    @Test
    public void everyEnemyKindHurtsThePlayer() throws Exception {
        // Types and reaches pair by index, so each enemy is placed its reach to the right of x
        // 100; type 27, for example, goes to x 200.
        int[] types = {3, 4, 7, 8, 9, 26, 27, 28, 29, 30};
        int[] reach = {60, 70, 60, 40, 30, 50, 100, 40, 80, 50};
        for (int k = 0; k < types.length; ++k) {
            play(14);
            Game.actorCount = 1;
            Actor p = Game.player;
            p.posX = 100;
            add(types[k], 100 + reach[k], p.posY, 0, 16, 100, 60, 1);
            int hp = Game.playerHp;
            for (int i = 0; i < 90 && Game.playerHp == hp; ++i) {
                game.tick();
            }
            assertTrue("type " + types[k], Game.playerHp < hp);
            // The loop stops on the first tick that costs HP, so lastDamage must equal the whole
            // loss.
            assertEquals(hp - Game.playerHp, Actor.lastDamage);
        }
    }

    @Test
    public void aDefeatedEnemyCountsDropsLootAndLeaves() throws Exception {
        Actor e = dummy();
        // At 1 HP a single hit is enough to start animations 4 and then 5.
        e.health = 1;
        Game.killGoal = 5;
        Game.killCount = 0;
        press(FIRE);
        assertTrue(tickUntilAnim(e, 4, 10));
        assertTrue(tickUntilAnim(e, 5, 20));
        assertEquals(1, Game.killCount);
        assertNotNull(find(90));
        tick(40);
        assertTrue(e.removed);
        // Id 99 is the one add gave the enemy, so once it is removed no actor answers to it.
        assertNull(Game.findActor(99));
    }

    @Test
    public void aBossRaisesTheChapterSavesAndDoesNotComeBack() throws Exception {
        play(5);
        Actor boss = find(26);
        Actor p = Game.player;
        p.posX = boss.posX - 25;
        p.facingLeft = false;
        boss.health = 1;
        press(FIRE);
        // The loop waits up to 80 ticks for the type 26 boss to leave the actor list.
        for (int i = 0; i < 80 && find(26) != null; ++i) {
            game.tick();
        }
        assertEquals(6, Game.chapter);
        assertNull(find(26));
        // A new player object shows that the stage was loaded again after the chapter rose.
        assertNotSame(p, Game.player);
        assertNotNull(find(27));
        assertEquals(6, Game.readSave()[1]);
    }

    @Test
    public void theTenthSwordKillAdvancesItsQuestStep() throws Exception {
        play(11);
        Game.questStep = 36;
        // Nine kills at step 36 leave one kill to make ten.
        Game.questKills = 9;
        Actor e = find(9);
        Actor p = Game.player;
        p.posX = e.posX - 25;
        p.posY = e.posY;
        e.health = 1;
        press(FIRE);
        for (int i = 0; i < 30 && Game.questStep == 36; ++i) {
            game.tick();
        }
        assertEquals(37, Game.questStep);
        assertEquals(0, Game.questKills);
    }

    @Test
    public void deathLeadsToGameOverAndPlayingAgainWithFullHp() throws Exception {
        play(5);
        // Running the clock out makes the next tick kill the player, who then takes death
        // animation 11.
        Game.timeElapsed = Game.timeLimit;
        tick(1);
        assertTrue(tickUntilAnim(Game.player, 11, 3));
        assertTrue(tickUntilState(12, 40));
        press(FIRE);
        assertEquals(Game.STATE_PLAY, Game.state);
        assertEquals(5, Game.stageIndex);
        assertEquals(Game.playerMaxHp, Game.playerHp);
        assertEquals(0, Game.timeElapsed);
        assertEquals(1350, Game.timeLimit);
    }

    @Test
    public void keyZeroCastsASpellThatStrikes() throws Exception {
        Actor e = dummy();
        Actor p = Game.player;
        press(Canvas.KEY_NUM0);
        assertEquals(18, p.animId);
        assertEquals(70, Game.magicPoints);
        tick(1);
        assertNotNull(find(66));
        tick(8);
        assertTrue(e.health < 1000);
        // With only 20 magic points left, the second cast is refused and the points stay at 20.
        Game.magicPoints = 20;
        tick(20);
        press(Canvas.KEY_NUM0);
        assertEquals(20, Game.magicPoints);
    }

    @Test
    public void theGhostTrailsThePlayerAndLendsItsAttack() throws Exception {
        Actor e = dummy();
        Actor p = Game.player;
        press(Canvas.KEY_STAR);
        assertTrue(Actor.ghostActive);
        tick(10);
        // Walking left fills positionHistory, and the ghost takes entry 7. It therefore stands to
        // the right of the player.
        hold(LEFT, 8);
        tick(1);
        assertEquals(Actor.positionHistory[7][0], Actor.ghost.posX);
        assertTrue(Actor.ghost.posX > p.posX);
        p.posX = 100;
        p.facingLeft = false;
        tick(10);
        press(FIRE);
        tick(1);
        assertEquals(11, Actor.ghost.animId);
        // With the ghost out, a spell's strike lands as an impact.
        tick(20);
        press(Canvas.KEY_NUM0);
        // With the ghost out, the spell's strike is expected to show up as a type 94 actor.
        for (int i = 0; i < 10 && find(94) == null; ++i) {
            game.tick();
        }
        assertNotNull(find(94));
        assertTrue(e.health < 1000);
    }
}
