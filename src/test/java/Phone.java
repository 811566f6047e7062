import org.microemu.app.Headless;

/** Runs the game in MicroEmulator's headless phone and presses its keys as the phone does. */
final class Phone {
    /**
     * These are the negative codes that the game's keyPressed and keyReleased receive.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    private static boolean started;

    static synchronized void start() {
        // The emulator is launched once per JVM. Later calls return at once.
        if (!started) {
            // This is set before the emulator starts, so AWT never opens a window.
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--usesystemclassloader", "cMIDlet"});
            started = true;
        }
    }

    static void frames(int count) {
        try {
            // A frame is taken as 75 ms, so frames(10) sleeps 750 ms.
            Thread.sleep(75L * count);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void await(String what, Condition condition) {
        // Waits up to 60 s, polling as fast as it can. A condition that presses keys presses once
        // per poll, which is how the walking loops step.
        for (long end = System.currentTimeMillis() + 60000; !condition.holds(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.yield();
        }
    }

    /** Holds a key down for the given number of frames. */
    static void hold(int key, int count) {
        // A key pressed while input is locked would be lost.
        await("the keys to unlock", () -> GameScreen.inputLockTimer == 0);
        cMIDlet.game.keyPressed(key);
        // a frame takes the key in, unless the game locked the keys first
        await("the key's press", () -> GameScreen.prevKeys != 0 || GameScreen.keysDown == 0 || GameScreen.gameState == 0);
        frames(count);
        cMIDlet.game.keyReleased(key);
        // At gameState 0 the MIDlet has ended, so nothing reads the key.
        await("the key's release", () -> GameScreen.prevKeys == 0 || GameScreen.gameState == 0);
    }

    static void press(int key) {
        hold(key, 1);
    }

    /** Holds a key down until something happens. */
    static void holdUntil(int key, String what, Condition condition) {
        await("the keys to unlock", () -> GameScreen.inputLockTimer == 0);
        cMIDlet.game.keyPressed(key);
        try {
            await(what, condition);
        } finally {
            // The key is released even after a timeout, so no later test starts with it held.
            cMIDlet.game.keyReleased(key);
            await("the key's release", () -> GameScreen.prevKeys == 0 || GameScreen.gameState == 0);
        }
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

    /** From the title menu: starts a new game and skips the prologue to the level's opening dialog. */
    static void toLevel() {
        press(FIRE);
        await("the prologue", () -> GameScreen.gameState == 10);
        press(RIGHT_SOFT);
        await("the level", () -> GameScreen.gameState == 7);
    }

    static void closeDialog() {
        // Each press first waits for the keys to unlock. The loop ends only when the dialog hides.
        while (GameScreen.showingDialog) {
            press(FIRE);
        }
    }

    /** Opens the pause menu and chooses an item (1 返回游戏 .. 5 退出游戏). */
    static void pause(int item) {
        press(LEFT_SOFT);
        awaitPauseMenu();
        while (GameScreen.menuSelect != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Runs a piece between two frames: the game's frames wait for it, so that none runs beside it. */
    static void betweenFrames(Runnable piece) {
        GameScreen.hidden = true;
        // Two frame lengths give a frame that is already running time to finish.
        frames(2);
        try {
            piece.run();
        } finally {
            GameScreen.hidden = false;
        }
    }

    /** Puts the player at a spot of the current level, full of health, and lets the camera follow. */
    static void place(int x, int y) {
        // a frame that is moving the player would write back the spot it had read
        betweenFrames(() -> {
            GameScreen.healthPercent = 100;
            player().posX = x << 8;
            player().posY = y << 8;
        });
        // This holds the last scrollX, the last scrollY, the number of still frames in a row, and
        // the frames waited. Starting at -1, the first frame never counts as still.
        int[] last = {-1, -1, 0, 0};
        await("the camera", () -> {
            GameScreen.healthPercent = 100;
            frames(1);
            boolean still = last[0] == ActorManager.scrollX && last[1] == ActorManager.scrollY;
            last[0] = ActorManager.scrollX;
            last[1] = ActorManager.scrollY;
            last[2] = still ? last[2] + 1 : 0;
            // The wait ends after 8 still frames in a row, or after 60 frames in all.
            return last[2] >= 8 || ++last[3] > 60; // a shaking screen never stands still
        });
    }

    static Actor actor(int index) {
        return ActorManager.actors[GameScreen.currentLevel][index];
    }

    /** Waits until the pause menu has slid open and takes keys. */
    static void awaitPauseMenu() {
        await("the pause menu", () -> GameScreen.gameState == 9
                && (GameScreen.gameLost || cMIDlet.game.scrollOffset >= GameScreen.fontHeight * GameScreen.menuItems.length / 2));
    }

    static Actor player() {
        return ActorManager.actors[GameScreen.currentLevel][GameScreen.playerSlot];
    }
}
