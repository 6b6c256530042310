// Stand-in for Nokia's com.nokia.mid.ui.DirectUtils (served by no registry): hands back a
// DirectGraphics over a MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
