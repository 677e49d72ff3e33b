import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: runs the packed suite in MicroEmulator without a display, presses the phone's keys
 * and reads the game's static state through the MIDlet's class loader.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static MIDlet midlet;
    static ClassLoader loader;
    /** What the emulator showed the user, such as the URLs the game hands to the phone. */
    static final Vector messages = new Vector();

    static {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable cause) {
                messages.addElement(text);
            }
        });
    }

    /**
     * Starts the suite on a 240x320 phone and waits until its MIDlet runs. Record stores are
     * files in a new folder for this JVM, so they outlive a quit as on a phone.
     */
    static void start() throws Exception {
        if (!System.getProperty("user.home").contains("phone")) {
            System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        }
        midlet = null;
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320",
            "--appclassloader", "relaxed", "target/devilhunter.jar"});
        long end = System.currentTimeMillis() + 20000;
        while (midlet == null || !midlet.getClass().getName().equals("DevilHunter")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        loader = midlet.getClass().getClassLoader();
    }

    private static Field field(String cls, String name) throws Exception {
        Field f = Class.forName(cls, true, loader).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Reads a static field of one of the game's classes. */
    static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    /** Sets a static field of one of the game's classes. */
    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    /** Calls a static method of one of the game's classes. */
    static Object call(String cls, String name, Class[] types, Object[] args) throws Exception {
        Method m = Class.forName(cls, true, loader).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    static int state() throws Exception {
        return ((Integer) get("GameCanvas", "gameState")).intValue();
    }

    /** Waits up to seconds for the game to reach state, failing with the state it is in. */
    static void waitState(int state, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected state " + state + " but is in " + state());
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key. */
    static void tap(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
    }

    /** Presses and releases a key, then lets a few frames pass. */
    static void press(int keyCode) throws Exception {
        tap(keyCode);
        Thread.sleep(300);
    }

    /** The pixels (0xRRGGBB) the phone's 240x320 screen shows now. */
    static int[] screen() throws Exception {
        Field f = Common.class.getDeclaredField("emulatorContext");
        f.setAccessible(true);
        // The image's own getData grabs its pixels once and keeps returning that first grab.
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) ((EmulatorContext) f.get(
                MIDletBridge.getMicroEmulator())).getDisplayComponent().getDisplayImage()).getImage();
        int[] data = image.getRGB(0, 0, 240, 320, null, 0, 240);
        for (int i = 0; i < data.length; i++) {
            data[i] &= 0xffffff;
        }
        return data;
    }

    /** Waits until the game has quit, its MIDlet destroyed. */
    static void waitQuit() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == midlet) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not quit");
            }
            Thread.sleep(50);
        }
    }

    /** Holds a key down for ms milliseconds. */
    static void hold(int keyCode, long ms) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(ms);
        display.keyReleased(keyCode);
        Thread.sleep(100);
    }

    static int getInt(String cls, String name) throws Exception {
        return ((Integer) get(cls, name)).intValue();
    }

    /** The player actor. */
    static Object player() throws Exception {
        return get("Actor", "player");
    }

    /** Reads an instance field of the player, such as posX. */
    static int playerInt(String name) throws Exception {
        Object player = player();
        Field f = player.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(player);
    }

    /** From the main menu, plays level index (0 to 5) chosen in level select. */
    static void startLevel(int index) throws Exception {
        if (getInt("GameCanvas", "levelUnlocked") <= index) {
            set("GameCanvas", "levelUnlocked", Integer.valueOf(index + 1));
        }
        select(0);
        waitState(8, 2);
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitState(10, 10);
    }

    /** Marks every enemy of the stage beaten, as the enemies do when they go down. */
    static void beatStage() throws Exception {
        int[] flags = (int[]) get("GameCanvas", "objectFlags");
        int[] offsets = (int[]) get("GameCanvas", "chunkOffsets");
        byte[] data = (byte[]) get("GameCanvas", "levelData");
        for (int i = 0; i < flags.length; i++) {
            int kind = data[offsets[i] + 3];
            if (kind >= 1 && kind <= 3) {
                flags[i] |= 0x400;
            }
        }
    }

    /**
     * Holds right for ms milliseconds, or until the stage ends when ms is 0, closing dialogs on
     * the way; a scene drops the held key, so it is pressed again now and then.
     */
    static void walkRight(long ms) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        long end = System.currentTimeMillis() + (ms == 0 ? 30000 : ms);
        while (System.currentTimeMillis() < end && (ms != 0 || state() == 10)) {
            display.keyPressed(RIGHT);
            if (((Boolean) get("GameCanvas", "dialogOpen")).booleanValue()) {
                display.keyPressed(SOFT_RIGHT);
                display.keyReleased(SOFT_RIGHT);
            }
            Thread.sleep(Math.min(300, Math.max(1, end - System.currentTimeMillis())));
        }
        display.keyReleased(RIGHT);
        Thread.sleep(100);
    }

    /** Puts the game straight on the main menu, so a test starts there after another failed. */
    static void toMenu() throws Exception {
        if (state() != 7) {
            call("GameCanvas", "setState", new Class[] {int.class}, new Object[] {Integer.valueOf(7)});
        }
    }

    /** Leaves play, if the game is in play, for the main menu through the pause menu. */
    static void leavePlay() throws Exception {
        if (state() == 10) {
            press(SOFT_LEFT);
            waitState(11, 2);
            select(4);
            waitState(49, 2);
            press(SOFT_LEFT);
        }
        waitState(7, 2);
    }

    /** Walks right, safe from harm, until the stage ends. */
    static void walkToExit() throws Exception {
        set("Actor", "invincibleTimer", Integer.valueOf(1 << 20));
        walkRight(0);
        set("Actor", "invincibleTimer", Integer.valueOf(0));
    }

    /** Moves the main menu's cursor down from the top to item index and selects it. */
    static void select(int index) throws Exception {
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Runs from the start to the main menu (7) with music as chosen. */
    static void toMainMenu(boolean music) throws Exception {
        waitState(45, 20);
        while (!((Boolean) get("GameCanvas", "introDone")).booleanValue()) {
            Thread.sleep(20);
        }
        press(music ? SOFT_LEFT : SOFT_RIGHT);
        waitState(46, 5);
        waitState(26, 15);
        press(FIRE);
        waitState(7, 5);
    }
}
