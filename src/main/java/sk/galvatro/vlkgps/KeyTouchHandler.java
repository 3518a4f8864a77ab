/*
 * Turns key presses and touch events into navigation and menu actions. Each key is identified by
 * the sum of its code and offset, and several sums share one action. A touch is handled by where
 * it lands: a top bar, a control strip under it, a bottom strip, or the map area. In the map area
 * a press and a later release together make one pan gesture, using the press position and drag
 * flag kept between the two calls.
 */
package sk.galvatro.vlkgps;

import unnamed.Screen;
import unnamed.GeoMath;
import unnamed.PointerListener;
import unnamed.InputListener;

public final class KeyTouchHandler implements InputListener, PointerListener {

    private VlkGps gps;
    private int downX;
    private int downY;
    private boolean dragging = false;

    public KeyTouchHandler(final VlkGps gps) {
        this.gps = gps;
    }

    public final void onKey(final int code, final int offset) {
        // Only the sum is matched, so code 41 with offset 1000 gives 1041, which is handled the
        // same as code 1041 with offset 0. Sums not listed do nothing.
        switch(code + offset) {
        case -6:
        case -5:
            gps.getCanvas().pushMenu(gps.getMenu().mainMenu);
            break;

        case -4:
        case 41:
        case 996:
        case 1041:
            VlkGps.getNavData().panVertical(486000000);
            break;

        case -3:
        case 40:
        case 997:
        case 1040:
            VlkGps.getNavData().panVertical(162000000);
            break;

        case -2:
        case 33:
        case 998:
        case 1033:
            VlkGps.getNavData().panVertical(324000000);
            break;

        case -1:
        case 47:
        case 999:
        case 1047:
            VlkGps.getNavData().panVertical(0);
            break;

        case 35:
            gps.getNavigator().cycleBottomView();
            break;

        case 42:
            gps.getCanvas().pushMenu(gps.getMenu().waypointCreateMenu);
            break;

        case 49:
        case 1049:
            VlkGps.getNavData().zoomOut();
            break;

        case 50:
            VlkGps.getNavData().setAutoCenter(true);
            break;

        case 51:
        case 1051:
            VlkGps.getNavData().zoomIn();
            break;

        case 52:
        case 1052:
            VlkGps.getNavData().rotateRight();
            break;

        case 53:
            VlkGps.getNavData().recenter(true);
            break;

        case 54:
        case 1054:
            VlkGps.getNavData().rotateLeft();
            break;

        case 55:
            gps.getNavigator().setDataVisible(!gps.getNavigator().getDataVisible());
            VlkGps.getNavData().requestRedraw();
            break;

        case 56:
            VlkGps.getNavData().enableAutoZoom(true);
            VlkGps.getNavData().setZoomMax(5);
            VlkGps.getNavData().requestRedraw();
            break;

        case 1053:
            VlkGps.getNavData().resetRotation(0);
            break;
        }
    }

    public final void onPointer(final int x, final int y, final int type) {
        // The bands are tested from the top down, so on a short screen where they would overlap,
        // the higher band wins. Each band clears the drag flag, so a drag that starts on the map
        // and is released on a band is dropped.
        if (y < VlkGps.settings.getBarHeight()) {
            dragging = false;
            if (type == 0) {
                if (x > Screen.width / 2) {
                    gps.getCanvas().pushMenu(gps.getMenu().mainMenu);
                } else {
                    gps.getCanvas().pushMenu(gps.getMenu().waypointCreateMenu);
                }
            }

        } else if (y < VlkGps.settings.getBarHeight() + 20) {
            dragging = false;
            if (type == 0) {
                // There are five 16-pixel buttons around the centre, with 2-pixel gaps where taps
                // do nothing. With width 240 the centre is 120, so zoomOut takes x from 95 to 109.
                if (x > Screen.width / 2 - 44 && x < Screen.width / 2 - 28) {
                    VlkGps.getNavData().rotateLeft();
                } else if (x > Screen.width / 2 - 26
                        && x < Screen.width / 2 - 10) {
                    VlkGps.getNavData().zoomOut();
                } else if (x > Screen.width / 2 - 8
                        && x < Screen.width / 2 + 8) {
                    VlkGps.getNavData().recenter(true);
                } else if (x > Screen.width / 2 + 10
                        && x < Screen.width / 2 + 26) {
                    VlkGps.getNavData().zoomIn();
                } else if (x > Screen.width / 2 + 28
                        && x < Screen.width / 2 + 44) {
                    VlkGps.getNavData().rotateRight();
                }
            }

        } else if (y > Screen.height - 20) {
            dragging = false;
            if (type == 0) {
                if (x > Screen.width / 2) {
                    gps.getNavigator().cycleBottomView();
                } else {
                    gps.getNavigator().setDataVisible(!gps.getNavigator().getDataVisible());
                    VlkGps.getNavData().requestRedraw();
                }
            }

        } else {
            // A press of type 0 records where the drag starts, and a release of type 2000 ends it.
            // Any other type is ignored.
            switch (type) {
                case 0:
                    dragging = true;
                    downX = x;
                    downY = y;
                    break;

                case 2000:
                    // A release with no recorded press is ignored.
                    if (dragging) {
                        dragging = false;
                        // The pan gets the drag direction from atan2ToInternal and the
                        // straight-line length in pixels. A drag from (100,100) to (130,140) gives
                        // dx 30 and dy 40, so the length is 50.
                        VlkGps.getNavData().panByPixels(GeoMath.atan2ToInternal((double) (x - downX), (double) (y - downY)), (int) Math.sqrt(GeoMath.square((double) (x - downX)) + GeoMath.square((double) (y - downY))));
                    }
                    break;
            }
        }

    }
}
