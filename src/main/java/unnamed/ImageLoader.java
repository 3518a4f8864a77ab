/*
 * Loads images from resources and caches each by path, so repeated loads return the same Image. A
 * failed load is logged, returns null and is not cached.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
	private static Object lock = new Object();
	private static Hashtable cache = new Hashtable();
	
	public static Image load(final String name) {
		try {
			Image image;
			synchronized (lock) {
				image = (Image)cache.get(name);
				if (image!=null) {
					return image;
				}
			}
			// Created outside the lock, so two threads may both build the image; the later put
			// wins.
			image = Image.createImage(name);
			if (image!=null) {
				cache.put(name, image);
			}
        	return image;
		} catch (Exception ex) { }
       	Log.log("Error opening image "+name);
		return null;
	}
}
