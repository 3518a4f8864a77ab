/*
 * Paints the status bar across the top of the screen, statusHeight pixels tall. GPS signal bars
 * sit on the left and the fix time or a state marker on the right, replaced by a progress box
 * while an import is not idle. Icons then follow for Bluetooth inquiry, waypoint loading, a
 * running import task and track recording. getBarHeight reports the bar height plus 2 pixels,
 * which MapOverlayView uses as its top offset. The fonts are fixed once in the static block, so
 * the height is the same for every instance.
 */
package sk.galvatro.vlkgps;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import sk.galvatro.gpsdb.ImportProgress;
import sk.galvatro.gpsdb.ImportTask;

import unnamed.BluetoothDiscovery;
import unnamed.ImageLoader;
import unnamed.Screen;

public final class StatusBarView extends Widget {
   private static Font plainFont;
   private static Font statusFont;
   /**
    * Height of the bold status font; the bar and the signal bars scale with it.
    */
   private static int statusHeight;
   private Image recordIcon = ImageLoader.load("/icons/record.png");
   private Image bluetoothIcon = ImageLoader.load("/icons/bluetooth.png");
   private Image busyIcon = ImageLoader.load("/icons/busy.png");
   
   public StatusBarView(VlkGps gps) {
      super(gps);
   }
   
   /**
    * Each element picks one of two colours depending on getDataVisible.
    */
   public final void draw(Graphics graphics) {
      if(this.gps.getNavigator().getDataVisible()) {
         graphics.setColor(223, 223, 223);
      } else {
         graphics.setColor(15, 15, 15);
      }
      
      graphics.fillRect(0, 0, Screen.width, statusHeight);
      graphics.setFont(statusFont);
      signalBars: {
         if(this.gps.currentFix.isFixed()) {
            // higher signal levels fall through and also draw every lower bar
            switch(this.gps.currentFix.getSatelliteCount()) {
            // Fewer than three satellites leave the labelled block, so no bars are drawn at all.
            case 0:
            case 1:
            case 2:
               break signalBars;
            // Three satellites break out of the switch only, and so still get the lowest red bar
            // below.
            case 3:
               break;
            // Any other count, such as ten or more, starts with the full-height green bar and
            // falls through to all the lower ones.
            default:
               if(this.gps.getNavigator().getDataVisible()) {
                  graphics.setColor(0, 191, 0);
               } else {
                  graphics.setColor(0, 255, 0);
               }
               
               // Bars are bottom-aligned with heights from 5/5 down to 1/5 of statusHeight; for
               // statusHeight 15 they are 15, 12, 9, 6 and 3 pixels tall.
               graphics.fillRect(17, 1, 3, statusHeight);
            case 8:
            case 9:
               if(this.gps.getNavigator().getDataVisible()) {
                  graphics.setColor(95, 191, 0);
               } else {
                  graphics.setColor(127, 255, 0);
               }
               
               graphics.fillRect(13, 1 + 1 * statusHeight / 5, 3, 4 * statusHeight / 5);
            case 6:
            case 7:
               if(this.gps.getNavigator().getDataVisible()) {
                  graphics.setColor(160, 160, 0);
               } else {
                  graphics.setColor(224, 224, 0);
               }
               
               graphics.fillRect(9, 1 + 2 * statusHeight / 5, 3, 3 * statusHeight / 5);
            case 4:
            case 5:
               if(this.gps.getNavigator().getDataVisible()) {
                  graphics.setColor(191, 95, 0);
               } else {
                  graphics.setColor(255, 127, 0);
               }
               
               graphics.fillRect(5, 1 + 3 * statusHeight / 5, 3, 2 * statusHeight / 5);
               break;
            }
            
            if(this.gps.getNavigator().getDataVisible()) {
               graphics.setColor(191, 0, 0);
            } else {
               graphics.setColor(255, 0, 0);
            }
            
            graphics.fillRect(1, 1 + 4 * statusHeight / 5, 3, 1 * statusHeight / 5);
         }
      }
      
      // The clock area shows the fix time when fixed, X and dashes while searching, and OFF and
      // dashes when the GPS is inactive. While an import is not idle it shows a progress box
      // instead.
      if(ImportProgress.isIdle()) {
         if(this.gps.currentFix.isActive()) {
            if(this.gps.currentFix.isFixed()) {
               if(!this.gps.getNavigator().getDataVisible()) {
                  graphics.setColor(255, 255, 255);
               } else {
                  graphics.setColor(0, 0, 63);
               }
               
               // Calendar fields 11, 12 and 13 are hour of day, minute and second; anchor 24 is
               // TOP|RIGHT.
               graphics.drawString((new StringBuffer(String.valueOf(formatPadded(this.gps.currentFix.getCalendar().get(11), 2)))).append(":").append(formatPadded(this.gps.currentFix.getCalendar().get(12), 2)).append(":").append(formatPadded(this.gps.currentFix.getCalendar().get(13), 2)).toString(), Screen.width - 1, 1, 24);
            } else {
               if(!this.gps.getNavigator().getDataVisible()) {
                  graphics.setColor(127, 0, 0);
               } else {
                  graphics.setColor(127, 0, 0);
               }
               
               graphics.drawString("X", 3, 1, 20);
               if(!this.gps.getNavigator().getDataVisible()) {
                  graphics.setColor(127, 127, 127);
               } else {
                  graphics.setColor(63, 63, 63);
               }
               
               graphics.drawString("--:--:--", Screen.width - 1, 1, 24);
            }
         } else {
            graphics.setColor(127, 127, 127);
            graphics.drawString("OFF", 1, 1, 20);
            if(!this.gps.getNavigator().getDataVisible()) {
               graphics.setColor(127, 127, 127);
            } else {
               graphics.setColor(63, 63, 63);
            }
            
            graphics.drawString("--:--:--", Screen.width - 1, 1, 24);
         }
      } else {
         if(this.gps.getNavigator().getDataVisible()) {
            graphics.setColor(0, 0, 0);
         } else {
            graphics.setColor(191, 191, 191);
         }
         
         graphics.drawRect(Screen.width - 55, 1, 53, statusHeight - 1);
         if(!this.gps.getNavigator().getDataVisible()) {
            graphics.setColor(0, 0, 127);
         } else {
            graphics.setColor(0, 0, 127);
         }
         
         // Fills half the progress value in pixels, so a progress of 100 fills 50 pixels inside
         // the 53-pixel box.
         graphics.fillRect(Screen.width - 53, 3, ImportProgress.getProgress() / 2, statusHeight - 4);
      }
      
      // Icons start at x 24, right of the signal bars that end at x 20. Each drawn item advances x
      // so the next one follows it.
      int x = 24;
      if(BluetoothDiscovery.isInquiring()) {
         // Anchor 6 is VCENTER|LEFT, which centres the icon vertically on the bar.
         graphics.drawImage(this.bluetoothIcon, 24, (statusHeight + 2) / 2, 6);
         graphics.setFont(plainFont);
         x += 14;
      }
      
      if(!VlkGps.waypoints.isLoaded()) {
         x = this.drawIconLabel(graphics, x, VlkGps.waypoints.getProgress());
      }
      
      if(ImportTask.isRunning()) {
         x = this.drawIconLabel(graphics, x, ImportTask.getStatus());
      }
      
      if(VlkGps.gpsController.isRecording()) {
         graphics.drawImage(this.recordIcon, x, (statusHeight + 2) / 2, 6);
         graphics.setFont(plainFont);
         x += 14;
         // Shows the track file size after the record icon.
         graphics.drawString((new StringBuffer()).append(VlkGps.gpsController.getTrackFile().getSize()).toString(), x, 1, 20);
      }
      
   }

   // draws the busy icon followed by the text and returns the x position after it
   private int drawIconLabel(Graphics graphics, int x, String text) {
       // Advances 16 pixels past the icon and 2 pixels past the text.
       graphics.drawImage(this.busyIcon, x, (statusHeight + 2) / 2, 6);
       graphics.setFont(plainFont);
       x += 16;
       graphics.drawString(text, x, 1, 20);
       return (x += plainFont.stringWidth(text) + 2);
   }
   
   public static int getBarHeight() {
      // The 2 extra pixels separate the bar from the overlays that start at this offset.
      return statusHeight + 2;
   }
   
   static {
      // Small monospace fonts, plain and bold; the bold one sets statusHeight.
      plainFont = Font.getFont(32, 0, 8);
      statusFont = Font.getFont(32, 1, 8);
      statusHeight = statusFont.getHeight();
   }
}
