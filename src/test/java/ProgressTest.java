/*
 * Plays the story in name order through one shared game, each test starting where the one before
 * it stopped. a takes the sword and opens the first door to level 1. b beats that level's boss,
 * takes its sword and walks back to level 0. c jumps straight to levels 2 to 4 by setting
 * dialogIndex, currentLevel and gameState, then beats each boss. d opens the fifth door and walks
 * through levels 5 to 7 to the ending and back to the title. The helpers fight through Phone's key
 * presses and refill health each round so the player is never the one who falls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The story's path: the sword, the doors, the bosses and their swords, the last levels and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
    /**
     * Indexed by level, 0 unused: the boss's actor index and the floor y the fight is set on.
     */
    private static final int[] BOSS = {0, 60, 34, 4, 26};
    private static final int[] BOSS_FLOOR = {0, 767, 271, 287, 703};

    @BeforeClass
    public static void startTheGame() {
        Phone.toMenu();
        Phone.toLevel();
        Phone.closeDialog();
    }

    /** Walks toward an actor until something happens, closing the dialogs that open on the way. */
    private static void walkTo(Actor target, String what, Phone.Condition done) {
        // Dialogs are closed each round, so one opened on the way does not stop the walk.
        Phone.await(what, () -> {
            Phone.closeDialog();
            Phone.press(target.posX > Phone.player().posX ? Phone.RIGHT : Phone.LEFT);
            return done.holds();
        });
    }

    private static void enterLevel(int level) {
        GameScreen.currentLevel = level;
        // The level load is started by hand by entering state 2 with the wanted level, then play
        // (state 7) is awaited.
        GameScreen.gameState = 2;
        Phone.await("level " + level, () -> GameScreen.gameState == 7);
        Phone.closeDialog();
    }

    private static void fightBoss(int level, int dying) {
        Actor boss = Phone.actor(BOSS[level]);
        Phone.place((boss.posX >> 8) - 24, BOSS_FLOOR[level]);
        // The words may be read before showingDialog is seen, so a rise in dialogIndex counts too.
        int before = GameScreen.dialogIndex;
        walkTo(boss, "the boss's words in level " + level, () -> GameScreen.showingDialog || GameScreen.dialogIndex > before);
        Phone.closeDialog();
        Phone.place((boss.posX >> 8) - 30, BOSS_FLOOR[level]);
        boolean[] shaken = {false};
        Phone.await("the boss's blow and the shaking screen", () -> {
            // The level 1 boss must have shaken the screen before its blow counts; from level 2
            // up, the blow alone is enough.
            shaken[0] |= ActorManager.bounceX > 0;
            return (shaken[0] || level > 1) && GameScreen.healthPercent < 100;
        });
        // Cleared, so only a white flash from this fight ends the wait.
        GameScreen.flashColor = 0;
        int health = boss.health;
        Phone.await("the white flash of a blow", () -> {
            GameScreen.healthPercent = 100;
            Phone.press(Phone.FIRE);
            return GameScreen.flashColor == 0xFFFFFF;
        });
        assertTrue(boss.health < health);
        // One point left, so the next blow kills; dying is the boss's death state for this level.
        boss.health = 1;
        Phone.await("the boss's death", () -> {
            GameScreen.healthPercent = 100;
            Phone.press(Phone.FIRE);
            return boss.state == dying;
        });
        assertTrue(GameScreen.flashing || cMIDlet.game.bossDieFrame >= 0);
        Phone.await("the boss gone", () -> !boss.flags[3]);
    }

    @Test
    public void aSwordOpensTheFirstDoorToLevelOne() {
        Actor sword = Phone.actor(2);
        // The sword's words move dialogIndex to 2, and the door's words move it to 3.
        Phone.place((sword.posX >> 8) - 40, 47);
        walkTo(sword, "the sword", () -> GameScreen.weaponUnlocked[1]);
        // the next round of walkTo may already have read them to the end
        Phone.await("its words", () -> GameScreen.showingDialog || GameScreen.dialogIndex == 2);
        Phone.closeDialog();
        assertEquals(2, GameScreen.dialogIndex);
        Actor door = Phone.actor(9);
        Phone.place((door.posX >> 8) - 40, door.posY >> 8);
        Phone.holdUntil(Phone.RIGHT, "the door's words", () -> GameScreen.showingDialog);
        Phone.closeDialog();
        assertEquals(3, GameScreen.dialogIndex);
        // The door's opening sets nextLevel to 1; the door then reaches state 4.
        Phone.holdUntil(Phone.RIGHT, "the door's opening", () -> GameScreen.nextLevel == 1);
        // the player it sets walking may already have gone through it
        Phone.await("the open door", () -> door.state == 4 || GameScreen.currentLevel == 1);
        Phone.holdUntil(Phone.RIGHT, "level 1", () -> GameScreen.currentLevel == 1 && GameScreen.gameState == 7);
    }

    @Test
    public void bFirstBossFallsAndItsSwordAndExitLeadBack() {
        Phone.closeDialog();
        // State 9 is the level 1 boss's death state.
        fightBoss(1, 9);
        Phone.await("the boss's last words", () -> GameScreen.showingDialog);
        Phone.closeDialog();
        Actor sword = Phone.actor(2);
        Actor exit = Phone.actor(3);
        // the player beside it may already have taken it
        Phone.await("the sword", () -> sword.flags[3] || GameScreen.weaponUnlocked[2]);
        walkTo(sword, "the second weapon", () -> GameScreen.weaponUnlocked[2]);
        Phone.await("the exit", () -> exit.flags[3] || GameScreen.levelCleared || GameScreen.currentLevel == 0);
        walkTo(exit, "the way back", () -> GameScreen.currentLevel == 0 && GameScreen.gameState == 7);
        // Leaving through the exit clears levelCleared again.
        assertFalse(GameScreen.levelCleared);
    }

    @Test
    public void cBossesOfLevelsTwoToFour() {
        // Indexed by level: each boss's death state, and the dialogIndex its meeting words need,
        // e.g. 11 for level 3.
        int[] dying = {0, 0, 7, 6, 7};
        int[] meeting = {0, 0, 7, 11, 15};
        for (int level = 2; level <= 4; level++) {
            Phone.closeDialog();
            GameScreen.dialogIndex = meeting[level];
            enterLevel(level);
            if (level == 2) {
                // Only levels 2 and 4 are checked for their effects, by the first entry of embers
                // and iceSparks becoming 1.
                Phone.await("rising embers", () -> cMIDlet.game.embers[0][0] == 1);
            }
            if (level == 4) {
                Phone.await("ice sparks", () -> cMIDlet.game.iceSparks[0][0] == 1);
            }
            fightBoss(level, dying[level]);
            Actor next = level == 4 ? Phone.actor(3) : Phone.actor(2);
            // Each boss leaves the next weapon: level 2's gives weapon 3.
            int weapon = level + 1;
            Phone.await("the way on", () -> next.flags[3] || GameScreen.weaponUnlocked[weapon] || GameScreen.levelCleared || GameScreen.currentLevel == 0);
        }
        assertTrue(GameScreen.bossDead);
    }

    @Test
    public void dLastDoorLeadsThroughLevelsFiveToSevenToTheEnding() {
        Phone.closeDialog();
        // Weapon 5 and dialogIndex 19 are set so level 0's actor 8 opens to level 5.
        GameScreen.weaponUnlocked[5] = true;
        GameScreen.dialogIndex = 19;
        enterLevel(0);
        Actor door = Phone.actor(8);
        Phone.place((door.posX >> 8) - 40, door.posY >> 8);
        Phone.holdUntil(Phone.RIGHT, "the fifth door's words", () -> GameScreen.showingDialog);
        Phone.closeDialog();
        Phone.holdUntil(Phone.RIGHT, "the fifth door", () -> GameScreen.nextLevel == 5);
        Phone.await("the open door", () -> door.state == 4 || GameScreen.currentLevel == 5);
        Phone.holdUntil(Phone.RIGHT, "level 5", () -> GameScreen.currentLevel == 5 && GameScreen.gameState == 7);
        // Near the level's right end, so walking right carries on into the next level.
        Phone.place(1740, 175);
        Phone.holdUntil(Phone.RIGHT, "level 6", () -> GameScreen.currentLevel == 6 && GameScreen.gameState == 7);
        Phone.place(1380, 207);
        Phone.holdUntil(Phone.RIGHT, "level 7", () -> GameScreen.currentLevel == 7 && GameScreen.gameState == 7);
        Actor lastDoor = Phone.actor(2);
        Phone.place((lastDoor.posX >> 8) - 40, lastDoor.posY >> 8);
        Phone.holdUntil(Phone.RIGHT, "the last door", () -> lastDoor.state >= 1);
        Phone.await("the open door", () -> lastDoor.state == 4);
        Actor boss = Phone.actor(20);
        Phone.place((boss.posX >> 8) - 70, boss.posY >> 8);
        // Meeting the last boss moves dialogIndex to 21.
        walkTo(boss, "the last boss's words", () -> GameScreen.dialogIndex == 21);
        boss.health = 1;
        Phone.await("the last boss's death", () -> {
            GameScreen.healthPercent = 100;
            Phone.closeDialog();
            Phone.press(boss.posX > Phone.player().posX ? Phone.RIGHT : Phone.LEFT);
            Phone.press(Phone.FIRE);
            return GameScreen.levelCleared;
        });
        Phone.await("the last boss's last words", () -> GameScreen.showingDialog || GameScreen.dialogIndex > 21);
        Phone.closeDialog();
        // Walking right from here runs into the ending, state 12; RIGHT_SOFT then skips it to the
        // title.
        Phone.place(1760, 207);
        Phone.holdUntil(Phone.RIGHT, "the ending", () -> GameScreen.gameState == 12);
        Phone.frames(10);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("the title menu", () -> GameScreen.gameState == 5);
    }
}
