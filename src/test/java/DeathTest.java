import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job: at no health the game asks whether to continue, and continuing restarts the level. */
public class DeathTest {
    /** Lets the enemies ahead beat a player with one health point left. */
    private static void die() throws Exception {
        Game.set("Actor", "health", Integer.valueOf(1));
        Game.walkRight(2500);
        Game.waitState(41, 30);
    }

    @Test
    public void continuingRestartsTheLevelFromItsFirstStage() throws Exception {
        Game.start();
        Game.toMainMenu(false);
        // 新的冒险: the story, then the first level.
        Game.select(1);
        Game.waitState(43, 2);
        Game.press(Game.FIRE);
        Game.waitState(10, 10);
        Game.beatStage();
        Game.walkToExit();
        Game.waitState(10, 10);
        assertEquals(1, Game.getInt("GameCanvas", "stageIndex"));

        die();
        Game.press(Game.FIRE);
        Game.waitState(10, 10);
        assertEquals(0, Game.getInt("GameCanvas", "stageIndex"));
        assertEquals(40, ((int[]) Game.get("GameCanvas", "layerCols"))[0]);
        assertEquals(Game.getInt("Actor", "maxHealth"), Game.getInt("Actor", "health"));

        die();
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(7, 2);
    }
}
