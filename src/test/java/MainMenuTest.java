/*
 * Checks each of the seven main menu items, indexes 0 to 6, by selecting it, waiting for its state
 * and going back with SOFT_RIGHT to state 7. It also checks the cursor's wrap, the hidden key
 * sequence and where the level-select highlight is drawn. All tests share one game started with
 * music off, and backToMenu restores the menu between them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs: every main menu item, the hidden sequence and the level-select highlight. */
public class MainMenuTest {
    @BeforeClass
    public static void startWithMusicOff() throws Exception {
        Game.start();
        Game.toMainMenu(false);
        // soundItemTogglesMusic counts on music starting off, so that FIRE turns it on.
        assertFalse(((Boolean) Game.get("GameCanvas", "musicOn")).booleanValue());
    }

    /** Brings the menu back after a test that failed elsewhere, so the next one starts there. */
    @After
    public void backToMenu() throws Exception {
        Game.toMenu();
    }

    private static int menuIndex() throws Exception {
        return ((Integer) Game.get("GameCanvas", "menuIndex")).intValue();
    }

    private static boolean musicOn() throws Exception {
        return ((Boolean) Game.get("GameCanvas", "musicOn")).booleanValue();
    }

    /** Counts white pixels in the screen rows from y0 to y1. */
    private static int whiteIn(int y0, int y1) throws Exception {
        int[] screen = Game.screen();
        int count = 0;
        // Rows are 240 pixels wide and stored one after another, so whiteIn(220, 240) scans
        // indexes 52800 to 57599, which is 4800 pixels.
        for (int i = y0 * 240; i < y1 * 240; i++) {
            // Only an exact 0xffffff value counts as white.
            if (screen[i] == 0xffffff) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void cursorWrapsBothWays() throws Exception {
        Game.press(Game.UP);
        // Moving up from index 0 wraps to 6, the last of the seven items.
        assertEquals(6, menuIndex());
        Game.press(Game.DOWN);
        assertEquals(0, menuIndex());
    }

    @Test
    public void levelSelectOffersUnlockedLevelsAndHighlightsTheChosenOne() throws Exception {
        // With six levels unlocked, moving up from entry 0 wraps to entry 5.
        Game.set("GameCanvas", "levelUnlocked", Integer.valueOf(6));
        Game.select(0);
        Game.waitState(8, 2);
        Game.press(Game.UP);
        assertEquals(5, menuIndex());
        // The sixth entry stands at y 220; its white highlight must stand there too.
        assertTrue(whiteIn(220, 240) > 0);
        // No white must show in the 20 rows below the highlight, so it must not sit one entry too
        // low.
        assertEquals(0, whiteIn(240, 260));

        // The unlocked count is lowered to 1 while the list is open, and after two presses down
        // the cursor must be at 0.
        Game.set("GameCanvas", "levelUnlocked", Integer.valueOf(1));
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(0, menuIndex());
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(7, 2);
    }

    @Test
    public void storyScrollsAndReturns() throws Exception {
        Game.select(1);
        Game.waitState(43, 2);
        int y = ((Integer) Game.get("GameCanvas", "creditY")).intValue();
        Thread.sleep(500);
        // creditY must fall within 500 ms, meaning the story text moves up the screen.
        assertTrue(((Integer) Game.get("GameCanvas", "creditY")).intValue() < y);
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(7, 2);
    }

    @Test
    public void soundItemTogglesMusic() throws Exception {
        Game.select(2);
        Game.waitState(18, 2);
        Game.press(Game.FIRE);
        assertTrue(musicOn());
        Game.press(Game.SOFT_LEFT);
        // FIRE turns the music on and SOFT_LEFT turns it off again, without leaving the page.
        assertFalse(musicOn());
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(7, 2);
    }

    @Test
    public void settingsOpenTheHelpPagesAndTheTextPage() throws Exception {
        Game.select(3);
        Game.waitState(27, 2);
        Game.press(Game.FIRE);
        Game.waitState(29, 2);
        Game.press(Game.SOFT_LEFT);
        // SOFT_LEFT on the help page in state 29 moves to helpPage 1.
        assertEquals(1, ((Integer) Game.get("GameCanvas", "helpPage")).intValue());
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(27, 2);
        // The second settings item opens state 30, and SOFT_RIGHT goes back one level at a time,
        // to 27 and then to 7.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitState(30, 2);
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(27, 2);
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(7, 2);
    }

    @Test
    public void highScoresAreShownSorted() throws Exception {
        // highScores is set unsorted; after about 200 ms on the page, the same field must hold it
        // sorted from high to low.
        Game.set("GameCanvas", "highScores", new int[] {5, 40, 10, 30, 20, 0});
        Game.select(4);
        Game.waitState(28, 2);
        Thread.sleep(200);
        assertArrayEquals(new int[] {40, 30, 20, 10, 5, 0}, (int[]) Game.get("GameCanvas", "highScores"));
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(7, 2);
    }

    @Test
    public void aboutPageReturns() throws Exception {
        Game.select(5);
        Game.waitState(6, 2);
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(7, 2);
    }

    @Test
    public void exitQuestionCanBeDeclined() throws Exception {
        Game.select(6);
        Game.waitState(42, 2);
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(7, 2);
    }

    @Test
    public void hiddenSequenceOpensLevelSelect() throws Exception {
        // UP, UP, RIGHT, RIGHT pressed at the menu opens level select, state 8.
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.waitState(8, 2);
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(7, 2);
    }
}
