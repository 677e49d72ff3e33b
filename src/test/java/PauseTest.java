/*
 * Checks every pause menu item from level 0 with music on, and checks that hiding the canvas
 * pauses play. pauseAndSelect pauses from play, waits for state 11 and picks an item. Each item's
 * page or question is left back to the pause menu, or out of play for items 4 and 5.
 */
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job: every item of the pause menu, and hiding the canvas pauses play. */
public class PauseTest {
    /** Opens the pause menu and selects item index of it. */
    private static void pauseAndSelect(int index) throws Exception {
        // Leaving a sub-page returns to the pause menu, state 11, so the pause key is pressed only
        // from play.
        if (Game.state() == 10) {
            Game.press(Game.SOFT_LEFT);
        }
        Game.waitState(11, 2);
        Game.select(index);
    }

    @Test
    public void everyPauseItemWorks() throws Exception {
        Game.start();
        Game.toMainMenu(true);
        Game.startLevel(0);

        pauseAndSelect(0);
        Game.waitState(10, 2);

        Display display = Display.getDisplay(Game.midlet);
        Displayable canvas = display.getCurrent();
        // Showing a Form in place of the canvas hides it, and the game must move to pause state
        // 11; the canvas is then put back.
        display.setCurrent(new Form("call"));
        Game.waitState(11, 2);
        display.setCurrent(canvas);

        pauseAndSelect(1);
        Game.waitState(18, 2);
        // Music was turned on at the start, so FIRE on the sound page must turn it off.
        Game.press(Game.FIRE);
        assertFalse(((Boolean) Game.get("GameCanvas", "musicOn")).booleanValue());
        Game.press(Game.SOFT_RIGHT);

        pauseAndSelect(2);
        Game.waitState(27, 2);
        Game.press(Game.SOFT_RIGHT);

        pauseAndSelect(3);
        // Item 3 passes through state 9 and then returns to play.
        Game.waitState(9, 2);
        Game.waitState(10, 10);

        pauseAndSelect(4);
        // Item 4 asks a question in state 49: SOFT_RIGHT declines it and SOFT_LEFT accepts, which
        // leads to the menu, state 7.
        Game.waitState(49, 2);
        Game.press(Game.SOFT_RIGHT);
        pauseAndSelect(4);
        Game.waitState(49, 2);
        Game.press(Game.SOFT_LEFT);
        Game.waitState(7, 2);

        // Item 4 left play, so a level is started again before item 5, which confirms in state 48
        // and, once accepted, ends in state 47.
        Game.startLevel(0);
        pauseAndSelect(5);
        Game.waitState(48, 2);
        Game.press(Game.SOFT_RIGHT);
        pauseAndSelect(5);
        Game.waitState(48, 2);
        Game.press(Game.SOFT_LEFT);
        Game.waitState(47, 2);
    }
}
