// Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics (served by no registry): the members the
// game calls, drawn through MIDP 2.0 Graphics.drawRegion and Graphics colours.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Draws the image flipped and/or turned counter-clockwise as the manipulation names. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int rotation = manipulation & 0x1FFF;
        if (flipH && flipV) {
            flipH = flipV = false;
            rotation += 180;
        }
        rotation %= 360;
        int transform;
        if (flipH) {
            transform = rotation == 90 ? Sprite.TRANS_MIRROR_ROT90 : rotation == 180 ? Sprite.TRANS_MIRROR_ROT180
                    : rotation == 270 ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_MIRROR;
        } else if (flipV) {
            transform = rotation == 90 ? Sprite.TRANS_MIRROR_ROT270 : rotation == 180 ? Sprite.TRANS_MIRROR
                    : rotation == 270 ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_MIRROR_ROT180;
        } else {
            transform = rotation == 90 ? Sprite.TRANS_ROT270 : rotation == 180 ? Sprite.TRANS_ROT180
                    : rotation == 270 ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** MIDP 2.0 Graphics has no alpha: the colour is set and its alpha dropped. */
    public void setARGBColor(int argb) {
        g.setColor(argb & 0xFFFFFF);
    }
}
