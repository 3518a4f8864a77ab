/*
 * Holds the map viewport state (scale, rotation, centre position and selected waypoint) and keeps
 * the rendered map in step with it. User actions such as pan, zoom, rotate and recenter, and GPS
 * updates through updateFromGps, change this state and set redrawRequested. run loops, polling
 * that flag and calling mapView.render with the current values. The draw methods paint the
 * overlays that MapOverlayView.onPaint calls, and they position themselves from the navigator's
 * top and bottom offsets. write and read persist the state as a version 3 record.
 */
package sk.galvatro.vlkgps;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import sk.galvatro.gpsdb.Waypoint;
import sk.galvatro.gpsdb.WaypointData;

import unnamed.ConfigFile;
import unnamed.Coordinate;
import unnamed.GeoMath;
import unnamed.GeoPoint3D;
import unnamed.ImageLoader;
import unnamed.Localizable;
import unnamed.Log;
import unnamed.Screen;
import unnamed.TileSource;
import unnamed.ZoomLevel;

public final class NavData extends Widget implements Localizable, Runnable {
   private static Font plainFont;
   private static Font boldFont;
   private static Font largeFont;
   private Image zoomInIcon = null;
   private Image zoomOutIcon = null;
   private Image rotateLeftIcon = null;
   private Image rotateRightIcon = null;
   private Image centerIcon = null;
   /**
    * Distance spanned by the screen width. updateScale labels it in tenths of a metre (step/10
    * gives metres). The manual zoom steps clamp it to 200..200000000.
    */
   private int scale = 100000000;
   // angles are kept in 1/1800000 of a degree, so 648000000 is a full turn
   private int rotation = 0;
   /**
    * Map centre. Manual panning sets its altitude to -99999 to mark it unknown.
    */
   private GeoPoint3D position = new GeoPoint3D();
   private Waypoint selected = null;
   /**
    * While true, updateFromGps moves the centre to each GPS fix; any pan clears it.
    */
   private boolean autoCenter = true;
   /**
    * While true, updateFromGps turns the map towards the direction of travel; manual rotation
    * clears it.
    */
   private boolean alignToNorth = true;
   private boolean showSpeed = true;
   private boolean showDistance = false;
   private boolean showBearing = false;
   private int scaleBarWidth;
   private String scaleLabel = "";
   private ConfigFile navConfig = new ConfigFile("navdata.conf", this);
   /**
    * Set by state changes and cleared by run just before it renders.
    */
   private boolean redrawRequested;
   private int zoomLevel;
   /**
    * Speed of the previous fix, compared with the current one in updateFromGps.
    */
   private int lastSpeed = 0;
   /**
    * Cleared by stop to end the run loop.
    */
   private boolean running = true;
   /**
    * While true, zoom steps move zoomLevel and derive scale from it, and run passes zoomLevel to
    * the renderer.
    */
   private boolean autoZoom;
   
   /**
    * Loads the five touch-button icons and computes the scale bar for the default scale.
    */
   public NavData(VlkGps gps) {
      super(gps);
      if(this.zoomInIcon == null) {
         this.zoomInIcon = ImageLoader.load("/icons/zoom-in.png");
      }
      
      if(this.zoomOutIcon == null) {
         this.zoomOutIcon = ImageLoader.load("/icons/zoom-out.png");
      }
      
      if(this.rotateLeftIcon == null) {
         this.rotateLeftIcon = ImageLoader.load("/icons/rotate-left.png");
      }
      
      if(this.rotateRightIcon == null) {
         this.rotateRightIcon = ImageLoader.load("/icons/rotate-right.png");
      }
      
      if(this.centerIcon == null) {
         this.centerIcon = ImageLoader.load("/icons/center.png");
      }
      
      this.updateScale();
   }
   
   /**
    * Draws an arrowhead centred on (x, y) that points along angle, given in internal units. The
    * tip lies length pixels from the centre. The two back corners lie the same distance away,
    * turned by ±160°, or by ±140° for styles 2 and 3. y is subtracted because screen y grows
    * downwards. Style 0 fills the triangle, 1 outlines it, 2 outlines a notched arrow whose back
    * meets at the centre, and 3 fills that notched shape; any other style draws nothing.
    */
   public static void drawArrow(Graphics graphics, int x, int y, int length, int style, 
         int angle) {
      int direction = GeoMath.normalizeAngle(angle);
      int spread = style >= 2?140:160;
      int tipX = x + GeoMath.fastSin2(direction) * length / 1000;
      int tipY = y - GeoMath.fastCos2(direction) * length / 1000;
      // spread * 1800000 converts degrees to internal units; for example 160° gives 288000000.
      int leftX = x + GeoMath.fastSin2(direction - spread * 1800000) * length / 1000;
      int leftY = y - GeoMath.fastCos2(direction - spread * 1800000) * length / 1000;
      int rightX = x + GeoMath.fastSin2(direction + spread * 1800000) * length / 1000;
      int rightY = y - GeoMath.fastCos2(direction + spread * 1800000) * length / 1000;
      switch(style) {
      case 0:
         graphics.fillTriangle(tipX, tipY, leftX, leftY, rightX, rightY);
         return;
      case 1:
         graphics.drawLine(leftX, leftY, tipX, tipY);
         graphics.drawLine(rightX, rightY, tipX, tipY);
         graphics.drawLine(leftX, leftY, rightX, rightY);
         return;
      case 2:
         graphics.drawLine(leftX, leftY, tipX, tipY);
         graphics.drawLine(rightX, rightY, tipX, tipY);
         graphics.drawLine(leftX, leftY, x, y);
         graphics.drawLine(rightX, rightY, x, y);
         return;
      case 3:
         graphics.fillTriangle(tipX, tipY, leftX, leftY, x, y);
         graphics.fillTriangle(tipX, tipY, rightX, rightY, x, y);
      default:
      }
   }
   
   /**
    * Renders the map each time redrawRequested is set, then idles until the next request. It
    * returns as soon as the canvas is gone; a render failure is only logged, and the loop carries
    * on.
    */
   public final void run() {
      while(this.running) {
         if(this.gps != null && this.gps.getCanvas() == null) {
            return;
         }
         
         // Cleared before rendering, so a request that arrives during render is kept and causes
         // another pass.
         this.redrawRequested = false;
         
         try {
            VlkGps.mapView.render(this.scale, this.autoZoom?this.zoomLevel:-1, this.rotation, this.position);
         } catch (Throwable e) {
            Log.log((new StringBuffer("MAPVIEW")).append(e).toString());
         }
         
         if(this.gps != null) {
            this.gps.getCanvas().resetTimer();
         }
         
         // wait until something asks for the map to be rendered again
         while(this.running && !this.redrawRequested) {
            try {
               // Polls every 100 ms, so a new request or a stop is noticed within about that
               // delay.
               Thread.sleep(100L);
            } catch (InterruptedException e) {
               ;
            }
         }
      }
   }
   
   /**
    * Draws a 46-pixel circle in the top-right corner below the status bar and an arrow turned by
    * the map rotation. It then draws a 3-pixel dot per satellite, green when the satellite's
    * status is 2 and red otherwise.
    */
   public final void drawSatellites(Graphics graphics) {
      graphics.setFont(boldFont);
      if(this.gps.getNavigator().getDataVisible()) {
         graphics.setColor(191, 191, 191);
      } else {
         graphics.setColor(63, 63, 63);
      }
      
      graphics.drawArc(Screen.width - 48, this.gps.getNavigator().getTopOffset() + 1, 46, 46, 0, 360);
      if(this.gps.getNavigator().getDataVisible()) {
         graphics.setColor(95, 95, 95);
      } else {
         graphics.setColor(191, 191, 191);
      }
      
      drawArrow(graphics, Screen.width - 25, this.gps.getNavigator().getTopOffset() + 24, 15, 0, this.rotation);
     
      // Dot radius is 23·(90 − elevation)/90 pixels, with the extra 1000 in 90000 matching the
      // /1000 used with fastSin2 in drawArrow. Elevation 0 gives 23 pixels, 45 gives 11 and 90
      // gives 0. Azimuth is in whole degrees and turns with the map because rotation is added.
      for(int i = 0; i < this.gps.currentFix.getSatelliteCount(); ++i) {
         if(this.gps.currentFix.getSatellite(i).getStatus() == 2) {
            if(this.gps.getNavigator().getDataVisible()) {
               graphics.setColor(0, 127, 0);
            } else {
               graphics.setColor(0, 191, 0);
            }
         } else if(this.gps.getNavigator().getDataVisible()) {
            graphics.setColor(255, 0, 0);
         } else {
            graphics.setColor(191, 0, 0);
         }
         
         // satellites near the horizon are drawn at the edge of the circle, the zenith in its centre
         graphics.fillRect(Screen.width - 26 
               + GeoMath.fastSin2(this.rotation 
                     + this.gps.currentFix.getSatellite(i).getAzimuth() * 1800000) 
                     * 23 * (90 - this.gps.currentFix.getSatellite(i).getElevation()) / 90000, 
                     this.gps.getNavigator().getTopOffset() + 25 
                     - GeoMath.fastCos2(this.rotation + this.gps.currentFix.getSatellite(i).getAzimuth() 
                           * 1800000) * 23 * (90 - this.gps.currentFix.getSatellite(i).getElevation()) / 90000, 3, 3);
      }
   }
   
   /**
    * Draws a 3-pixel-high bar, scaleBarWidth pixels long, at the right edge just above its label,
    * with both placed above the bottom panel. Anchor 40 is BOTTOM|RIGHT.
    */
   public final void drawScaleBar(Graphics graphics) {
      graphics.setFont(boldFont);
      if(this.gps.getNavigator().getDataVisible()) {
         graphics.setColor(191, 0, 0);
      } else {
         graphics.setColor(255, 63, 63);
      }
      
      graphics.fillRect(Screen.width - this.scaleBarWidth - 1, Screen.height 
            - (this.gps.getNavigator().getBottomOffset() + boldFont.getHeight() + 4), this.scaleBarWidth, 3);
      graphics.drawString(this.scaleLabel, Screen.width - 1, Screen.height - this.gps.getNavigator().getBottomOffset(), 40);
   }
   
   public final void drawAltitude(Graphics graphics) {
      // Altitudes at or below -99980, such as the -99999 set by panning, hide the label.
      if(VlkGps.navData.position.getAltitude() > -99980) {
         graphics.setFont(boldFont);
         if(this.gps.getNavigator().getDataVisible()) {
            graphics.setColor(0, 191, 0);
         } else {
            graphics.setColor(63, 255, 63);
         }
         
         // Anchored BOTTOM|LEFT (36) at one fifth of the screen width.
         graphics.drawString((new StringBuffer("Alt: ")).append(VlkGps.navData.position.formatAltitudeWithUnit()).toString(), 
               Screen.width / 5, Screen.height - this.gps.getNavigator().getBottomOffset(), 36);
      }

   }
   
   /**
    * Shows the current speed in the large font at the top left, with its unit after it. Beneath it
    * goes the track's total distance when showSpeed or showDistance is set.
    */
   public final void drawInfo(Graphics graphics) {
      graphics.setFont(largeFont);
      if(this.gps.getNavigator().getDataVisible()) {
         graphics.setColor(0, 63, 127);
      } else {
         graphics.setColor(0, 255, 255);
      }
      
      String text = GeoPoint3D.formatSpeed(this.gps.currentFix.getSpeed());
      graphics.drawString(text, 1, this.gps.getNavigator().getTopOffset(), 20);
      graphics.setFont(plainFont);
      graphics.drawString(GeoPoint3D.getSpeedUnitName(), largeFont.stringWidth(text) + 2, this.gps.getNavigator().getTopOffset() + 1, 20);
      if(VlkGps.navData.showSpeed || VlkGps.navData.showDistance) {
         graphics.setFont(largeFont);
         int dotIndex;
         // keep at most two decimal places
         if((dotIndex = (text = GeoPoint3D.formatDistance(Coordinate.toDisplay(VlkGps.trackLog.getTotalDistance()))).indexOf(46)) > 0 
               && text.length() - dotIndex > 3) {
            // For example, 12.3456 becomes 12.34 and 1.527k becomes 1.52k. A leading dot at index
            // 0 is left untouched.
            text = text.substring(0, dotIndex + 3) + (text.endsWith("k") ? "k" : "");
         }
         
         graphics.drawString((new StringBuffer(String.valueOf(text))).append(GeoPoint3D.getDistanceUnitName()).toString(), 1, 
               this.gps.getNavigator().getTopOffset() + largeFont.getHeight() + 2, 20);
      }

   }
   
   /**
    * Paints only while a waypoint is selected. A square of three bold lines plus 5 pixels at the
    * bottom left holds the direction arrow. Beside it go the distance, the bearing in whole
    * degrees if showBearing is set, the waypoint name and an ETA.
    */
   public final void drawTarget(Graphics graphics) {
      if(this.selected != null) {
         int boxSize = 3 * boldFont.getHeight() + 5;
         if(this.gps.getNavigator().getDataVisible()) {
            graphics.setColor(0, 63, 127);
         } else {
            graphics.setColor(0, 127, 255);
         }
         
         int distance = this.position.distanceTo(this.selected);
         int bearing = this.position.angleTo(this.selected, distance);
         // The bearing is turned by the map rotation, so the arrow points at the waypoint on the
         // rotated map.
         drawArrow(graphics, boxSize / 2, Screen.height - (this.gps.getNavigator().getBottomOffset() + boxSize / 2), boxSize / 2 - 1, 0, 
               GeoMath.normalizeAngle(bearing + this.rotation));

         // bearing / 1800000 drops the fraction; for example 162900000 shows as 90°.
         String distanceText = (new StringBuffer(String.valueOf(this.showBearing?(new StringBuffer(" ")).append(bearing / 1800000).append("\u00b0 ").toString():" "))).append(GeoPoint3D.formatDistance(Coordinate.toDisplay(distance))).append(GeoPoint3D.getDistanceUnitName()).toString();
         String etaText = "";
         // ETA is 60 × distance ÷ track average in long arithmetic, for example 12 and 40 give
         // 18min. It is left out when the average is 0 or below, which also avoids dividing by
         // zero.
         if(VlkGps.trackLog.getAverage() > 0) {
            etaText = (new StringBuffer(String.valueOf(60L * Coordinate.toDisplay(distance) / VlkGps.trackLog.getAverage()))).append("min").toString();
         }
         
         graphics.setFont(boldFont);
         graphics.drawString(distanceText, boxSize, Screen.height - (this.gps.getNavigator().getBottomOffset() + boldFont.getHeight() + 5), 36);
         graphics.setFont(plainFont);
         // The plain-font name and ETA start right after the bold distance text, found by
         // measuring its width.
         graphics.drawString((new StringBuffer(" (")).append(this.selected.getDetails().getName()).append(") ").append(etaText).toString(), boxSize + boldFont.stringWidth(distanceText), Screen.height - (this.gps.getNavigator().getBottomOffset() + boldFont.getHeight() + 5), 36);
      }

   }
   
   /**
    * Draws the touch buttons 18 pixels apart around the screen centre, from left to right: rotate
    * left, zoom out, centre, zoom in, rotate right.
    */
   public final void drawButtons(Graphics graphics) {
      graphics.drawImage(this.rotateLeftIcon, Screen.width / 2 - 44, this.gps.getNavigator().getTopOffset() + 2, 20);
      graphics.drawImage(this.zoomOutIcon, Screen.width / 2 - 26, this.gps.getNavigator().getTopOffset() + 2, 20);
      graphics.drawImage(this.centerIcon, Screen.width / 2 - 8, this.gps.getNavigator().getTopOffset() + 2, 20);
      graphics.drawImage(this.zoomInIcon, Screen.width / 2 + 10, this.gps.getNavigator().getTopOffset() + 2, 20);
      graphics.drawImage(this.rotateRightIcon, Screen.width / 2 + 28, this.gps.getNavigator().getTopOffset() + 2, 20);
   }
   
   public final GeoPoint3D getPosition() {
      return this.position;
   }
   
   public final void setSelected(Waypoint waypoint) {
      // Setting null hides the target display in drawTarget.
      this.selected = waypoint;
      this.redrawRequested = true;
   }
   
   public final Waypoint getSelected() {
      return this.selected;
   }
   
   public final void panVertical(int direction) {
      this.autoCenter = false;
      // Moves a fortieth of the screen width. Scale divided by the earth radius, both in tenths of
      // a metre, gives the arc, so scale 100000000 moves 250 km. direction is relative to the
      // screen, which is why rotation is added; both count counter-clockwise, so the sum is negated
      // for the clockwise bearing of offsetBy. Altitude -99999 marks the point as unknown for
      // drawAltitude.
      this.position.offsetBy(GeoMath.asinToInternal((double)this.scale / 40.0D / 6.378137E7D), -(direction + this.rotation));
      this.position.setAltitude(-99999);
      this.redrawRequested = true;
   }
   
   /**
    * Works like panVertical, but the distance follows the gesture: pixels × scale / screen width.
    * For example, 60 pixels on a 240-pixel screen at scale 100000 moves 25000 tenths of a metre,
    * which is 2.5 km.
    */
   public final void panByPixels(int direction, int pixels) {
      this.autoCenter = false;
      this.position.offsetBy(GeoMath.asinToInternal((double)pixels * (double)this.scale / (double)Screen.width / 6.378137E7D), -(direction + this.rotation));
      this.position.setAltitude(-99999);
      this.redrawRequested = true;
   }
   
   /**
    * Manual zoom shrinks scale to four fifths and never below 200; for example 100000000 becomes
    * 80000000. With autoZoom on, it raises zoomLevel up to 16 and takes scale from
    * ZoomLevel.scaleFor at the centre latitude times the screen width.
    */
   public final void zoomIn() {
      if(!this.autoZoom) {
         // Multiplying before dividing keeps precision; for scales up to 200000000 the ×4 stays
         // within int range.
         this.scale <<= 2;
         this.scale /= 5;
         if(this.scale < 200) {
            this.scale = 200;
         }
         
         this.updateScale();
      } else {
         this.zoomLevel += this.zoomLevel<16?1:0;
         new TileSource();
         new Coordinate();
         new Double(0.0D);
         new ZoomLevel(1, 1, 1);
         this.scale = (int)Math.floor(ZoomLevel.scaleFor(this.position.getLatitude(), this.zoomLevel)
                 * (double)Screen.width);
         this.updateScale();
      }
      
      this.redrawRequested = true;
   }
   
   /**
    * Manual zoom grows scale by a quarter, capped at 200000000; for example 80000000 becomes
    * 100000000. Scales up to that cap keep scale × 5 within int range. With autoZoom on, zoomLevel
    * goes down but not below 2.
    */
   public final void zoomOut() {
      if(!this.autoZoom) {
         this.scale *= 5;
         this.scale /= 4;
         if(this.scale > 200000000) {
            this.scale = 200000000;
         }

         this.updateScale();
      } else {
         this.zoomLevel -= this.zoomLevel>2?1:0;
         this.scale = (int)Math.floor(ZoomLevel.scaleFor(this.position.getLatitude(), this.zoomLevel) * (double)Screen.width);
         this.updateScale();
      }
      
      this.redrawRequested = true;
   }
   
   /**
    * Turns 5° (9000000 units) and wraps to keep rotation in (−180°, 180°], so −180° itself becomes
    * +180°. Turning by hand stops the automatic heading alignment.
    */
   public final void rotateLeft() {
      this.alignToNorth = false;
      this.rotation -= 9000000;
      if(this.rotation <= -324000000) {
         this.rotation += 648000000;
      }
      
      this.redrawRequested = true;
   }
   
   /**
    * Turns 5° the other way; anything past +180° wraps down by a full turn.
    */
   public final void rotateRight() {
      this.alignToNorth = false;
      this.rotation += 9000000;
      if(this.rotation > 324000000) {
         this.rotation -= 648000000;
      }
      
      this.redrawRequested = true;
   }
   
   /**
    * Recomputes scale from the current zoomLevel and the centre's latitude, the same way the
    * autoZoom steps do.
    */
   public final void setZoomMax(int value) {
      this.scale = (int)Math.floor(ZoomLevel.scaleFor(this.position.getLatitude(), this.zoomLevel) * (double)Screen.width);
      this.updateScale();
      this.redrawRequested = true;
   }
   
   /**
    * Puts the map back to rotation 0 and turns automatic alignment off.
    */
   public final void resetRotation(int value) {
      this.rotation = 0;
      this.alignToNorth = false;
      this.redrawRequested = true;
   }
   
   public final boolean getAutoCenter() {
      return this.autoCenter;
   }
   
   /**
    * Calls updateFromGps at once, so turning auto-centre on jumps straight to the last fix.
    */
   public final void setAutoCenter(boolean enabled) {
      this.autoCenter = enabled;
      this.updateFromGps();
   }
   
   /**
    * Returns to following the GPS. It turns auto-centre and alignment on, leaves autoZoom, and
    * sets rotation to the negated fix bearing so the map starts out turned to the current heading.
    */
   public final void recenter(boolean enabled) {
      this.autoCenter = true;
      this.alignToNorth = true;
      this.autoZoom = false;
      this.rotation = -this.gps.currentFix.getBearing();
      this.updateFromGps();
   }
   
   public final void requestRedraw() {
      this.redrawRequested = true;
   }
   
   public final void setShowSpeed(boolean show) {
      this.showSpeed = show;
   }
   
   public final boolean getShowSpeed() {
      return this.showSpeed;
   }

   public final void setShowBearing(boolean show) {
      this.showBearing = show;
   }
   
   public final boolean getShowBearing() {
      return this.showBearing;
   }
   
   public final void setShowDistance(boolean show) {
      this.showDistance = show;
   }
   
   public final boolean getShowDistance() {
      return this.showDistance;
   }

   /**
    * Switches to zoom-level steps, raising zoomLevel to at least 5, and resets rotation to 0 with
    * alignment off.
    */
   public final void enableAutoZoom(boolean enabled) {
      this.autoZoom = true;
      if(this.zoomLevel <= 5) {
         this.zoomLevel = 5;
      }
      
      this.alignToNorth = false;
      this.rotation = 0;
   }
   
   public final void updateFromGps() {
      if(this.autoCenter) {
         this.position.copyFrom(this.gps.currentFix.getPosition());
         // turn the map a quarter of the way towards the heading while moving
         if(this.alignToNorth && this.lastSpeed >= 20000 && this.gps.currentFix.getSpeed() >= 20000) {
            // Shortest turn from rotation to −bearing, folded into (−180°, 180°]. For example,
            // rotation 0 and bearing 90° (162000000) give 486000000, which folds to −162000000, so
            // rotation moves by −40500000. Both the last and the current speed must be at least
            // 20000, so a single fast sample does not turn the map.
            int delta = -this.gps.currentFix.getBearing();
            delta = GeoMath.normalizeAngle(delta - this.rotation);
            delta = delta <= 324000000?delta:delta - 648000000;
            this.rotation += delta / 4;
         }
      }
      
      // Stored even when not auto-centring, so the next update compares against the latest speed.
      this.lastSpeed = this.gps.currentFix.getSpeed();
      this.redrawRequested = true;
   }
   
   // picks the largest 1-2-5 step that fits into four fifths of the scale
   private void updateScale() {
      // Steps run 200000000, 100000000, 50000000, 20000000, 10000000 and so on. For scale
      // 100000000 the limit is 80000000, so the step is 50000000, the bar is half the screen width
      // and the label reads 5000km.
      int step = 200000000;
      int divisorIndex = 0;
      
      while(step > (this.scale << 2) / 5) {
         if(divisorIndex++ == 2) {
            divisorIndex = 0;
            step <<= 1;
            step /= 5;
         } else {
            step /= 2;
         }
      }
      
      // Long arithmetic keeps step × screen width from overflowing.
      this.scaleBarWidth = (int)((long)step * (long)Screen.width / (long)this.scale);
      // Steps under 10000 tenths of a metre are shown in metres, for example 5000 gives 500m;
      // larger steps are shown in whole kilometres.
      this.scaleLabel = step < 10000?(new StringBuffer(String.valueOf(step / 10))).append("m").toString():(new StringBuffer(String.valueOf(step / 10000))).append("km").toString();
   }
   
   /**
    * Ends the run loop after its current wait and saves the navigation config.
    */
   public final void stop() {
      this.running = false;
      this.navConfig.save();
   }
   
   /**
    * Writes a version 3 record, and read consumes the fields in this order. The selected
    * waypoint's latitude, longitude and name are appended only when one is selected; read copes
    * with this by accepting records that end after the position. IOExceptions are ignored.
    */
   public final void write(DataOutputStream out) {
      try {
         out.writeInt(3);
         out.writeInt(this.scale);
         out.writeInt(this.rotation);
         out.writeBoolean(this.autoCenter);
         out.writeBoolean(this.alignToNorth);
         out.writeBoolean(this.showSpeed);
         out.writeBoolean(this.showBearing);
         out.writeInt(this.position.getRawLatitude());
         out.writeInt(this.position.getRawLongitude());
         out.writeInt(this.position.getAltitude());
         out.writeBoolean(this.autoZoom);
         out.writeInt(this.zoomLevel);
         if(this.selected != null) {
            out.writeInt(this.selected.getRawLatitude());
            out.writeInt(this.selected.getRawLongitude());
            out.writeUTF(this.selected.getDetails().getName());
         }
      } catch (IOException e) {
         ;
      }
   }
   
   public final boolean read(DataInputStream in) {
      boolean positionRead = false;
      
      try {
         if(in.readInt() != 3) {
            return false;
         } else {
            this.scale = in.readInt();
            // Recomputed right away so the scale bar matches the restored scale.
            this.updateScale();
            this.rotation = in.readInt();
            this.autoCenter = in.readBoolean();
            this.alignToNorth = in.readBoolean();
            this.showSpeed = in.readBoolean();
            this.showBearing = in.readBoolean();
            this.position.setPosition(in.readInt(), in.readInt(), in.readInt());
            positionRead = true;
            this.autoZoom = in.readBoolean();
            this.zoomLevel = in.readInt();
            // The restored waypoint carries only its coordinates, at altitude 0, and its name; the
            // other detail fields are 0 or empty strings.
            this.selected = new Waypoint(new GeoPoint3D(in.readInt(), in.readInt(), 0), new WaypointData(0, in.readUTF(), "", "", "", ""), 0, 0);
            return true;
         }
      } catch (IOException e) {
         // the selected waypoint is optional; a short record still restores the position
         if(positionRead) {
            this.selected = null;
         }
         
         return positionRead;
      }
   }
   
   public final void resetToDefaults() {}
   
   static {
      // Small monospace plain, small monospace bold and large monospace bold fonts, shared by all
      // instances.
      plainFont = Font.getFont(32, 0, 8);
      boldFont = Font.getFont(32, 1, 8);
      largeFont = Font.getFont(32, 1, 16);
   }
}
