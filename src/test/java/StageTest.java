import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs: stage change at the exit, level end with its results, and the ending after level 6. */
public class StageTest {
    @BeforeClass
    public static void startAtTheMenu() throws Exception {
        Game.start();
        Game.toMainMenu(false);
    }

    /** Beats the stage's enemies and walks to the exit, which ends the stage. */
    private static void clearStage() throws Exception {
        Game.beatStage();
        Game.walkToExit();
    }

    /** Gives the results a score through the combo bonus, then returns the grade's pixels. */
    private static int[] gradeFor(int score) throws Exception {
        int bonus = Game.getInt("Actor", "comboBonus") + score - Game.getInt("GameCanvas", "scoreRaw");
        Game.set("Actor", "comboBonus", Integer.valueOf(bonus));
        Thread.sleep(300);
        assertEquals(score, Game.getInt("GameCanvas", "scoreRaw"));
        int[] screen = Game.screen();
        int[] grade = new int[40 * 60];
        for (int y = 0; y < 40; y++) {
            System.arraycopy(screen, (190 + y) * 240 + 165, grade, y * 60, 60);
        }
        return grade;
    }

    @Test
    public void stagesChangeAtTheExitAndTheLevelEndsWithResults() throws Exception {
        Game.toMenu();
        Game.set("GameCanvas", "levelUnlocked", Integer.valueOf(1));
        Game.startLevel(0);
        Game.set("Actor", "invincibleTimer", Integer.valueOf(1 << 20));
        Game.walkRight(12000);
        // The exit waits for the stage's enemies.
        assertEquals(10, Game.state());
        assertTrue(Game.playerInt("posX") >> 8 > 40 * 16 - 64);

        clearStage();
        Game.waitState(39, 5);
        Game.waitState(10, 5);
        assertEquals(1, Game.getInt("GameCanvas", "stageIndex"));
        assertEquals(48, ((int[]) Game.get("GameCanvas", "layerCols"))[0]);
        clearStage();
        Game.waitState(10, 10);
        clearStage();
        Game.waitState(31, 5);
        // Each grade runs from its threshold up to the next one, with no gaps.
        int[] gradeA = gradeFor(700);
        assertFalse(Arrays.equals(gradeA, gradeFor(0)));
        assertArrayEquals(gradeA, gradeFor(900));
        assertArrayEquals(gradeA, gradeFor(600));
        assertArrayEquals(gradeFor(550), gradeFor(500));
        assertArrayEquals(gradeFor(300), gradeFor(200));
        assertArrayEquals(gradeFor(150), gradeFor(100));

        Game.press(Game.SOFT_LEFT);
        Game.waitState(10, 15);
        assertEquals(1, Game.getInt("GameCanvas", "levelIndex"));
        assertEquals(2, Game.getInt("GameCanvas", "levelUnlocked"));
        int total = Game.getInt("GameCanvas", "totalScore");
        assertTrue(total > 0);
        assertEquals(total, ((int[]) Game.get("GameCanvas", "highScores"))[5]);
    }

    @Test
    public void theLastLevelEndsWithTheEnding() throws Exception {
        Game.toMenu();
        Game.startLevel(5);
        clearStage();
        Game.waitState(10, 10);
        clearStage();
        Game.waitState(31, 5);
        Game.press(Game.SOFT_LEFT);
        Game.waitState(44, 5);
        Game.press(Game.FIRE);
        Game.waitState(7, 5);
    }
}
