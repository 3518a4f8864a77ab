package unnamed;

import java.util.Vector;

/**
 * Bit string of a cell. Bits are packed from the most significant end, starting with longitude and
 * then alternating with latitude. bitCount says how many of the leading bits are valid.
 */
public final class Geohash 
{
	private Coordinate[] bounds;
    private long bits = 0;
    private byte bitCount = 0;

    private static final char[] BASE32_CHARS = /* base32 alphabet */
    {
        '0','1','2','3','4','5','6','7','8','9','b','c','d','e','f','g',
        'h','j','k','m','n','p','q','r','s','t','u','v','w','x','y','z'
    };
    

    protected Geohash()
    {
    }
    /**
     * cached base32 string of this geohash
     */
    private String hash;

    public static Geohash encode(final double latitude, final double longitude, final int precision)
    {
    	// Each base32 character carries 5 bits. The cap is 60 bits (12 characters) so the result
    	// fits in the 64-bit long, e.g. precision 13 still yields 60 bits.
    	final boolean cond = precision*5 <= 60;
        return new Geohash(latitude, longitude, cond? precision*5 : 60);
    }
    /**
     * encode the coordinates with a fixed precision of 28 bits, the given precision is ignored
     * @param latitude
     * @param longitude
     * @param precision
     * @return
     */
    public static Geohash encodeWithDefaultPrecision(final double latitude, final double longitude, final int precision){
    	// 28 bits give getHash() ceil(28/5) = 6 characters, with the last character carrying 3
    	// real bits and 2 zero bits.
    	return new Geohash(latitude, longitude, 28); 
    }
    /**
     * @return the base32 encoded geohash as string
     */
    public final String getHash()
    {
    	if(hash != null) return hash;

        final StringBuffer buf = new StringBuffer();
        long lbits = bits;
        // Rounds up so a partial last group still gets a character, e.g. 28 bits become 6
        // characters.
        final int charCount = (int)Math.ceil(bitCount/5.0);
        for (int i = 0; i < charCount; i++)
        {
            // lookup index in alphabet is given by highset 5 bits
            buf.append(BASE32_CHARS[(int)((lbits & 0xf800000000000000L) >>> 59)]);
            // Bits are left-aligned, so shifting moves the next 5-bit group to the top.
            lbits <<= 5;
        }
        
        hash = buf.toString();
        return hash;
    }

    public final String toString()
    {
        return getHash();
    }

    private Geohash west()
    {
        // dissect this geohash
        long[] lat = extractEvenBits();
        // The array from extractEvenBits holds the latitude bits and the one from extractOddBits
        // the longitude bits. The first array element is the value and the second is its bit
        // count.
        long[] parts = extractOddBits();

        // decrease longitude
        long bit = 1;
        parts[0] -= bit;
        // Masking to the bit count wraps the step around, e.g. 0 − 1 with 3 bits becomes 0b111.
        parts[0] = lowBits(parts[0], parts[1]);

        // combine latitude and longitude back into a geohash
        return fromBits(lat, parts);
    }

    private Geohash east()
    {
        // dissect this geohash
        long[] lat = extractEvenBits();
        long[] parts = extractOddBits();

        // increase longitude
        long bit = 1;
        parts[0] += bit;
        parts[0] = lowBits(parts[0], parts[1]);

        // combine latitude and longitude back into a geohash
        return fromBits(lat, parts);
    }

    private Geohash north()
    {
        // dissect this geohash
        long[] parts = extractEvenBits();
        long[] lon = extractOddBits();

        // increase latitude
        long bit = 1;
        parts[0] += bit;
        parts[0] = lowBits(parts[0], parts[1]);

        // combine latitude and longitude back into a geohash
        return fromBits(parts, lon);
    }

    private Geohash northWest()
    {
        // dissect this geohash
        long[] lat = extractEvenBits();
        long[] lon = extractOddBits();

        // decrease longitude, increase latitude
        long bit = 1;
        lon[0] -= bit;
        lon[0] = lowBits(lon[0], lon[1]);
        lat[0] += bit;
        lat[0] = lowBits(lat[0], lat[1]);

        // combine latitude and longitude back into a geohash
        return fromBits(lat, lon);
    }

    private Geohash southWest()
    {
        // dissect this geohash
        long[] lat = extractEvenBits();
        long[] lon = extractOddBits();

        // decrease both longitude and lattitude
        long bit = 1;
        lon[0] -= bit;
        lon[0] = lowBits(lon[0], lon[1]);
        lat[0] -= bit;
        lat[0] = lowBits(lat[0], lat[1]);

        // combine latitude and longitude back into a geohash
        return fromBits(lat, lon);
    }

    private Geohash northEast()
    {
        // dissect this geohash
        long[] lat = extractEvenBits();
        long[] lon = extractOddBits();

        // increase both longitude and lattitude
        long bit = 1;
        lon[0] += bit;
        lon[0] = lowBits(lon[0], lon[1]);
        lat[0] += bit;
        lat[0] = lowBits(lat[0], lat[1]);

        // combine latitude and longitude back into a geohash
        return fromBits(lat, lon);
    }

    private Geohash southEast()
    {
        // dissect this geohash
        long[] lat = extractEvenBits();
        long[] lon = extractOddBits();

        // increase longitude, decrease latitude
        long bit = 1;
        lon[0] += bit;
        lon[0] = lowBits(lon[0], lon[1]);
        lat[0] -= bit;
        lat[0] = lowBits(lat[0], lat[1]);

        // combine latitude and longitude back into a geohash
        return fromBits(lat, lon);
    }

    private Geohash south()
    {
        // dissect this geohash
        long[] lat = extractEvenBits();
        long[] lon = extractOddBits();

        // decrease latitude
        long bit = 1;
        lat[0] -= bit;
        lat[0] = lowBits(lat[0], lat[1]);

        // combine latitude and longitude back into a geohash
        return fromBits(lat, lon);
    }

    /**
     * Rebuilds a cell by interleaving the two bit values, longitude first, just as the constructor
     * does. It shifts the caller's arrays in place, so they are consumed.
     */
    private static Geohash fromBits(final long[] lat, final long[] lon)
    {
        double minLat = -90;
        double maxLat = 90;
        double minLon = -180;
        double maxLon = 180;

        final Geohash g = new Geohash();
        // the first bit belongs to the longitude
        boolean isEven = true;
        // Left-aligns each value so its most significant valid bit sits at bit 63, e.g. 3 bits
        // 0b101 shifted by 61.
        lat[0] <<= 64 - lat[1];
        lon[0] <<= 64 - lon[1];
        for (int i = 0; i < lat[1] + lon[1]; i++)
        {
            if (isEven)
            {
                double mid = (minLon + maxLon) / 2;
                long mask = 0x8000000000000000L;

                if ((lon[0] & mask) == mask) // 1
                {
                    g.appendOne();
                    minLon = mid;
                }
                else
                {
                    g.appendZero();
                    maxLon = mid;
                }
                lon[0] <<= 1;
            }
            else
            {
                double mid = (minLat + maxLat) / 2;
                long mask = 0x8000000000000000L;

                if ((lat[0] & mask) == mask) // 1
                {
                    g.appendOne();
                    minLat = mid;
                }
                else
                {
                    g.appendZero();
                    maxLat = mid;
                }
                lat[0] <<= 1;
            }
            isEven = !isEven;
        }

        g.bounds = new Coordinate[]
            {new Coordinate(minLat, minLon), new Coordinate(maxLat, maxLon)};
        // Left-aligns the appended bits to the same layout the constructor produces.
        g.bits <<= (64 - g.bitCount);

        return g;
    }

    private static long lowBits(final long n, final long i)
    {
        // Keeps only the low i bits, e.g. i = 3 gives the mask 0b111.
        return n & (0xffffffffffffffffL >>> (64 - i));
    }

    private long[] extractEvenBits()
    {
        long lbits = bits;
        long even = 0;
        // Skips bit 0, which is longitude, so that bits 1, 3, 5 and so on (latitude) are read.
        long n = lbits << 1;
        final int cond = bitCounts()[0];
        for (int i = 0; i < cond; i++)
        {
            // get the even bit
            if ((n & 0x8000000000000000L) == 0x8000000000000000L) // 1
            {
                even |= 0x1;
            }
            n <<= 1; // add a zero
            even <<= 1;
            // skip the odd bit
            n <<= 1;
        }
        // Undoes the extra shift made after the last bit was taken.
        even >>>= 1;

        return new long[]{even, cond};
    }

    private long[] extractOddBits()
    {
        long lbits = bits;
        long odd = 0;
        final int cond = bitCounts()[1];
        for (int i = 0; i < cond; i++)
        {
            // skip the even bit, get the odd bit, add a zero
            if ((lbits & 0x8000000000000000L) == 0x8000000000000000L) // 1
            {
                odd |= 0x1;
            }
            odd <<= 1;
            // Steps two bits at a time, reading bits 0, 2, 4 and so on (longitude).
            lbits <<= 2;
        }
        odd >>>= 1;

        return new long[]{odd, cond};
    }

    /**
     * Returns {latitude bits, longitude bits}. An odd count gives the extra bit to longitude
     * because it comes first, e.g. 5 bits give {2, 3}.
     */
    private int[] bitCounts()
    {
        if (bitCount%2 == 0)
        {
            return new int[]{bitCount/2, bitCount/2};
        }
        else
        {
            return new int[]{bitCount/2, bitCount/2+1};
        }
    }

    private void appendOne()
    {
        bitCount++;
        bits <<= 1;
        bits |= 0x1; // add a one
    }

    private void appendZero()
    {
        bitCount++;
        bits <<= 1; // add a zero
    }

    private Geohash(final double latitude, final double longitude, final int precision)
    {
        final Coordinate coord = new Coordinate(latitude, longitude);

        boolean isEven = true;
        double[] lat = new double[2];
        double[] lon = new double[2];
        lat[0] = -90;
        lat[1] = 90;
        lon[0] = -180;
        lon[1] = 180;

        // Each step halves the interval on one axis, alternating and starting with longitude. A
        // value equal to the midpoint goes to the lower half.
        while (bitCount < precision)
        {
            if (isEven)
            {
                double mid = (lon[0] + lon[1]) / 2;
                if (longitude > mid)
                {
                    appendOne();
                    lon[0] = mid;
                }
                else
                {
                    appendZero();
                    lon[1] = mid;
                }
            }
            else
            {
                double mid = (lat[0] + lat[1]) / 2;
                if (latitude > mid)
                {
                    appendOne();
                    lat[0] = mid;
                }
                else
                {
                    appendZero();
                    lat[1] = mid;
                }
            }
            isEven = !isEven;
        }

        bounds = new Coordinate[]
            {new Coordinate(lat[0], lon[0]), new Coordinate(lat[1], lon[1])};
        // Left-aligns the bits so getHash() can read 5-bit groups from the top.
        bits <<= (64 - precision);
    }
    	
    /**
     * The Vector holds Geohash cells in this order: north, northWest, west, southWest, south,
     * northEast, east, southEast.
     */
    public final Vector neighbors()
    {
    	final Vector neighbors = new Vector();
    	neighbors.addElement(north());
    	neighbors.addElement(northWest());
    	neighbors.addElement(west());
    	neighbors.addElement(southWest());
    	neighbors.addElement(south());
    	neighbors.addElement(northEast());
    	neighbors.addElement(east());
    	neighbors.addElement(southEast());
    	return neighbors;
    }
    /**
     * encodes the center of the bounding box starting at precision 6 and lowers the precision
     * as long as the cell lies strictly inside the bounding box
     * @return the first cell that does not lie strictly inside the bounding box
     */
    public static Geohash fromBounds(final BoundingBox box){
    	Geohash cell;
    	// Each step removes one character, so the cell grows. encode never returns null, so the
    	// loop ends only at the break.
    	for(int i = 6; (cell = Geohash.encode(box.getCenter().getLatitude(), box.getCenter().getLongitude(), i)) != null; i--){
    		if(!(cell.bounds[0].getLatitude() > box.getSouthWest().getLatitude() && 
    			cell.bounds[0].getLongitude() > box.getSouthWest().getLongitude() &&
    			cell.bounds[1].getLatitude() < box.getNorthEast().getLatitude() &&
    			cell.bounds[1].getLongitude() < box.getNorthEast().getLongitude())){
    			break;
    		}
    	}
    		return cell;
    	   	
    }
    
    /**
     * Overrides equals in class Object.
     */
    public final boolean equals(Object obj){
    	if(obj instanceof Geohash) {
    		// Equality is decided by the base32 string, not by the raw bits.
    		return getHash().equals(((Geohash)obj).getHash());
    	}
    	return super.equals(obj);
    }

    /**
     * Overrides hashCode in class Object, from the same base32 string as equals.
     */
    public final int hashCode(){
    	return getHash().hashCode();
    }
}
