/*
 * Drives one running game, started once for the class and left at the main menu with music off, to
 * check combos, rage, power-ups, dialogs, the boss scene, the fight area's view lock and the debug
 * keys. Each test starts level 0 and acts through key presses and timed walks. It reads and writes
 * fields of the game's classes by name through Game. Most waits poll a field against a wall-clock
 * deadline, so a stuck game fails instead of hanging. Because every test shares that one game,
 * backToMenu leaves play after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs: combos, rage, power-ups, dialogs, scenes, the fight area's lock and the debug views. */
public class HooksTest {
    @BeforeClass
    public static void startAtTheMenu() throws Exception {
        // The game starts only once, so any field a test sets stays set for the later tests unless
        // startLevel resets it.
        Game.start();
        Game.toMainMenu(false);
    }

    @After
    public void backToMenu() throws Exception {
        // JUnit runs this even after a failed assertion, so the next test's startLevel never
        // begins in the middle of play.
        Game.leavePlay();
    }

    private static boolean flag(String cls, String name) throws Exception {
        // A field that does not hold a Boolean throws ClassCastException here, which fails the
        // calling test.
        return ((Boolean) Game.get(cls, name)).booleanValue();
    }

    private static void beInvincible() throws Exception {
        // 1 << 20 = 1048576, a count large enough that the timer is not expected to run out while
        // a test runs.
        Game.set("Actor", "invincibleTimer", Integer.valueOf(1 << 20));
    }

    /** Beats the stage's enemies and walks on to the next stage. */
    private static void skipStage() throws Exception {
        Game.beatStage();
        Game.walkToExit();
        // Waits until the game is back in state 10, the state that play runs in, so the caller can
        // act on the new stage.
        Game.waitState(10, 10);
    }

    @Test
    public void quickHitsMakeACombo() throws Exception {
        Game.startLevel(0);
        beInvincible();
        Game.walkRight(2500);
        boolean popUp = false;
        long end = System.currentTimeMillis() + 20000;
        // The loop ends at the first kill or after 20000 ms, and the assertions below then check
        // the combo built up on the way.
        while (Game.getInt("Actor", "killCount") == 0 && System.currentTimeMillis() < end) {
            Game.tap(Game.FIRE);
            // A pop-up shows only until a shared 24-frame count runs out; start it over.
            Game.set("GameCanvas", "flashTimer", Integer.valueOf(0));
            // Polls 30 times at 10 ms apart after each tap, and ORs the results, so a pop-up seen
            // even once keeps popUp true.
            for (int i = 0; i < 30; i++) {
                popUp |= flag("GameCanvas", "flashA");
                Thread.sleep(10);
            }
        }
        assertTrue(Game.getInt("Actor", "comboCount") >= 3);
        assertTrue(Game.getInt("Actor", "comboBonus") > 0);
        assertTrue(popUp);
    }

    @Test
    public void fullEnergyLetsTheRageOut() throws Exception {
        Game.startLevel(0);
        // 2000 is the energy value this test treats as full; key '3' must then start the rage
        // timer and spend some of that energy.
        Game.set("Actor", "energy", Integer.valueOf(2000));
        Game.press('3');
        assertTrue(Game.getInt("Actor", "rageTimer") > 0);
        assertTrue(Game.getInt("Actor", "energy") < 2000);
    }

    @Test
    public void powerUpsRaiseAttackAndHeal() throws Exception {
        Game.startLevel(0);
        beInvincible();
        // Starting from 10 health makes a heal visible as a rise above 10.
        Game.set("Actor", "health", Integer.valueOf(10));
        boolean bonus = false;
        boolean heal = false;
        // This makes at most 40 steps of 150, stopping early at the first heal flash; the bonus
        // flash only has to have appeared at some step.
        for (int i = 0; i < 40 && !heal; i++) {
            Game.walkRight(150);
            bonus |= flag("Actor", "bonusFlash");
            heal |= flag("GameCanvas", "flashB");
        }
        assertTrue(bonus && heal);
        assertTrue(flag("Actor", "powerUpActive") && flag("Actor", "powerUpAttack"));
        assertTrue(Game.getInt("Actor", "health") > 10);
    }

    @Test
    public void aTriggerOpensADialogThatRightSoftCloses() throws Exception {
        Game.startLevel(0);
        Game.hold(Game.RIGHT, 2000);
        assertTrue(flag("GameCanvas", "dialogOpen"));
        // 72 is the text index that this trigger's dialog is expected to show.
        assertEquals(72, Game.getInt("GameCanvas", "dialogTextIndex"));
        Game.press(Game.SOFT_LEFT);
        // SOFT_LEFT leaves the dialog open, and the state stays 10.
        assertEquals(10, Game.state());
        // This dialog takes one extra press.
        Game.press(Game.SOFT_RIGHT);
        assertTrue(flag("GameCanvas", "dialogOpen"));
        Game.press(Game.SOFT_RIGHT);
        assertTrue(!flag("GameCanvas", "dialogOpen"));
    }

    @Test
    public void aTriggerStartsTheBossScene() throws Exception {
        Game.startLevel(0);
        // Two stage skips bring the player to the stage whose trigger the loop below walks into.
        skipStage();
        skipStage();
        beInvincible();
        long end = System.currentTimeMillis() + 20000;
        // One 20-second deadline covers both the wait for the scene to start and the wait for it
        // to end.
        while (!flag("GameCanvas", "sceneRunning")) {
            assertTrue("no scene", System.currentTimeMillis() < end);
            Game.hold(Game.RIGHT, 100);
        }
        assertNotNull(Game.get("GameCanvas", "groupActor"));
        int camera = 0;
        while (flag("GameCanvas", "sceneRunning")) {
            assertTrue("the scene does not end", System.currentTimeMillis() < end);
            // This keeps the largest cameraX seen during the scene, because the camera may pan
            // back before the scene ends.
            camera = Math.max(camera, Game.getInt("GameCanvas", "cameraX"));
            Thread.sleep(20);
        }
        assertTrue(camera > 500);
        // The positions carry 8 fractional bits, so >> 8 gives whole units; posX must equal 440 <<
        // 8 = 112640 up to 255.
        assertEquals(440, Game.playerInt("posX") >> 8);
        assertEquals(260, Game.playerInt("posY") >> 8);
    }

    @Test
    public void aFightAreaLocksTheViewUntilItsEnemiesAreBeaten() throws Exception {
        Game.startLevel(0);
        skipStage();
        beInvincible();
        long end = System.currentTimeMillis() + 30000;
        // A lockX of 0 means there is no lock, so the player walks on until a fight area sets it.
        while (Game.getInt("GameCanvas", "lockX") == 0) {
            assertTrue("no fight area", System.currentTimeMillis() < end);
            Game.walkRight(150);
        }
        int lockX = Game.getInt("GameCanvas", "lockX");
        Game.walkRight(1000);
        // 240 is the screen width used elsewhere in these tests, so the right edge of the view
        // must stay within 8 of lockX even after walking on.
        assertTrue(Game.getInt("GameCanvas", "cameraX") + 240 <= lockX + 8);
        // A high attack power shortens the fight; the lock must clear back to 0 before the
        // deadline.
        Game.set("Actor", "attackPower", Integer.valueOf(100));
        while (Game.getInt("GameCanvas", "lockX") != 0) {
            assertTrue("the view stays locked", System.currentTimeMillis() < end);
            Game.press(Game.FIRE);
        }
    }

    @Test
    public void debugKeysEnterAndLeaveTheDebugViews() throws Exception {
        Game.startLevel(0);
        // Key '9' toggles between state 10 and state -1, and the player can still be moved in
        // state -1. Key '7' does the same with state 40.
        Game.press('9');
        assertEquals(-1, Game.state());
        int x = Game.playerInt("posX");
        Game.hold(Game.RIGHT, 300);
        assertTrue(Game.playerInt("posX") > x);
        Game.press('9');
        assertEquals(10, Game.state());
        Game.press('7');
        assertEquals(40, Game.state());
        Game.press('7');
        assertEquals(10, Game.state());
    }
}
