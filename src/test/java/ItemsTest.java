/*
 * Each test starts a game on stage 0 or 1, sets inventory, coin, HP or magic fields to known
 * values and then acts. Pickups are collected by setting the player's x onto them. Quick slots are
 * used through number keys. Menus, the shop and the save point open when the player stands at
 * fixed x positions on stage 1, and FIRE, DOWN, number keys and POUND then drive them. Results are
 * read back from Game's fields and from readSave.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 8 and 11: pickups, quick slots, counter drops, the menus, the shop and the save point. */
public class ItemsTest extends GameTestSupport {

    @Test
    public void pickupsFillTheInventoryUpToTenAndCoinsAreUsedAtOnce() throws Exception {
        play(0);
        Actor p = Game.player;
        // Slot 0 starts at 9, so the pickup at x 200 fills it to the cap of ten.
        Game.inventory[0] = 9;
        p.posX = 200;
        tick(1);
        assertEquals(10, Game.inventory[0]);
        assertEquals(7, p.animId);
        // The coin pickup at x 240 is worth 10 and goes straight to Game.coins, not to inventory
        // slot 6.
        p.posX = 240;
        tick(8);
        assertEquals(10, Game.coins);
        assertEquals(0, Game.inventory[6]);
        // A pickup added while slot 0 is full is still taken and removed, and the count stays at
        // ten.
        add(5, 300, p.posY, 0, 0, 0, 0, 0);
        p.posX = 300;
        tick(8);
        assertEquals(10, Game.inventory[0]);
        assertNull(Game.findActor(99));
    }

    @Test
    public void keyItemsAreCappedByTheirLimit() throws Exception {
        play(0);
        Actor p = Game.player;
        // Two key item pickups sit at one spot; the count stops at keyLimits[0].
        add(5, 100, p.posY, 19, 0, 0, 0, 0);
        add(5, 100, p.posY, 19, 0, 0, 0, 0);
        p.posX = 100;
        tick(12);
        assertEquals(Game.keyLimits[0], Game.keyCounts[0]);
    }

    @Test
    public void quickSlotKeysUseTheirItems() throws Exception {
        play(0);
        tick(10);
        Game.quickSlot1 = 0;
        Game.quickSlot2 = 2;
        Game.inventory[0] = 2;
        Game.inventory[2] = 1;
        Game.playerHp = 100;
        Game.magicPoints = 10;
        press(Canvas.KEY_NUM1);
        // One use of item 0 through quick slot 1 takes HP from 100 to 200.
        assertEquals(200, Game.playerHp);
        assertEquals(1, Game.inventory[0]);
        tick(2);
        press(Canvas.KEY_NUM3);
        // Item 2 through quick slot 2 takes magic from 10 to 40.
        assertEquals(40, Game.magicPoints);
        assertEquals(0, Game.inventory[2]);
        tick(2);
        // With item 2 used up, the key changes nothing.
        press(Canvas.KEY_NUM3);
        assertEquals(40, Game.magicPoints);
    }

    @Test
    public void counterDropsHealOrCountAndShowTheirBar() throws Exception {
        play(0);
        Actor p = Game.player;
        Game.playerHp = 100;
        p.spawnEffect(90, 6, 0, 0);
        Actor heal = find(90);
        for (int i = 0; i < 60 && !heal.removed; ++i) {
            game.tick();
        }
        assertTrue(Game.playerHp >= 100 + Game.playerMaxHp / 10);
        int shots = Actor.shotsCounted;
        // The third argument 5 makes this drop count a shot instead of healing.
        p.spawnEffect(90, 6, 5, 0);
        Actor counter = find(90);
        for (int i = 0; i < 60 && counter.animId != 9; ++i) {
            game.tick();
        }
        assertEquals(shots + 1, Actor.shotsCounted);
        tick(1);
        assertTrue(Game.statBar1.ticks > 0);
        // The stat text shows the last digit of the count; a count of 13, for example, shows 3.
        assertEquals((shots + 1) % 10, Game.statText1.animId);
        for (int i = 0; i < 40 && !counter.removed; ++i) {
            game.tick();
        }
        tick(12);
        // The bar's timer runs out once the drop is gone.
        assertEquals(0, Game.statBar1.ticks);
    }

    @Test
    public void itemMenuUsesAnItemOrSetsAQuickSlot() throws Exception {
        play(1);
        Actor p = Game.player;
        Game.inventory[1] = 2;
        Game.inventory[3] = 1;
        Game.playerHp = 100;
        // Standing at x 500 on stage 1 opens the item menu, state 38.
        p.posX = 500;
        tick(1);
        press(FIRE);
        assertEquals(38, Game.state);
        press(FIRE);
        // Item 1 takes HP from 100 to 400.
        assertEquals(400, Game.playerHp);
        press(DOWN);
        // DOWN moves to item 3, and KEY_NUM3 assigns it to quick slot 2.
        press(Canvas.KEY_NUM3);
        assertEquals(3, Game.quickSlot2);
        press(POUND);
        assertEquals(Game.STATE_PLAY, Game.state);
    }

    @Test
    public void classAndSkillMenusChangeThePlayer() throws Exception {
        play(1);
        Actor p = Game.player;
        // Standing at x 560 opens the class menu, state 48; DOWN and FIRE choose class 1.
        p.posX = 560;
        tick(1);
        press(FIRE);
        assertEquals(48, Game.state);
        press(DOWN);
        press(FIRE);
        assertEquals(1, Actor.playerClass);
        assertEquals(24, p.animId);
        assertEquals(Game.STATE_PLAY, Game.state);
        // Chapter 1 is set before the skill menu at x 620 is opened.
        Game.chapter = 1;
        p.posX = 620;
        tick(1);
        press(FIRE);
        assertEquals(58, Game.state);
        press(FIRE);
        // Two FIRE presses raise skill [0][0] to 1.
        press(FIRE);
        assertEquals(1, Game.skillLevels[0][0]);
        press(POUND);
        assertEquals(Game.STATE_PLAY, Game.state);
    }

    @Test
    public void theShopSellsForTheCoinsOfStageZero() throws Exception {
        play(0);
        Actor p = Game.player;
        int[] coinX = new int[Game.actorCount];
        int n = 0;
        // Every coin on stage 0 (type 5 with animation 6) is visited, so all its coins are
        // collected before the shop.
        for (int i = 0; i < Game.actorCount; ++i) {
            if (Game.actors[i].type == 5 && Game.actors[i].animId == 6) {
                coinX[n++] = Game.actors[i].posX;
            }
        }
        for (int i = 0; i < n; ++i) {
            p.posX = coinX[i];
            tick(8);
        }
        // State 15 is the stage clear; FIRE moves on to stage 1, where the shop stands at x 440.
        Game.setState(15);
        press(FIRE);
        assertEquals(1, Game.stageIndex);
        p = Game.player;
        p.posX = 440;
        tick(1);
        assertEquals(40, Game.state);
        assertTrue(Actor.pendingTrigger);
        int coins = Game.coins;
        press(FIRE);
        press(FIRE);
        assertEquals(coins - Game.itemPrices[0], Game.coins);
        assertEquals(1, Game.inventory[0]);
        press(POUND);
        assertFalse(Actor.pendingTrigger);
    }

    @Test
    public void theSavePointSavesOnlyWhenAsked() throws Exception {
        play(1);
        Actor p = Game.player;
        Game.questStep = 2;
        p.posX = 320;
        tick(1);
        press(FIRE);
        assertEquals(37, Game.state);
        assertEquals("Save your progress?", Game.dialogBox[0]);
        press(FIRE);
        assertEquals(2, Game.readSave()[2]);
        Game.questStep = 5;
        p.posX = 380;
        tick(1);
        press(FIRE);
        // DOWN picks the other answer, so the save keeps quest step 2 even though the step is now
        // 5.
        press(DOWN);
        press(FIRE);
        assertEquals(Game.STATE_PLAY, Game.state);
        assertEquals(2, Game.readSave()[2]);
    }
}
