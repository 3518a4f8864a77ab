package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One 256 px tile of the slippy map tile grid at a zoom level.
 */
public final class Tile {
    private int x;
    private int y;
    private int zoom;
    private Image image;

    public Tile(int x, int y, int zoom, Image image) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        this.image = image;
    }

    /**
     * @return the tile image, null when the tile is missing
     */
    public final Image getImage() {
        return image;
    }

    /**
     * Pixel x of the longitude in this tile, less half the screen width: drawing the tile at minus
     * this value puts the longitude in the middle of the screen.
     */
    public final int xOffset(double longitude) {
        return (int) Math.floor((lonToTileX(longitude, zoom) - x) * 256) - Screen.width / 2;
    }

    /**
     * As xOffset, for the latitude and the screen height. MapView draws the tiles 20 px lower, so
     * that is taken off here to keep the tiles under the position drawn in the middle.
     */
    public final int yOffset(double latitude) {
        return (int) Math.floor((latToTileY(latitude, zoom) - y) * 256) - Screen.height / 2 + 20;
    }

    public static double lonToTileX(double longitude, int zoom) {
        return (longitude + 180.0) / 360.0 * (1 << zoom);
    }

    public static double latToTileY(double latitude, int zoom) {
        double lat = Math.toRadians(latitude);
        return (1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * (1 << zoom);
    }
}
