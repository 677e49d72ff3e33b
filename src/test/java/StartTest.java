import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: the game loads, asks for sound, plays the intro and the title, and opens the menu. */
public class StartTest {
    @Test
    public void loadsAsksForSoundPlaysIntroAndOpensTheMenu() throws Exception {
        Game.start();
        Game.waitState(45, 20);
        assertEquals(16, ((Object[]) Game.get("GameCanvas", "sprites")).length);
        assertEquals("继续游戏", ((String[]) Game.get("GameCanvas", "strings"))[44]);

        Game.toMainMenu(true);
        assertTrue(((Boolean) Game.get("GameCanvas", "musicOn")).booleanValue());
        assertEquals(0, ((Integer) Game.get("GameCanvas", "currentTrack")).intValue());
    }
}
