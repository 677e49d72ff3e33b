/*
 * Drives the packed game through Game's emulator helpers to check how it quits. Two tests take a
 * way out and then look in Game.messages for the info address. The third sets the unlocked level
 * and high scores, quits, starts again and reads both back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs: the ways out hand the info address to the phone, and quitting keeps the progress. */
public class ExitTest {
    private static final String INFO = "http://wap.example.com/games";

    /**
     * Uses endsWith, so a message with text before the address still counts.
     */
    private static boolean infoRequested() {
        for (int i = 0; i < Game.messages.size(); i++) {
            if (((String) Game.messages.elementAt(i)).endsWith(INFO)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void exitScreenFireOpensTheInfoAddressAndQuits() throws Exception {
        // Clearing first stops a message left by an earlier test from passing this one.
        Game.messages.clear();
        Game.start();
        Game.toMainMenu(false);
        Game.select(6);
        Game.waitState(42, 2);
        Game.press(Game.SOFT_LEFT);
        Game.waitState(47, 2);
        Game.press(Game.FIRE);
        Game.waitQuit();
        // Worker makes the request on its own thread, so this pause gives it time to reach
        // messages.
        Thread.sleep(300);
        assertTrue(infoRequested());
    }

    @Test
    public void mainMenuRightSoftOpensTheInfoAddressAndQuits() throws Exception {
        Game.messages.clear();
        Game.start();
        Game.toMainMenu(false);
        Game.press(Game.SOFT_RIGHT);
        Game.waitQuit();
        Thread.sleep(300);
        assertTrue(infoRequested());
    }

    @Test
    public void quittingKeepsUnlockedLevelAndHighScoresForTheNextStart() throws Exception {
        Game.start();
        Game.toMainMenu(false);
        Game.set("GameCanvas", "levelUnlocked", Integer.valueOf(3));
        Game.set("GameCanvas", "highScores", new int[] {900, 700, 1234, 0, 0, 0});
        Game.select(6);
        Game.press(Game.SOFT_LEFT);
        Game.waitState(47, 2);
        Game.press(Game.SOFT_RIGHT);
        Game.waitQuit();

        // Reading the values after a second start checks that they outlived the quit.
        Game.start();
        Game.toMainMenu(false);
        assertEquals(3, ((Integer) Game.get("GameCanvas", "levelUnlocked")).intValue());
        assertArrayEquals(new int[] {900, 700, 1234, 0, 0, 0}, (int[]) Game.get("GameCanvas", "highScores"));
    }
}
