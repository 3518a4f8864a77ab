/*
 * Paints a strip one text line tall across the bottom of the screen showing the current fix's HDOP
 * text. Dark or light colours are chosen by the navigator's data-visible flag, and the height is
 * exposed through getBarHeight so layouts can reserve the space.
 */
package sk.galvatro.vlkgps;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.Screen;

public final class InfoBar extends Widget {
    
    private static Font font;

    private static int barHeight;

    static  {
        InfoBar.font = Font.getFont(32, 1, 8);

        InfoBar.barHeight = InfoBar.font.getHeight();
    }

    public InfoBar(final VlkGps gps) {
        super(gps);
    }

    public final void draw(final Graphics canvas) {
        if (this.gps.getNavigator().getDataVisible()) {
            canvas.setColor(223, 223, 223);
        } else {
            canvas.setColor(15, 15, 15);
        }

        canvas.fillRect(0, Screen.height - InfoBar.barHeight, Screen.width, InfoBar.barHeight);

        canvas.setFont(InfoBar.font);

        if (this.gps.getNavigator().getDataVisible()) {
            canvas.setColor(0, 0, 63);
        } else {
            canvas.setColor(255, 255, 255);
        }

        // currentFix is read without a null check, so the bar is only drawn once the host holds a
        // fix object.
        canvas.drawString(this.gps.currentFix.getHdopString(), 1, Screen.height - 1, Graphics.BOTTOM | Graphics.LEFT);
    }

    public static int getBarHeight() {
        return InfoBar.barHeight;
    }
}
