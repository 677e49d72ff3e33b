import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite of resource "/a": a table of glyphs (frames) cut from one image. Each glyph is four
 * values, the source x, y and height in the image and the width, which is also the advance of a
 * font glyph. Animations list glyph numbers.
 */
final class Sprite {
    /** Key of each sprite in "/a". */
    static long[] keys;
    /** First glyph of each sprite: a shared sprite's offset, or frameRef of a read one. */
    static int[] offsets;
    /**
     * When set, drawSprite takes flag bits 2 and 1 for the flips instead of FLIP_HORIZONTAL and
     * FLIP_VERTICAL.
     */
    static boolean mirrored;

    /** First glyph of this sprite's own frames. */
    int frameRef;
    /** The image the glyphs are cut from. */
    Image image;
    /** Four values a glyph: x, y, height, width. */
    short[] glyphs;
    /** Glyph numbers of each animation. */
    byte[][] animations;

    /**
     * Reads frameRef (int), the glyph count (ushort) and four shorts a glyph, then the animation
     * count (ubyte) and per animation its length (ubyte) and glyph numbers.
     */
    void readFrom(DataInputStream stream) {
        frameRef = GameCanvas.readIntBE(stream);
        glyphs = new short[GameCanvas.readUShort(stream) << 2];
        for (int i = 0; i < glyphs.length; i++) {
            glyphs[i] = GameCanvas.readShortBE(stream);
        }
        animations = new byte[GameCanvas.readUByte(stream) & 0xff][];
        for (int i = 0; i < animations.length; i++) {
            animations[i] = new byte[GameCanvas.readUByte(stream) & 0xff];
            if (GameCanvas.readFullyInto(stream, animations[i], 0, animations[i].length) < 0) {
                throw new IllegalStateException("sprite data ends early");
            }
        }
    }

    /**
     * Draws glyph with its top-left corner at (x, y), mirrored as asked, keeping the caller's
     * clip.
     */
    void drawGlyph(int glyph, int x, int y, boolean flipX, boolean flipY) {
        Graphics g = GameCanvas.currentGraphics;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int i = glyph << 2;
        g.clipRect(x, y, glyphs[i + 3], glyphs[i + 2]);
        int flags = (flipX ? DirectGraphics.FLIP_HORIZONTAL : 0)
                | (flipY ? DirectGraphics.FLIP_VERTICAL : 0);
        GameCanvas.drawSprite(GameCanvas.directGraphics, image, glyphs[i], glyphs[i + 1],
                glyphs[i + 3], glyphs[i + 2], x, y, flags, g);
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
