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

    /** Holds a key for the given number of frames. */
    static void hold(int key, int count) {
        cMIDlet.game.keyPressed(key);
        frames(count);
        cMIDlet.game.keyReleased(key);
        frames(2);
    }

    static void press(int key) {
        hold(key, 2);
    }
}
