/*
 * The constructor stores the MIDlet and creates the GameScreen; startApp resumes its display, and
 * destroyApp clears it before reporting destruction.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
   static cMIDlet instance;
   static GameScreen game;

   public cMIDlet() {
      instance = this;
      game = new GameScreen();
   }

   public void destroyApp(boolean unconditional) {
      GameScreen.clearDisplay();
      this.notifyDestroyed();
   }

   public void pauseApp() {
   }

   public void startApp() {
      game.resumeDisplay();
   }
}
