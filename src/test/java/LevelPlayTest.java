/*
 * Plays level 0 through one shared game, started once before every test. Before each test,
 * backToPlay leaves any help page (state 11) or pause menu (state 9), waits for play (state 7),
 * closes a dialog unless it is the opening one, refills health and waits for the player to stand.
 * After each test, the chosen weapon is put back. Most tests drive the player with key presses
 * through Phone. The pool, record and drawing tests instead change shared arrays inside
 * Phone.betweenFrames, so no game frame runs while they do.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.ui.DirectUtils;
import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 0 as a player meets it: moving, fighting, the menus, dying and the sealed door; and the actors' pool, records and frames beneath. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelPlayTest {
    @BeforeClass
    public static void startTheFirstLevel() {
        // Leaves the level in its opening dialog, which the first test reads.
        Phone.toMenu();
        Phone.toLevel();
    }

    @Before
    public void backToPlay() {
        // A help page opened from the pause menu goes back to that menu first, which must slide
        // open before it takes RIGHT_SOFT.
        if (GameScreen.gameState == 11) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        if (GameScreen.gameState == 9) {
            Phone.awaitPauseMenu();
            Phone.press(Phone.RIGHT_SOFT);
        }
        Phone.await("play", () -> GameScreen.gameState == 7);
        // dialogIndex stays 0 while the opening dialog is up, so the first test still finds it
        // open.
        if (GameScreen.dialogIndex > 0) {
            Phone.closeDialog();
        }
        GameScreen.healthPercent = 100;
        awaitStanding();
    }

    /** Puts back the weapon that a test chose or unlocked for itself, also when it failed. */
    @After
    public void backToTheFirstWeapon() {
        GameScreen.selectedSlot = 0;
        GameScreen.weaponUnlocked[3] = false;
    }

    /** Walks up to the soldier on the lowest floor until it strikes. */
    private static Actor meetSoldier() {
        // Positions are in 1/256 pixels, hence the shifts: a posX of 25600 is x 100, and the
        // player is put 40 pixels to its left on its floor.
        Actor soldier = Phone.actor(20);
        Phone.place((soldier.posX >> 8) - 40, soldier.posY >> 8);
        Phone.await("the soldier's blow", () -> {
            // One step toward the soldier per round, until its blow takes health below 100.
            Phone.press(soldier.posX > Phone.player().posX ? Phone.RIGHT : Phone.LEFT);
            return GameScreen.healthPercent < 100;
        });
        return soldier;
    }

    private static void awaitStanding() {
        // Any state that is a multiple of ten counts, so 30, the state after choosing weapon slot
        // 3, is standing too.
        Phone.await("the player to stand", () -> GameScreen.playerSlot == 0 && Phone.player().state % 10 == 0);
    }

    @Test
    public void aLevelOpensWithItsDialogUntilFireEndsIt() {
        assertEquals(0, GameScreen.currentLevel);
        Phone.closeDialog();
        assertEquals(1, GameScreen.dialogIndex);
        assertEquals(0, cMIDlet.game.dialogLine % 2);
    }

    @Test
    public void playerWalksJumpsAndSlides() {
        // y 799 is the lowest floor, which the landing and the restart also compare with.
        Phone.place(150, 799);
        int scroll = ActorManager.scrollX;
        // The camera must then scroll right past the scrollX it had before the walk.
        Phone.holdUntil(Phone.RIGHT, "the walk", () -> Phone.player().posX >> 8 > 170);
        Phone.await("the camera", () -> ActorManager.scrollX > scroll);
        awaitStanding();
        Phone.holdUntil(Phone.UP, "the jump", () -> Phone.player().posY >> 8 < 780);
        Phone.await("the landing", () -> Phone.player().posY >> 8 == 799 && Phone.player().state == 0);
        // Pressed without a release so RIGHT stays down through the run and the slide, then is
        // released at the end.
        cMIDlet.game.keyPressed(Phone.RIGHT);
        Phone.await("the run", () -> Phone.player().state == 1);
        Phone.holdUntil(Phone.DOWN, "the slide", () -> Phone.player().state == 8);
        cMIDlet.game.keyReleased(Phone.RIGHT);
        awaitStanding();
    }

    @Test
    public void fireAttacksAndChainsTheCombo() {
        Phone.place(160, 799);
        // playerSlot 1 is the player's swing form; it returns to 0 when the swing ends.
        Phone.holdUntil(Phone.FIRE, "the swing", () -> GameScreen.playerSlot == 1);
        awaitStanding();
        // Slot 3's combo runs through swing states up to 7.
        GameScreen.selectedSlot = 3;
        boolean[] blows = new boolean[8];
        // Each round taps FIRE once: press, wait for a frame to take it (prevKeys set), release,
        // wait for prevKeys to clear. While it waits, watch records each swing state in blows and
        // returns false, so it never ends a wait itself. The rounds stop once state 7 was seen,
        // and states 3 and 6 must have been seen on the way.
        Phone.await("the third blow", () -> {
            Phone.Condition watch = () -> {
                if (GameScreen.playerSlot == 1) { // read once: the form in slot 1 is the swing's
                    blows[Phone.actor(1).state] = true;
                }
                return false;
            };
            cMIDlet.game.keyPressed(Phone.FIRE);
            Phone.await("the tap", () -> watch.holds() || GameScreen.prevKeys != 0);
            cMIDlet.game.keyReleased(Phone.FIRE);
            Phone.await("the tap's end", () -> watch.holds() || GameScreen.prevKeys == 0);
            return blows[7];
        });
        assertTrue(blows[3] && blows[6]);
        awaitStanding();
    }

    @Test
    public void ladderClimbsAndStairsCarry() {
        Phone.place(300, 703);
        // On the ladder the state is 61; UP climbs until y is above 540, and stepping off leaves
        // the 60s.
        Phone.holdUntil(Phone.UP, "the climb", () -> Phone.player().state == 61 && Phone.player().posY >> 8 < 540);
        Phone.holdUntil(Phone.LEFT, "the step off", () -> Phone.player().state < 60);
        awaitStanding();
        assertEquals("lands on the floor above", 559, Phone.player().posY >> 8);
        Phone.place(160, 271);
        // Walking left from x 160 climbs the stairs to y 223 or above; walking right comes back
        // down to 271.
        Phone.holdUntil(Phone.LEFT, "the floor up the stairs", () -> Phone.player().posY >> 8 <= 223);
        Phone.holdUntil(Phone.RIGHT, "the floor down the stairs", () -> Phone.player().posY >> 8 == 271);
        awaitStanding();
    }

    @Test
    public void soldierStrikesAndFallsToThePlayersBlows() {
        Actor soldier = meetSoldier();
        // Health is refilled each round so the player outlasts the soldier; flags[3] clears when
        // the soldier is gone.
        Phone.await("the soldier's fall", () -> {
            GameScreen.healthPercent = 100;
            Phone.press(soldier.posX > Phone.player().posX ? Phone.RIGHT : Phone.LEFT);
            Phone.press(Phone.FIRE);
            return !soldier.flags[3];
        });
        assertTrue(soldier.health <= 0);
    }

    @Test
    public void healthPickupRefillsTheBar() {
        Actor pickup = Phone.actor(5);
        Phone.place((pickup.posX >> 8) - 30, pickup.posY >> 8);
        // 40 percent, so the refill to 100 can be seen.
        GameScreen.healthPercent = 40;
        Phone.holdUntil(Phone.RIGHT, "the pickup", () -> !pickup.flags[3]);
        Phone.await("the full bar", () -> GameScreen.healthPercent == 100);
    }

    @Test
    public void pauseMenuResumesTogglesSoundAndShowsHelp() {
        Phone.pause(1);
        Phone.await("the game", () -> GameScreen.gameState == 7);
        boolean music = GameScreen.musicOn;
        // Item 3 toggles music and leaves the menu open; DOWN then moves to item 4, the help page.
        Phone.pause(3);
        Phone.await("the sound toggle", () -> GameScreen.musicOn != music);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.await("the help", () -> GameScreen.gameState == 11);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitPauseMenu();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("the game", () -> GameScreen.gameState == 7);
    }

    @Test
    public void equipmentMenuCyclesUnlockedWeaponsOnly() {
        // At level 0 only weapon 0 is unlocked, so with 3 unlocked RIGHT goes from 0 to 3, RIGHT
        // again wraps to 0, and LEFT comes back to 3.
        GameScreen.weaponUnlocked[3] = true;
        Phone.place(200, 799);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("the equipment menu", () -> GameScreen.gameState == 22);
        Phone.press(Phone.RIGHT);
        assertEquals(3, cMIDlet.game.weaponIndex);
        Phone.press(Phone.RIGHT);
        assertEquals(0, cMIDlet.game.weaponIndex);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("the game", () -> GameScreen.gameState == 7);
        assertEquals(3, GameScreen.selectedSlot);
        // The chosen weapon shows in the player's state, 30 for slot 3.
        assertEquals(30, Phone.player().state);
    }

    @Test
    public void deathShowsGameOverAndContinueRestartsTheLevel() {
        meetSoldier();
        // 5 percent, so the soldier's next blow ends the game and the pause menu opens with
        // gameLost set.
        GameScreen.healthPercent = 5;
        Phone.await("游戏失败", () -> GameScreen.gameState == 9 && GameScreen.gameLost);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("the level again", () -> GameScreen.gameState == 7);
        // Continue restarts the level with a full bar and the player back on the lowest floor.
        assertEquals(100, GameScreen.healthPercent);
        assertEquals(799, Phone.player().posY >> 8);
    }

    @Test
    public void sealedDoorStopsThePlayerUntilAKey() {
        Actor door = Phone.actor(9);
        Phone.place((door.posX >> 8) - 40, door.posY >> 8);
        // Walking right stops at the sealed door with its dialog open; the player stays left of
        // it.
        Phone.holdUntil(Phone.RIGHT, "门被封印", () -> GameScreen.doorSealed && GameScreen.showingDialog);
        assertTrue(Phone.player().posX < door.posX);
        Phone.press(Phone.FIRE);
        assertFalse(GameScreen.doorSealed);
        assertEquals(0, door.state);
    }

    @Test
    public void actorPoolFreesTheSlotsItGaveAndAFullPoolSpawnsNothing() {
        // Indexes 0 and 1 are the player's two forms, the ones playerSlot takes, so they are left
        // out. Every other used slot must point at a live actor after the restore.
        Actor[] actors = ActorManager.actors[GameScreen.currentLevel];
        Phone.betweenFrames(() -> {
            try {
                // as a level restarts: the actors from the pool are dropped, and so are their slots
                ActorManager.restore(false);
                for (int slot = 0; slot < 100; slot++) {
                    int index = ActorManager.ids[slot];
                    assertFalse("slot " + slot, ActorManager.used[slot] && index > 1 && actors[index] == null);
                }
                ActorManager.clear();
                ActorManager.reload();
                // With every slot marked used, reloading must not make actor 5 again. The finally
                // block rebuilds the pool for the later tests.
                Arrays.fill(ActorManager.used, true);
                actors[5] = null;
                ActorManager.reload();
                assertNull("no slot for the health pickup", actors[5]);
            } finally {
                ActorManager.clear();
                ActorManager.reload();
            }
        });
        assertNotNull(actors[5]);
    }

    @Test
    public void anActorSavedAndLoadedAgainKeepsItsStairAndFacingBits() {
        // A copy, so the level's own records stay as loaded.
        byte[] data = ActorManager.records[GameScreen.currentLevel].clone();
        int at = ActorManager.offsets[GameScreen.currentLevel][52];
        data[at + 2] |= 16; // the top stair of a flight, turned the other way
        Actor stair = new Actor();
        // Load, save and load again: the second actor shows what save wrote back.
        stair.load(data, at);
        stair.save(data, at);
        Actor again = new Actor();
        again.load(data, at);
        assertTrue(again.stairStep);
        assertEquals(-44, again.facingOffset);
    }

    @Test
    public void framesWithSwappedAxesDrawTheirRegionTurned() {
        // An 8 by 8 blue image with one red pixel at 1,2. The frame's region starts at 1,2, so the
        // red pixel is its top-left corner.
        Image source = Image.createImage(8, 8);
        Graphics pen = source.getGraphics();
        pen.setColor(0x0000FF);
        pen.fillRect(0, 0, 8, 8);
        pen.setColor(0xFF0000);
        pen.fillRect(1, 2, 1, 1);
        Animation animation = new Animation();
        animation.image = source;
        animation.rects = new byte[]{1, 2, 4, 2}; // 4 wide and 2 high, red in its first pixel
        Image screen = Image.createImage(40, 40);
        int[] pixels = new int[40 * 40];
        Phone.betweenFrames(() -> {
            // Transforms 4 to 7 swap the axes, so each draws the 4 by 2 region as 2 by 4 at 20,20.
            // For example, transform 4 has both bits clear, so it fills x 18 to 19 and y 20 to 23,
            // with red at 19,20. Transform 7 fills x 20 to 21 and y 16 to 19, with red at 20,19.
            for (int turn = 4; turn <= 7; turn++) {
                animation.commands = new byte[][]{{0, (byte) turn, 0, 0}};
                // Each transform gets fresh graphics and a white screen, so nothing left from the
                // last draw is counted.
                GameScreen.screenGraphics = screen.getGraphics();
                GameScreen.directGraphics = DirectUtils.getDirectGraphics(GameScreen.screenGraphics);
                GameScreen.screenGraphics.setColor(0xFFFFFF);
                GameScreen.screenGraphics.fillRect(0, 0, 40, 40);
                animation.draw(20, 20, false, false, 0);
                screen.getRGB(pixels, 0, 40, 0, 0, 40, 40);
                // 2 wide and 4 high: it grows left of x 20 unless bit 0 is set, and above y 20 if bit 1 is
                int firstX = (turn & 1) == 0 ? 19 : 20;
                int firstY = (turn & 2) != 0 ? 19 : 20;
                int left = (turn & 1) == 0 ? 18 : 20;
                int top = (turn & 2) != 0 ? 16 : 20;
                for (int y = 0; y < 40; y++) {
                    for (int x = 0; x < 40; x++) {
                        boolean inside = x >= left && x < left + 2 && y >= top && y < top + 4;
                        int expected = x == firstX && y == firstY ? 0xFF0000 : inside ? 0x0000FF : 0xFFFFFF;
                        // The mask drops the alpha byte that getRGB returns.
                        assertEquals("transform " + turn + " at " + x + "," + y, expected, pixels[y * 40 + x] & 0xFFFFFF);
                    }
                }
            }
        });
    }
}
