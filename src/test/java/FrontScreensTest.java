/*
 * Walks a new player's path from phone start to exit: start-up and the music question, the title,
 * the menu's sound, help and publisher pages, a new game's prologue, and the exit. The methods run
 * in name order and share one running game through Phone and GameScreen's static fields, so each
 * test starts where the one before it stopped. For example, b expects the menu arrow on item 1,
 * where a's last FIRE left it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The screens before the first level, in the order a new player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontScreensTest {
    /**
     * Steps the arrow down until it rests on the wanted item, then picks it.
     */
    private static void choose(int item) {
        while (GameScreen.menuSelect != item) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void a_startAsksForMusicThenLoadsTheTitle() {
        Phone.start();
        Phone.await("the logos", () -> GameScreen.gameState == 1);
        Phone.await("the king", () -> GameScreen.gameState == 3);
        // Answers only once fadeStep reaches 40, as Phone.toMenu also waits.
        Phone.await("the music question", () -> GameScreen.gameState == 8 && GameScreen.fadeStep == 40);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(GameScreen.musicOn);
        Phone.await("the loading bar", () -> GameScreen.gameState == 6);
        // Play waits for splashPhase 1 before FIRE, and that FIRE moves it to 2, which opens the
        // menu with item 1 chosen.
        Phone.await("the title", () -> GameScreen.gameState == 5 && cMIDlet.game.splashPhase == 1);
        assertTrue("/a.bin is read", ActorManager.sprites.length >= 30);
        Phone.press(Phone.FIRE);
        assertEquals(2, cMIDlet.game.splashPhase);
    }

    @Test
    public void b_menuArrowMovesAndSoundPageToggles() {
        Phone.press(Phone.DOWN);
        assertEquals(2, GameScreen.menuSelect);
        // The arrow wraps: from 2, UP gives 1 and then 5.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(5, GameScreen.menuSelect);
        choose(2);
        assertEquals(11, GameScreen.gameState);
        assertEquals(2, GameScreen.menuPage);
        // a left music on, so FIRE here turns it off.
        Phone.press(Phone.FIRE);
        assertFalse(GameScreen.musicOn);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(GameScreen.musicOn);
        // The status text changes on a later frame, so it is awaited, not asserted.
        Phone.await("音乐:开启", () -> "音乐:开启".equals(GameScreen.musicStatus));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, GameScreen.gameState);
    }

    @Test
    public void c_helpPagesTurnAndPublisherPageShows() {
        choose(3);
        assertEquals(3, GameScreen.menuPage);
        Phone.press(Phone.DOWN);
        // Pages turn on a later frame; DOWN and FIRE go forward, UP back.
        Phone.await("page 2", () -> GameScreen.helpPage == 1);
        Phone.press(Phone.FIRE);
        Phone.await("page 3", () -> GameScreen.helpPage == 2);
        Phone.press(Phone.UP);
        Phone.await("page 2 again", () -> GameScreen.helpPage == 1);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, GameScreen.gameState);
        assertEquals(0, GameScreen.helpPage);
        choose(4);
        assertEquals(4, GameScreen.menuPage);
        assertEquals(11, GameScreen.gameState);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, GameScreen.gameState);
    }

    @Test
    public void d_newGameScrollsThePrologueAndSkipsToTheLevel() {
        choose(1);
        assertEquals(10, GameScreen.gameState);
        // About 750 ms, ten frames of 75 ms, of the prologue scrolling before it is skipped.
        Phone.frames(10);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("the level load", () -> GameScreen.gameState == 2);
    }

    @Test
    public void e_exitEndsTheMidlet() {
        // Relies on d having started the level.
        Phone.await("the level", () -> GameScreen.gameState == 7);
        Phone.closeDialog();
        Phone.pause(2);
        Phone.await("the title menu", () -> GameScreen.gameState == 5);
        choose(5);
        Phone.await("the end", () -> GameScreen.gameState == 0);
    }
}
