// Stand-in for Nokia's com.nokia.mid.ui.FullCanvas (served by no registry): a MIDP 2.0 Canvas
// that takes the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
