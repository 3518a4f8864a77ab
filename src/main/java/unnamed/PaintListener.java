/*
 * Screen.paint calls onPaint on a black screen, before splash and menus.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface PaintListener {

    void onPaint(Graphics gr);
}
