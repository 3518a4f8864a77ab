/*
 * Draws a fixed 32-pixel strip with one signal bar per satellite of the current fix, green for
 * status 2 and red otherwise, each labelled with its PRN number. currentFix is read on every draw
 * without a null check.
 */
package sk.galvatro.vlkgps;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.Screen;

public final class SatelliteBar extends Widget {

    private static Font font;

    private static int barHeight;

    static  {
        SatelliteBar.font = Font.getFont(32, 0, 8);
        SatelliteBar.barHeight = 32;
    }

    public SatelliteBar(final VlkGps gps) {
        super(gps);
    }

    public final void draw(final Graphics canvas) {
        if (this.gps.getNavigator().getDataVisible()) {
            canvas.setColor(223, 223, 223);
        } else {
            canvas.setColor(15, 15, 15);
        }

        canvas.fillRect(0, Screen.height - SatelliteBar.barHeight, Screen.width, SatelliteBar.barHeight);
        canvas.setFont(SatelliteBar.font);
        for (int i = 0; i < this.gps.currentFix.getSatelliteCount(); ++i) {

            if (this.gps.currentFix.getSatellite(i).getStatus() == 2) {
                canvas.setColor(0, 191, 0);
            } else {
                canvas.setColor(191, 0, 0);
            }
            
            // Signal is taken as a percentage of the 31 usable pixels: signal 50 gives 15.
            final int height = this.gps.currentFix.getSatellite(i).getSignal() * (SatelliteBar.barHeight - 1) / 100;
            // Each satellite gets a column one twelfth of the screen wide, with a 1-pixel margin
            // on each side: on a 240-pixel screen satellite 2 fills x 41 to 58.
            canvas.fillRect(i * Screen.width / 12 + 1, Screen.height - 1 - height, Screen.width / 12 - 2, height);
            if (this.gps.getNavigator().getDataVisible()) {
                canvas.setColor(0, 0, 0);
            } else {
                canvas.setColor(255, 255, 255);
            }
            canvas.drawString(new StringBuffer().append(this.gps.currentFix.getSatellite(i).getPrn()).toString(), Screen.width / 24 + i * Screen.width / 12, Screen.height - 1, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public static int getBarHeight() {
        return SatelliteBar.barHeight;
    }
}
