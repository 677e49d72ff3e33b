/**
 * Helpers for the level loading steps in GameCanvas.loadProgress.
 */
final class Loader {
    /**
     * Moves loading on to its next step, first freeing the memory the last step released when
     * collect is true.
     */
    static void advance(boolean collect) {
        if (collect) {
            System.gc();
        }
    }

    /**
     * Shows the failure a loading step hit; the step runs again next frame.
     */
    static void report(Exception e) {
        System.out.println(new StringBuffer("loading failed: ").append(e).toString());
        e.printStackTrace();
    }
}
