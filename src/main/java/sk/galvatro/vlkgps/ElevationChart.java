/*
 * Draws a band along the bottom of the screen that plots the altitude of every track-log point as
 * a bar, scaled between the lowest and highest altitude in the log. The lowest and highest values
 * are labelled at the right edge. draw first scans the log for its range, then paints one bar per
 * point, newest index first, then the labels. The band height is shared through getChartHeight so
 * other screen code can lay out around it.
 */
package sk.galvatro.vlkgps;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.GeoPoint3D;
import unnamed.Screen;

public final class ElevationChart extends Widget {
    
    /**
     * Monospace, bold, small (Font.getFont face 32, style 1, size 8).
     */
    private static Font font;

    private static int chartHeight;

    static  {
        ElevationChart.font = Font.getFont(32, 1, 8);

        // Two and a half text lines tall, so a 10-pixel font gives 25 pixels.
        ElevationChart.chartHeight = ElevationChart.font.getHeight() * 5 / 2;
    }

    public ElevationChart(final VlkGps gps) {
        super(gps);
    }

    public final void draw(final Graphics canvas) {
        if (this.gps.getNavigator().getDataVisible()) {
            canvas.setColor(223, 223, 223);
        } else {
            canvas.setColor(15, 15, 15);
        }

        canvas.fillRect(0, Screen.height - ElevationChart.chartHeight, Screen.width, ElevationChart.chartHeight);

        // With an empty log only the background is painted, and the range variables below never
        // leave their starting values.
        if (VlkGps.trackLog.size() == 0) {
            return;
        }

        int minAltitude = 999990;
        int maxAltitude = -99990;

        int i = 0;

        while (i < VlkGps.trackLog.size()) {
            if (VlkGps.trackLog.getPoint(i).getAltitude() > maxAltitude) {
                maxAltitude = VlkGps.trackLog.getPoint(i).getAltitude();
            }

            if (VlkGps.trackLog.getPoint(i).getAltitude() < minAltitude) {
                minAltitude = VlkGps.trackLog.getPoint(i).getAltitude();
            }

            ++i;
        }
        
        // A flat track would make the divisor below zero; widening the range by 100 each way puts
        // every bar at about mid height.
        if (maxAltitude==minAltitude) {
            maxAltitude += 100;
            minAltitude -= 100;
        }

        // Each point gets a slot one hundredth of the screen wide, plus one pixel so neighbouring
        // bars touch: on a 240-pixel screen bars are 3 wide and point 10 starts at x 24.
        final int CHART_BAR_WIDTH = Screen.width / 100 + 1;
        
        for (i = VlkGps.trackLog.size() - 1; i >= 0; --i) {
            final int j = VlkGps.trackLog.getPoint(i).getAltitude() - minAltitude;
            final int k = j * (ElevationChart.chartHeight - 1);
            // Heights run from 1 pixel at the minimum to chartHeight at the maximum: with
            // chartHeight 25, range 100..200 and altitude 150, 50*24/100+1 gives 13.
            final int height = k / (maxAltitude - minAltitude) + 1;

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
        canvas.setFont(ElevationChart.font);
        canvas.drawString("Elevation", 1, Screen.height - 1, Graphics.BOTTOM | Graphics.LEFT);
        canvas.drawString(GeoPoint3D.formatAltitude(maxAltitude) + GeoPoint3D.getAltitudeUnitName(), Screen.width - 1, Screen.height - ElevationChart.chartHeight + 1, Graphics.TOP | Graphics.RIGHT);
        canvas.drawString(GeoPoint3D.formatAltitude(minAltitude) + GeoPoint3D.getAltitudeUnitName(), Screen.width - 1, Screen.height - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public static int getChartHeight() {
        return ElevationChart.chartHeight;
    }
}
