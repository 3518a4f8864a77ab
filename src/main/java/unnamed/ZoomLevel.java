package unnamed;

/**
 * Zoom level of the 256 px slippy map tiles.
 */
public final class ZoomLevel {

    /**
     * A tile of the level; nothing is kept yet, only scaleFor is in use.
     */
    public ZoomLevel(int level, int tileX, int tileY) {
    }

    /**
     * @return 1/10 m per pixel at the latitude (degrees) on tiles of the level
     */
    public static double scaleFor(double latitude, int level) {
        return 400750170.0 / 256 * Math.cos(Math.toRadians(latitude)) / (1 << level);
    }
}
