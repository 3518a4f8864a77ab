/*
 * Draws a bottom band plotting the stored value of every track-log point as bars, scaled from zero
 * up to the largest value. That maximum is labelled at the top right as a speed. The layout
 * mirrors the elevation chart, and the band height is exposed through getChartHeight.
 */
package sk.galvatro.vlkgps;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.GeoPoint3D;
import unnamed.Screen;

public final class SpeedChart extends Widget {
    
    private static Font font;

    private static int chartHeight;

    static  {
        SpeedChart.font = Font.getFont(32, 1, 8);

        SpeedChart.chartHeight = SpeedChart.font.getHeight() * 5 / 2;
    }

    public SpeedChart(final VlkGps gps) {
        super(gps);
    }

    public final void draw(final Graphics canvas) {
        if (this.gps.getNavigator().getDataVisible()) {
            canvas.setColor(223, 223, 223);
        } else {
            canvas.setColor(15, 15, 15);
        }

        canvas.fillRect(0, Screen.height - SpeedChart.chartHeight, Screen.width, SpeedChart.chartHeight);
        if (VlkGps.trackLog.size() == 0) {
            return;
        }

        int maxSpeed = 0;

        int i;
        for (i = 0; i < VlkGps.trackLog.size(); ++i) {
            if (VlkGps.trackLog.getPoint(i).getValue() > maxSpeed) {
                maxSpeed = VlkGps.trackLog.getPoint(i).getValue();
            }
        }

        // A floor of 10 keeps a log of zeros from dividing by zero and keeps slow tracks from
        // filling the full height.
        if (maxSpeed < 10) {
            maxSpeed = 10;
        }

        int height;
        final int CHART_BAR_WIDTH = Screen.width / 100 + 1;
        for (i = VlkGps.trackLog.size() - 1; i >= 0; --i) {
            final int value = VlkGps.trackLog.getPoint(i).getValue();
            // Heights run from 1 pixel at zero to chartHeight at the maximum: with chartHeight 25,
            // maximum 40 and value 20, 20*24/40+1 gives 13.
            height = value * (SpeedChart.chartHeight - 1);
            height /= maxSpeed;
            ++height;
            // One hundredth of the screen width per point, as in the elevation chart, so indices 0
            // to 99 span the width.
            final int width = i * Screen.width / 100;
            if (this.gps.getNavigator().getDataVisible()) {
                canvas.setColor(15, 15, 15);
            } else {
                canvas.setColor(159, 159, 159);
            }

            canvas.fillRect(width, Screen.height - height, CHART_BAR_WIDTH, height);
        }

        if (this.gps.getNavigator().getDataVisible()) {} else {}

        canvas.setColor(0, 95, 191);
        canvas.setFont(SpeedChart.font);
        canvas.drawString("Speed", 1, Screen.height - 1, Graphics.BOTTOM | Graphics.LEFT);
        canvas.drawString(GeoPoint3D.formatSpeed(maxSpeed) + GeoPoint3D.getSpeedUnitName(), Screen.width - 1, Screen.height - SpeedChart.chartHeight + 1, Graphics.TOP | Graphics.RIGHT);
    }

    public static int getChartHeight() {
        return SpeedChart.chartHeight;
    }
}
