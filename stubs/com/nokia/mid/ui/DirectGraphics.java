/*
 * Stand-in for the phone's Nokia UI API (no registry serves it): only the members the game
 * calls, for the emulator's class path.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Graphics with image manipulation.
 */
public interface DirectGraphics {
    /** Mirrors the image left to right. */
    int FLIP_HORIZONTAL = 0x2000;
    /** Mirrors the image top to bottom. */
    int FLIP_VERTICAL = 0x4000;
    /** Turns the image half a turn. */
    int ROTATE_180 = 180;

    /**
     * Draws image at (x, y) for anchor, flipped or turned as manipulation says.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
