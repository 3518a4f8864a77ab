/*
 * Paints the map screen in layers: the rendered map image, then the NavData overlays switched on
 * by the visibility flags, then the bottom panel picked by bottomViewMode, and the status bar
 * last. While painting it records how tall the status bar and bottom panel are, and the overlay
 * code reads these back through getTopOffset and getBottomOffset. The overlays are drawn before
 * those heights are updated, so they use the values from the previous paint. write and read store
 * the flags together with four canvas settings in a versioned record.
 */
package sk.galvatro.vlkgps;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import unnamed.ConfigFile;
import unnamed.Localizable;
import unnamed.Log;
import unnamed.PaintListener;
import unnamed.Screen;

public final class MapOverlayView extends Widget implements Localizable, PaintListener {
   private boolean panelEnabled = false;
   /**
    * Selects the bottom panel: 1 position bar, 2 satellite bar, 3 elevation chart, 4 speed chart,
    * 5 info bar, while 0 and 6 show none. cycleBottomView steps it through 0 to 6.
    */
   private int bottomViewMode = 0;
   /**
    * Chooses between the two colour sets that the drawing code in NavData and StatusBarView
    * switches on through getDataVisible.
    */
   private boolean dataVisible = false;
   private boolean statusVisible = true;
   private boolean infoVisible = true;
   /**
    * Gates drawSatellites, which draws both the arrow circle and the satellite dots.
    */
   private boolean compassVisible = true;
   private boolean altitudeVisible = true;
   private boolean scaleVisible = true;
   private ConfigFile config = new ConfigFile("myview.conf", this);
   /**
    * Status bar height from the last paint, or 0 while it is hidden; top overlays are placed below
    * it.
    */
   private int topOffset = 0;
   /**
    * Height of the last drawn bottom panel; overlays along the screen bottom are lifted above it.
    */
   private int bottomOffset = 0;
   
   public MapOverlayView(VlkGps gps) {
      super(gps);
   }
   
   public final void saveConfig() {
      this.config.save();
   }
   
   public final int getTopOffset() {
      return this.topOffset;
   }
   
   public final int getBottomOffset() {
      return this.bottomOffset;
   }
   
   /**
    * Each layer paints over the previous one, so the map image must go first and the status bar
    * last. A failure while drawing the map image or the bottom panel is logged, and the rest of
    * the frame is still painted.
    */
   public final void onPaint(Graphics graphics) {
      try {
         if(VlkGps.mapView != null && VlkGps.mapView.getImage() != null) {
            // Anchor 20 is TOP|LEFT, so the image is placed at the screen's top-left corner.
            graphics.drawImage(VlkGps.mapView.getImage(), 0, 0, 20);
         }
      } catch (Exception e) {
         Log.logException(e);
         Log.log((new StringBuffer("MYVIEW: ")).append(e).toString());
      }
      
      if(VlkGps.navData != null) {
         VlkGps.navData.drawTarget(graphics);
         if(this.scaleVisible) {
            VlkGps.navData.drawScaleBar(graphics);
         }
         
         if(altitudeVisible) {
            VlkGps.navData.drawAltitude(graphics);
         }
         
         if(compassVisible) {
            VlkGps.navData.drawSatellites(graphics);
         }
         
         if(infoVisible) {
            VlkGps.navData.drawInfo(graphics);
         }
         
         // On screens with pointer input the five touch buttons are drawn as well.
         if(Screen.pointerEvents) {
            VlkGps.navData.drawButtons(graphics);
         }
      }
      
      // the selected bottom panel reports its height so the map overlay can stay above it
      try {
         switch(this.bottomViewMode) {
         case 1:
            if(VlkGps.positionBar != null) {
               VlkGps.positionBar.draw(graphics);
               this.bottomOffset = PositionBar.getBarHeight();
            }
            break;
         case 2:
            if(VlkGps.satelliteBar != null) {
               VlkGps.satelliteBar.draw(graphics);
               this.bottomOffset = SatelliteBar.getBarHeight();
            }
            break;
         case 3:
            if(VlkGps.elevationChart != null) {
               VlkGps.elevationChart.draw(graphics);
               this.bottomOffset = ElevationChart.getChartHeight();
            }
            break;
         case 4:
            if(VlkGps.speedChart != null) {
               VlkGps.speedChart.draw(graphics);
               this.bottomOffset = SpeedChart.getChartHeight();
            }
            break;
         case 5:
            if(VlkGps.infoBar != null) {
               VlkGps.infoBar.draw(graphics);
               this.bottomOffset = InfoBar.getBarHeight();
            }
         // Mode 5 runs on into case 6, which changes nothing further.
         case 6:
            // Mode 6, like a missing panel object, draws nothing and leaves bottomOffset as the
            // last paint set it.
            break;
         default:
            // Mode 0 and any out-of-range value reset the offset, so bottom overlays go down to
            // the screen edge.
            this.bottomOffset = 0;
         }
      } catch (Exception e) {
         Log.log((new StringBuffer("BOTTOMVIEW: ")).append(e).toString());
      }
      
      if(this.statusVisible) {
         VlkGps.settings.draw(graphics);
         // StatusBarView reports its font height plus 2 pixels.
         this.topOffset = StatusBarView.getBarHeight();
      } else {
         this.topOffset = 0;
      }
   }
   
   /**
    * Writes a fixed-order record, and read must consume the fields in exactly this order. An
    * IOException is ignored, so the stream may be left holding a partial record.
    */
   public final void write(DataOutputStream out) {
      try {
         // Record version 0. read rejects a record that starts with any other number.
         out.writeInt(0);
         out.writeBoolean(this.panelEnabled);
         // The canvas settings go into the same record, so they are restored together with the
         // view flags.
         out.writeBoolean(this.gps.getCanvas().isBacklightShort());
         out.writeBoolean(this.gps.getCanvas().isFullScreen());
         out.writeBoolean(this.gps.getCanvas().isBacklightLong());
         out.writeBoolean(this.gps.getCanvas().isDebug());
         out.writeBoolean(this.dataVisible);
         out.writeBoolean(this.statusVisible);
         out.writeBoolean(this.infoVisible);
         out.writeBoolean(this.compassVisible);
         out.writeBoolean(this.altitudeVisible);
         out.writeBoolean(this.scaleVisible);
         out.writeInt(this.bottomViewMode);
      } catch (IOException e) {
         ;
      }
   }
   
   /**
    * Returns false for an unknown version or a stream that ends early. Fields read before an
    * IOException keep their new values, and this includes the canvas settings.
    */
   public final boolean read(DataInputStream in) {
      try {
         if(in.readInt() != 0) {
            return false;
         } else {
            this.panelEnabled     = in.readBoolean();
            this.gps.getCanvas().setBacklightShort(in.readBoolean());
            this.gps.getCanvas().setFullScreen(in.readBoolean());
            this.gps.getCanvas().setBacklightLong(in.readBoolean());
            this.gps.getCanvas().setDebug(in.readBoolean());
            this.dataVisible      = in.readBoolean();
            this.statusVisible    = in.readBoolean();
            this.infoVisible      = in.readBoolean();
            this.compassVisible   = in.readBoolean();
            this.altitudeVisible  = in.readBoolean();
            this.scaleVisible     = in.readBoolean();
            // Not range-checked: a value above 6 behaves like 0 in onPaint until cycleBottomView
            // wraps it back to 0.
            this.bottomViewMode   = in.readInt();
            return true;
         }
      } catch (IOException e) {
         return false;
      }
   }
   
   public final void setDataVisible(boolean visible) {
      this.dataVisible = visible;
   }
   
   public final boolean getDataVisible() {
      return this.dataVisible;
   }
   
   public final void setStatusVisible(boolean visible) {
      this.statusVisible = visible;
   }
   
   public final boolean getStatusVisible() {
      return this.statusVisible;
   }
   
   public final void setInfoVisible(boolean visible) {
      this.infoVisible = visible;
   }
   
   public final boolean getInfoVisible() {
      return this.infoVisible;
   }
   
   public final void setCompassVisible(boolean visible) {
      this.compassVisible = visible;
   }
   
   public final boolean getCompassVisible() {
      return this.compassVisible;
   }
   
   public final void setAltitudeVisible(boolean visible) {
      this.altitudeVisible = visible;
   }
   
   public final boolean getAltitudeVisible() {
      return altitudeVisible;
   }
   
   public final void setScaleVisible(boolean visible) {
      this.scaleVisible = visible;
   }
   
   public final boolean getScaleVisible() {
      return this.scaleVisible;
   }
   
   /**
    * Advances through modes 0 to 6 and wraps past 6 back to 0, for example 5 → 6 → 0.
    */
   public final void cycleBottomView() {
      ++this.bottomViewMode;
      if(this.bottomViewMode > 6) {
         this.bottomViewMode = 0;
      }

   }
   
   public final void resetToDefaults() {}
}
