/*
 * Starts the game with music on and checks that level 0 loads from level select with its track and
 * layer size. It also checks that the player walks, stops at walls and is followed by the camera.
 * Other tests check that enemies strike and fall, and that randomInt keeps to its bounds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs: a level loads from level select, and it plays: walking, walls, camera, fighting. */
public class LevelTest {
    @BeforeClass
    public static void startWithMusicOn() throws Exception {
        Game.start();
        // Music is on so that loading the level can switch currentTrack from 0 to the level's
        // track, 1.
        Game.toMainMenu(true);
    }

    @After
    public void backToMenu() throws Exception {
        Game.leavePlay();
    }

    @Test
    public void levelSelectLoadsTheLevelWithItsMusic() throws Exception {
        Game.select(0);
        Game.waitState(8, 2);
        Game.press(Game.FIRE);
        Game.waitState(9, 2);
        // This loop has no deadline: if levelCounter never leaves 0, the test waits forever.
        while (Game.getInt("GameCanvas", "levelCounter") == 0) {
            Thread.sleep(10);
        }
        Game.waitState(10, 10);
        Thread.sleep(200);
        assertNotNull(Game.player());
        assertEquals(1, Game.getInt("GameCanvas", "currentTrack"));
        // 40 is the column count of the first layer that this level's first stage is expected to
        // have.
        assertEquals(40, ((int[]) Game.get("GameCanvas", "layerCols"))[0]);
    }

    @Test
    public void playerWalksUntilWallsAndTheCameraFollows() throws Exception {
        Game.startLevel(0);
        Game.set("Actor", "invincibleTimer", Integer.valueOf(1 << 20));
        int x = Game.playerInt("posX");
        Game.walkRight(2500);
        // 100 << 8 = 25600, which is 100 whole units in the 8-fractional-bit position.
        assertTrue(Game.playerInt("posX") > x + (100 << 8));
        assertTrue(Game.getInt("GameCanvas", "cameraX") > 0);

        // Holding up for 2000 ms must stop the feet between 192 and 200 and not beyond.
        Game.hold(Game.UP, 2000);
        // The wall above the floor band stops the feet in its first free row.
        assertTrue(Game.playerInt("posY") >> 8 > 192);
        assertTrue(Game.playerInt("posY") >> 8 < 200);
        Game.hold(Game.LEFT, 4000);
        // Holding left for 4000 ms must leave the player between 16 and 32, with the camera back
        // within 3 of 0.
        assertTrue(Game.playerInt("posX") >> 8 > 16);
        assertTrue(Game.playerInt("posX") >> 8 < 32);
        assertTrue(Game.getInt("GameCanvas", "cameraX") <= 3);
        Game.tap('1');
        Thread.sleep(150);
        assertTrue(Game.getInt("Actor", "jumpTimer") > 0);
        // The next test waits to be struck, which a long invincibility timer would prevent if it
        // carried over to it.
        Game.set("Actor", "invincibleTimer", Integer.valueOf(0));
    }

    @Test
    public void enemiesComeAndStrikeAndFallToFire() throws Exception {
        Game.startLevel(0);
        Game.walkRight(2500);
        long end = System.currentTimeMillis() + 20000;
        // The loop waits, for at most 20 s, until an enemy lowers health below its maximum.
        while (Game.getInt("Actor", "health") == Game.getInt("Actor", "maxHealth")) {
            assertTrue("no enemy struck", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        int energy = Game.getInt("Actor", "energy");
        while (Game.getInt("Actor", "killCount") == 0) {
            assertTrue("no enemy fell", System.currentTimeMillis() < end);
            // Health is refilled before each press so the player survives while firing; the kill
            // must raise energy.
            Game.set("Actor", "health", Integer.valueOf(100));
            Game.press(Game.FIRE);
        }
        assertTrue(Game.getInt("Actor", "energy") > energy);
    }

    @Test
    public void randomNumbersStayWithinTheirBounds() throws Exception {
        boolean low = false;
        boolean high = false;
        for (int i = 0; i < 300; i++) {
            // randomInt is called by reflection with bounds 8 and 16, and both ends must count as
            // results: across 300 draws, 8 and 16 must each appear at least once.
            int n = ((Integer) Game.call("GameCanvas", "randomInt", new Class[] {int.class, int.class},
                    new Object[] {Integer.valueOf(8), Integer.valueOf(16)})).intValue();
            assertTrue(n >= 8 && n <= 16);
            low |= n == 8;
            high |= n == 16;
        }
        assertTrue(low && high);
    }
}
