package unnamed;

import java.util.Hashtable;

/**
 * Keeps the last tiles read, up to 32; a missing tile is kept too, with no image.
 */
public final class TileCache {
    private TileSource source = new TileSource();
    private Hashtable tiles = new Hashtable();

    public final Tile getTile(int x, int y, int zoom) {
        String key = zoom + "/" + x + "/" + y;
        Tile tile = (Tile) tiles.get(key);
        if (tile == null) {
            if (tiles.size() >= 32) {
                tiles.clear();
            }
            tile = new Tile(x, y, zoom, source.load(x, y, zoom));
            tiles.put(key, tile);
        }
        return tile;
    }
}
