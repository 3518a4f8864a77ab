/*
 * Paints the current navigation position as a bottom strip. Latitude and longitude go side by side
 * on one line, or stack on two lines when a sample coordinate string is wider than the screen. The
 * layout choice and the height live in static fields that the constructor may change. Until a
 * PositionBar has been built on a narrow screen, getBarHeight reports one line.
 */
package sk.galvatro.vlkgps;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.Screen;

public final class PositionBar extends Widget {
    
    private static Font font;

    private static int barHeight;

    private static boolean twoLine;

    static  {
        PositionBar.font = Font.getFont(32, 1, 8);

        PositionBar.barHeight = PositionBar.font.getHeight();

        PositionBar.twoLine = false;
    }

    public PositionBar(final VlkGps gps) {
        super(gps);

        // Split latitude and longitude onto two lines when they do not fit side by side
        if (PositionBar.font.stringWidth("N00\u00b000'00.00  N000\u00b000'00.00") > Screen.width)
        {
            // Two text lines plus a 1-pixel gap: a 12-pixel font makes the bar 25 pixels.
            PositionBar.barHeight = (PositionBar.font.getHeight() << 1) + 1;
            PositionBar.twoLine = true;
        }
    }

    public final void draw(final Graphics canvas) {
        if (this.gps.getNavigator().getDataVisible()) {
            canvas.setColor(223, 223, 223);
        } else {
            canvas.setColor(15, 15, 15);
        }

        canvas.fillRect(0, Screen.height - PositionBar.barHeight, Screen.width, PositionBar.barHeight);
        canvas.setFont(PositionBar.font);

        if (this.gps.getNavigator().getDataVisible()) {
            canvas.setColor(0, 0, 63);
        } else {
            canvas.setColor(255, 255, 255);
        }

        if (PositionBar.twoLine) {
            // Latitude sits on the bottom line; longitude sits on the line above, one font height
            // plus one pixel higher.
            canvas.drawString(VlkGps.navData.getPosition().formatLatitude(), 1, Screen.height, Graphics.BOTTOM | Graphics.LEFT);
            canvas.drawString(VlkGps.navData.getPosition().formatLongitude(), 1, Screen.height - PositionBar.font.getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            canvas.drawString(VlkGps.navData.getPosition().formatLongitude() + " " + VlkGps.navData.getPosition().formatLatitude(), 1, Screen.height, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    public static int getBarHeight() {
        return PositionBar.barHeight;
    }
}
