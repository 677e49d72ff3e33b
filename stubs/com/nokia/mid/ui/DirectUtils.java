/*
 * Stand-in for the phone's Nokia UI API (no registry serves it): only the members the game
 * calls, for the emulator's class path.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Hands out DirectGraphics for a MIDP Graphics.
 */
public class DirectUtils {
    /**
     * Returns a DirectGraphics that draws through graphics, flipping with MIDP 2.0 drawRegion.
     */
    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
                if (manipulation == ROTATE_180) {
                    flipX = true;
                    flipY = true;
                }
                int transform = Sprite.TRANS_NONE;
                if (flipX && flipY) {
                    transform = Sprite.TRANS_ROT180;
                } else if (flipX) {
                    transform = Sprite.TRANS_MIRROR;
                } else if (flipY) {
                    transform = Sprite.TRANS_MIRROR_ROT180;
                }
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform,
                        x, y, anchor);
            }
        };
    }
}
