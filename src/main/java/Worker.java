/**
 * Hands the suite's info address (the "more games" page) to the phone as the game quits.
 */
class Worker extends Thread {
    Worker(GameCanvas canvas) {
    }

    public void run() {
        try {
            DevilHunter.midlet.platformRequest(DevilHunter.midlet.getAppProperty("MIDlet-Info-URL"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
