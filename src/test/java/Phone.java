import org.microemu.app.Headless;

/** Runs the game in MicroEmulator's headless phone and presses its keys as the phone does. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    private static boolean started;

    static synchronized void start() {
        if (!started) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--usesystemclassloader", "cMIDlet"});
            started = true;
        }
    }

    static void frames(int count) {
        try {
            Thread.sleep(75L * count);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void await(String what, Condition condition) {
        for (long end = System.currentTimeMillis() + 60000; !condition.holds(); frames(1)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    /** Holds a key down for the given number of frames. */
    static void hold(int key, int count) {
        await("the keys to unlock", () -> GameScreen.inputLockTimer == 0);
        cMIDlet.game.keyPressed(key);
        frames(count);
        cMIDlet.game.keyReleased(key);
        frames(2);
    }

    static void press(int key) {
        hold(key, 2);
    }

    /** Starts the game and plays through the front screens up to the title menu. */
    static void toMenu() {
        start();
        await("the music question", () -> GameScreen.gameState == 8 && GameScreen.fadeStep == 40);
        press(RIGHT_SOFT);
        await("the title", () -> GameScreen.gameState == 5);
        frames(3);
        press(FIRE);
    }

    /** From the title menu: starts a new game, skips the prologue and closes the opening dialog. */
    static void toLevel() {
        press(FIRE);
        await("the prologue", () -> GameScreen.gameState == 10);
        press(RIGHT_SOFT);
        await("the level", () -> GameScreen.gameState == 7);
        while (GameScreen.showingTutorial) {
            press(FIRE);
        }
    }

    static Actor player() {
        return ActorManager.actors[GameScreen.currentLevel][GameScreen.mapSlot];
    }
}
