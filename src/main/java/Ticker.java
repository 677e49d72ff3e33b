/**
 * The main menu's way out: opens the info address like Worker.
 */
final class Ticker extends Worker {
    Ticker(GameCanvas canvas) {
        super(canvas);
    }
}
