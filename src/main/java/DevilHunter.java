import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one GameCanvas and starts its game thread.
 */
public class DevilHunter extends MIDlet {
    /** The running MIDlet, for the canvas to read properties and quit through. */
    static DevilHunter midlet;

    private GameCanvas canvas;

    /**
     * Makes the canvas on the first start; a start after pauseApp shows the same canvas again.
     */
    protected void startApp() {
        midlet = this;
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    /**
     * Saves the unlocked level and high scores, ends the game thread and leaves. A second call,
     * as the ending game thread makes, does nothing.
     */
    public void destroyApp(boolean unconditional) {
        if (GameCanvas.quitFlag) {
            return;
        }
        GameCanvas.saveHighScores();
        GameCanvas.quitFlag = true;
        notifyDestroyed();
    }
}
