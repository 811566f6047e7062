import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsUpToTheMusicQuestion() {
        Phone.start();
        Phone.await("the music question", () -> GameScreen.gameState == 8);
        assertEquals(8, GameScreen.gameState);
    }
}
