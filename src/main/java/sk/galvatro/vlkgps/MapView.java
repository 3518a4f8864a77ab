/*
 * Renders the whole map screen into an offscreen image that getImage hands out: background, map
 * tiles around the center, the tail of the track log, nearby waypoints with icons and labels, the
 * GPS arrow and a center cross. Every point is placed by taking its distance and bearing from the
 * center and converting that pair with toScreenX and toScreenY. Those helpers depend on the scale
 * and rotation that render stores first. Waypoint lookups are cached in pois and refreshed under a
 * lock shared by all instances.
 */
package sk.galvatro.vlkgps;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import sk.galvatro.gpsdb.ImportTask;
import sk.galvatro.gpsdb.IconSet;
import sk.galvatro.gpsdb.Waypoint;

import unnamed.BaseGps;
import unnamed.BoundingBox;
import unnamed.Coordinate;
import unnamed.GeoMath;
import unnamed.GeoPoint3D;
import unnamed.Geohash;
import unnamed.Log;
import unnamed.Screen;
import unnamed.Tile;
import unnamed.TileCache;

public final class MapView extends Widget {
    
    private static Font normalFont;

    private static Font boldFont;

    private static Font smallFont;

    private static Font smallBoldFont;

    private Image mapImage = null;

    /**
     * Set by render; larger values shrink everything on screen and widen both the waypoint query
     * box and the 1.5*scale visibility radius used for track, waypoints and arrow.
     */
    private int scale;

    /**
     * Tile zoom passed to the cache; -1 turns tile drawing off.
     */
    private int zoomLevel;

    /**
     * Added to every bearing before projection and to the GPS arrow heading.
     */
    private int rotation;

    private GeoPoint3D center;

    /**
     * Static, so waypoint refreshes are serialized across every MapView, not only within one.
     */
    private static Object lock;

    private Vector pois;

    /**
     * Clock time after which pois is queried again; 0 until the first query.
     */
    private long nextRefresh;

    private TileCache tileCache = new TileCache();

    private Object lastTile;

    static  {
        // Face 32 is monospace; normalFont and boldFont use size 8 (small), while smallFont and
        // smallBoldFont use size 0 (medium).
        MapView.normalFont = Font.getFont(32, 0, 8);
        MapView.boldFont = Font.getFont(32, 1, 8);
        MapView.smallFont = Font.getFont(32, 0, 0);
        MapView.smallBoldFont = Font.getFont(32, 1, 0);

        MapView.lock = new Object();
    }

    private int toScreenX(final int r, final int a) {
        // The offset grows with r and the screen width and shrinks as scale grows. The long cast
        // keeps the product of width, r and sine from overflowing int before the divisions.
        return Screen.width / 2 + (int) ((long) Screen.width * r * GeoMath.fastSin2(a + this.rotation) / this.scale / 1000L);
    }

    private int toScreenY(final int r, final int a) {
        // Mirrors toScreenX with cosine, subtracted because screen y grows downward, so the pair
        // places angle a plus rotation around the screen center.
        return Screen.height / 2 - (int) ((long) Screen.width * r * GeoMath.fastCos2(a + this.rotation) / this.scale / 1000L);
    }

    /**
     * Query box of 1.5 times the larger screen side, times scale/1000: on 240x320 with scale
     * 2500 the half-width is 480*2.5 = 1200.
     */
    public final BoundingBox getBounds() {
        final double r = Math.max(Screen.height, Screen.width) * 1.5;
        final double k = this.scale / 1000.0;
        final Coordinate t = new Coordinate((int) (this.center.getRawLatitude() + r * k), (int) (this.center.getRawLongitude() + r * k));
        final Coordinate b = new Coordinate((int) (this.center.getRawLatitude() - r * k), (int) (this.center.getRawLongitude() - r * k));
        return new BoundingBox(b, t);
    }

    public MapView(final VlkGps gps) {
        super(gps);
    } // End constructor

    public final Image getImage() {
        return this.mapImage;
    }

    public final void render(final int scale, final int zoomLevel, final int rotation, final GeoPoint3D position) {
        // A fresh image on each call; it replaces mapImage only at the end, after every step below
        // has run or an exception has cut the drawing short.
        final Image image = Image.createImage(Screen.width, Screen.height);

        // Stored before drawing because getBounds and the projection helpers read these fields.
        this.scale = scale;
        this.zoomLevel = zoomLevel;
        this.rotation = rotation;
        this.center = new GeoPoint3D(position);

        try {
            final Graphics canvas = image.getGraphics();

            final int screenWidth = Screen.width;
            final int screenHeight = Screen.height;
            int fixDistance = 0;
            int fixX = 0;
            int fixY = 0;

            int prevX = 0;
            int prevY = 0;

            if (this.gps.getNavigator().getDataVisible()) {
                canvas.setColor(255, 255, 255);
            } else {
                canvas.setColor(0, 0, 0);
            }

            canvas.fillRect(0, 0, screenWidth, screenHeight);

            // A zoom level of -1 skips tile drawing.
            if (zoomLevel != -1) {
                final int xTile = (int) Math.floor(Tile.lonToTileX(this.center.getLongitude(), this.zoomLevel));
                final int yTile = (int) Math.floor(Tile.latToTileY(this.center.getLatitude(), this.zoomLevel));

                Tile t = this.tileCache.getTile(xTile, yTile, zoomLevel);
                // The negated offsets are where the tile's top-left corner is drawn, so a positive
                // xOffset means the tile starts right of the left edge and leaves a gap there.
                int xOffset = -t.xOffset(this.center.getLongitude());
                int yOffset = -t.yOffset(this.center.getLatitude());

                // The three neighbouring tiles on the side the center tile is shifted away from
                int[][] neighborTiles = new int[3][2];

                // The gap is filled from the side it opens on. With both offsets positive the
                // neighbours are left (x-1, y), up-left (x-1, y-1) and above (x, y-1); zero or
                // negative offsets pick the right and lower tiles instead.
                if (xOffset > 0) {
                    neighborTiles[0][0] = xTile - 1;
                    neighborTiles[1][0] = xTile - 1;
                    neighborTiles[2][0] = xTile;
                } else {
                    neighborTiles[0][0] = xTile + 1;
                    neighborTiles[1][0] = xTile + 1;
                    neighborTiles[2][0] = xTile;
                }

                if (yOffset > 0) {
                    neighborTiles[0][1] = yTile;
                    neighborTiles[1][1] = yTile - 1;
                    neighborTiles[2][1] = yTile - 1;
                } else {
                    neighborTiles[0][1] = yTile;
                    neighborTiles[1][1] = yTile + 1;
                    neighborTiles[2][1] = yTile + 1;
                }

                // A tile whose image is still null is skipped and the background shows through.
                Image tileImg = t.getImage();

                if (tileImg != null) {
                    canvas.drawImage(tileImg, xOffset, yOffset + 20, Graphics.TOP | Graphics.LEFT);
                }

                for (int i = 0; i < neighborTiles.length; i++) {
                    Tile ti = tileCache.getTile(neighborTiles[i][0], neighborTiles[i][1], this.zoomLevel);
                    int x = -ti.xOffset(this.center.getLongitude());
                    int y = -ti.yOffset(this.center.getLatitude());
                    Image neighborImg = ti.getImage();
                    if (neighborImg != null) {
                        canvas.drawImage(neighborImg, x, y + 20, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            final BaseGps currentFix = this.gps.currentFix;
            if (currentFix != null) {
                // distanceTo's result passes through sinInternal and a constant factor to give r,
                // the value the projection and the 1.5*scale radius tests use; a is the bearing
                // from the center.
                final int distance = this.center.distanceTo(currentFix.getPosition());
                final int r = (int) (6.378137E07 * GeoMath.sinInternal(distance));
                final int a = this.center.angleTo(currentFix.getPosition(), distance);
                fixX = this.toScreenX(r, a);
                fixY = this.toScreenY(r, a);

                // Kept for the arrow test at the end, where it stays 0 without a fix. prevX and
                // prevY start at the fix so the track can join it.
                fixDistance = r;
                prevX = fixX;
                prevY = fixY;
            }

            if (VlkGps.navData.getShowSpeed() || VlkGps.navData.getShowDistance()) {
                // Only the newest 100 points are drawn: with 250 points, indices 249 down to 150.
                int i = VlkGps.trackLog.size();
                int first;
                if ((first = i - 100) < 0) {
                    first = 0;
                }

                // Segment brightness starts at 255 and drops by 2 per segment until it reaches 19,
                // so older segments fade. Data-visible mode draws 255 minus this value, which
                // makes the newest segment darkest.
                int col = 255;

                // In distance mode the newest point only seeds prevX and prevY, so the line starts
                // there. In speed-only mode the first segment runs from the GPS position, or from
                // 0,0 without a fix, to the newest point.
                if (VlkGps.navData.getShowDistance() && i-- > first) {
                    final int distance = this.center.distanceTo(VlkGps.trackLog.getPoint(i));
                    final int r = (int) (6.378137E07 * GeoMath.sinInternal(distance));
                    final int a = this.center.angleTo(VlkGps.trackLog.getPoint(i), distance);
                    prevX = this.toScreenX(r, a);
                    prevY = this.toScreenY(r, a);
                }

                while (i-- > first) {
                    final int distance = this.center.distanceTo(VlkGps.trackLog.getPoint(i));
                    final int r = (int) (6.378137E07 * GeoMath.sinInternal(distance));
                    final int a = this.center.angleTo(VlkGps.trackLog.getPoint(i), distance);
                    final int tx = this.toScreenX(r, a);
                    final int ty = this.toScreenY(r, a);
                    // Segments whose older end lies outside 1.5*scale are not drawn, but prev
                    // still moves on so the next visible segment starts in the right place.
                    if (r < this.scale * 1.5) {
                        if (this.gps.getNavigator().getDataVisible()) {
                            canvas.setColor(255 - col, 255 - col, 255 - col);
                        } else {
                            canvas.setColor(col, col, col);
                        }

                        canvas.drawLine(prevX, prevY, tx, ty);
                    }
                    prevX = tx;
                    prevY = ty;

                    if (col > 20) {
                        col -= 2;
                    }
                }
                
            } // End show speed, show distance
            
            // Draw waypoints
            if (VlkGps.waypoints != null) {

                synchronized (lock) {
                    // Re-query waypoints at most once a second, and only when the visible area changed
                    final Geohash tile = Geohash.fromBounds(this.getBounds());

                    // Re-queries on the first render, once the deadline has passed (so added and
                    // deleted waypoints show), or when the geohash of the visible box has changed.
                    // While an import runs the interval grows from 1 s to 6 s.
                    if (nextRefresh == 0
                            || (System.currentTimeMillis() > nextRefresh || (this.lastTile == null || !this.lastTile.equals(tile)))) {
                        this.pois = VlkGps.waypoints.searchAll(this.getBounds());
                        nextRefresh = System.currentTimeMillis() + 1000 + (ImportTask.isRunning() ? 5000 : 0);
                        this.lastTile = tile;
                    }

                    if (this.pois != null) {
                        final Enumeration e = this.pois.elements();
                        while (e.hasMoreElements()) {
                            final Waypoint poi = (Waypoint) e.nextElement();
                            // Skip low-rated waypoints at this scale unless selected
                            if ((poi.getRating() != 0 && poi.getRating() * 20 < this.scale) && !poi.isWithin(VlkGps.navData.getSelected())) {
                                continue;
                            }

                            // Spatial filtering
                            final int angularDistance = this.center.distanceTo(poi);
                            // A cheap cut on the raw distance before the sine is taken; the next
                            // test then drops anything projected farther than 1.5*scale, the same
                            // radius as the track.
                            if (angularDistance > 162000000) {
                                continue;
                            }
                            if ((int) (6.378137E07 * GeoMath.sinInternal(angularDistance)) > this.scale * 1.5) {
                                continue;
                            }

                            final int distance = this.center.distanceTo(poi);
                            final int r = (int) (6.378137E07 * GeoMath.sinInternal(distance));
                            final int a = this.center.angleTo(poi, distance);


                            final int tx = this.toScreenX(r, a);
                            final int ty = this.toScreenY(r, a);

                            canvas.drawImage(IconSet.getIcon(poi.getCategory()), tx, ty, Graphics.VCENTER | Graphics.HCENTER);

                        if (poi.isWithin(VlkGps.navData.getSelected())) {
                            if (this.gps.getNavigator().getDataVisible()) {
                                canvas.setColor(0, 63, 191);
                            } else {
                                canvas.setColor(0, 127, 191);
                            }
                            // A circle of radius 20 centered on the icon marks the selection.
                            canvas.drawArc(tx - 20, ty - 20, 40, 40, 0, 360);

                        }

                        // Labels need rating*10 >= scale, twice as strict as the icon test: a
                        // rating-5 waypoint shows its icon up to scale 100 but its label only up
                        // to 50.
                        if (poi != null && poi.getDetails() != null && !poi.getDetails().isIdentHidden() && (poi.getRating()==0 || poi.getRating()*10 >= this.scale)) {
                            // Colour codes 0 to 3 pick one shade per palette; any other code keeps
                            // whatever colour was set last.
                            switch (poi.getDetails().getColor()) {
                                case 0:
                                    if (this.gps.getNavigator().getDataVisible()) {
                                        canvas.setColor(0, 0, 0);
                                    } else {
                                        canvas.setColor(255, 255, 255);
                                    }
                                    break;
                                case 1:
                                    if (this.gps.getNavigator().getDataVisible()) {
                                        canvas.setColor(191, 0, 0);
                                    } else {
                                        canvas.setColor(255, 63, 63);
                                    }
                                    break;
                                case 2:
                                    if (this.gps.getNavigator().getDataVisible()) {
                                        canvas.setColor(0, 191, 0);
                                    } else {
                                        canvas.setColor(0, 255, 0);
                                    }
                                    break;
                                case 3:
                                    if (this.gps.getNavigator().getDataVisible()) {
                                        canvas.setColor(0, 0, 191);
                                    } else {
                                        canvas.setColor(127, 127, 255);
                                    }
                                    break;
                            }
                            // Large labels get the size-0 fonts and the rest get the size-8 ones,
                            // bold or plain as the details say.
                            if (poi.getDetails().isBold()) {
                                if (poi.getDetails().isLarge()) {
                                    canvas.setFont(smallBoldFont);
                                } else {
                                    canvas.setFont(boldFont);
                                }
                            } else {
                                if (poi.getDetails().isLarge()) {
                                    canvas.setFont(smallFont);
                                } else {
                                    canvas.setFont(normalFont);
                                }
                            }
                            // Anchored at its bottom center 6 pixels above the point, so the text
                            // sits over the icon.
                            canvas.drawString(poi.getDetails().getDescription(), tx, ty - 6, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        } // End while enumeration
                    } // End poi not null

                } // End sync
            } // End waypoints not null


            // Draw GPS position
            if (fixDistance < this.scale * 1.5) {
                if (this.gps.getNavigator().getDataVisible()) {
                    canvas.setColor(0, 191, 0);
                } else {
                    canvas.setColor(0, 255, 0);
                }
                if (currentFix != null) {
                    // The fix's bearing is turned by the map rotation so the arrow stays aligned
                    // with the rotated map.
                    NavData.drawArrow(canvas, fixX, fixY, 12, 3, GeoMath.normalizeAngle(currentFix.getBearing() + this.rotation));
                }
            }

            // Draw center cross	
            if (!VlkGps.navData.getAutoCenter()) {
                if (this.gps.getNavigator().getDataVisible()) {
                    canvas.setColor(0, 191, 191);
                } else {
                    canvas.setColor(127, 255, 255);
                }

                canvas.drawLine(screenWidth / 2 - 8, screenHeight / 2, screenWidth / 2 + 8, screenHeight / 2);
                canvas.drawLine(screenWidth / 2, screenHeight / 2 - 8, screenWidth / 2, screenHeight / 2 + 8);
            }
        } catch (final Exception e) {
            Log.logException(e);
            Log.log("MAP DRAW ERROR: " + e);
        } // End catch exception
        this.mapImage = image;
    }
    
}
