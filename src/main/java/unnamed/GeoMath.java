package unnamed;

import sk.galvatro.vlkgps.Widget;

/**
 * Math and formatting helpers for angles and coordinates.
 * 
 * Internal format is in 1/1800000 of degree.
 */
public final class GeoMath {
    /**
     * Shared by all callers; formatCoordinate uses it whenever the mode passed in is negative.
     */
    private static int formatMode = 0;
    public final String toString() {
        return "";
    }
    /**
     * Set all formatting to this mode.
     * @param mode Mode id.
     */
    public static void setFormatMode(int mode) {
        formatMode = mode;
    }

    /**
     * Returns currently set mode.
     * @return Mode ID.
     */
    public static int getFormatMode() {
        return formatMode; 
    }
    
    /**
     * Get smallest of two integers.
     * @param a First integer to compare
     * @param b Second integer to compare
     * @return Number that is smaller than the other
     */
    public static int min(int a, int b) {
        return a<b?a:b; 
    }

    /**
     * Absolute value of a signed number.
     * @param x Signed integer.
     * @return Absolute value.
     */
    public static int abs(int x){
        // For Integer.MIN_VALUE, -x overflows and the result stays negative.
        if (x<0) return -x;
        return x;
    }
    
    /**
     * Wraps an internal angle into the 0..360 degree range.
     */
    public static int normalizeAngle(int angle) {
        while (angle>=324000000<<1) angle-=324000000<<1;
        while (angle<0) angle+=324000000<<1;
        // 324000000<<1 is 648000000, one full turn of 360 degrees in internal units, so the result
        // lies in 0..647999999. The loops step one turn at a time.
        return angle;
    }
    
    /**
     * Internal facility for formatting coordinates in different floating point, degrees or
     * degrees and minutes formats.
     * @param coord Coordinate in internal format
     * @param mode Format mode, negative for the currently set mode
     * @param lengthFixup Length of the whole degrees part
     * @param fractionalFixup Not used
     * @param posC N or E as string
     * @param negC S or W as string
     * @return String formatted string
     */
    public static String formatCoordinate(int coord, int mode, int lengthFixup, int fractionalFixup, String posC, String negC) {
        String r = "";
        // format according to mode
        StringBuffer res = new StringBuffer();
        mode = mode < 0 ? formatMode : mode;
        // Every mode except 4 prints the hemisphere letter and formats the absolute value. Mode 4
        // keeps the minus sign and prints no letter.
        if (mode!=4) { res.append(coord<0?negC:posC); coord = coord<0?-coord:coord; }
        switch (mode<0?formatMode:mode) {
            case 0: // floating point
            case 4:
                // 1800000 units per degree; for example, -1800000 in mode 0 is negC followed by 1
                // degree.
                res.append(Widget.formatCoord(coord, 1800000, lengthFixup, 6));
                break;
            case 1: // degrees, minutes
                // 1800000/60 = 30000 units per minute. For example, 27900000 is 15 degrees and a
                // remainder of 900000, which is 30 minutes.
                res.append(Widget.formatPadded(coord/1800000,lengthFixup));
                res.append("\u00b0");
                res.append(Widget.formatCoord(coord%1800000, 1800000/60, 2, 4));
                break;
            case 2: // degrees, minutes and seconds
                res.append(Widget.formatPadded(coord/1800000,lengthFixup));
                res.append("\u00b0");
                res.append(Widget.formatPadded(coord%1800000/(1800000/60),2));
                res.append("'");
                // 1800000/3600 = 500 units per second of arc.
                res.append(Widget.formatCoord(coord%(1800000/60), 1800000/3600, 2, 2));
                break;
        }
        r=res.toString();
        return r;
    }
    
    /**
     * Parses coordinate string to int (1/1800000 degree). Supports float degrees, degrees
     * and minutes or degrees, minutes and seconds.
     * @param s Input string, formatted coordinate
     * @return Internal format, degrees * 1800000.
     */
    public static int parseCoordinate(String s) {
        // Forms are checked in this order: a ' after the degree sign, then the degree sign alone,
        // then DDMM.MMM or DDDMM.MMM (dot at 4 or 5, so "01344.258" is 13 degrees 44.258 minutes),
        // then decimal degrees with a dot or a comma. Anything else, such as "48", returns 0.
        // Malformed numbers throw NumberFormatException. A leading '-' negates any of the forms.
        if (s.startsWith("-")) return -parseCoordinate(s.substring(1));
        int dotPos = s.indexOf('.');
        int commaPos = s.indexOf(',');
        int degPos = s.indexOf("\u00B0");
        int minPos = s.indexOf("'");
        if (minPos>degPos) { // degrees, minutes and seconds
            return (Integer.parseInt(s.substring(0,degPos))*1800000)+
                    (Integer.parseInt(s.substring(degPos+1,minPos))*(1800000/60))+
                    (int)(Double.parseDouble(s.substring(minPos+1)) * (1800000/3600.0));
        } else if (degPos>0) { // degrees, minutes
            return
                    (Integer.parseInt(s.substring(0,degPos))*1800000)+
                    (int)(Double.parseDouble(s.substring(degPos+1)) * (1800000/60.0));
        } else if (dotPos==4 || dotPos==5) { // degrees and minutes written as DDMM.MMM
            return
                (Integer.parseInt(s.substring(0,dotPos-2))*1800000)+
                (int)(Double.parseDouble(s.substring(dotPos-2)) * (1800000/60.0));
        } else if (dotPos >= 0 && dotPos <= 3) { // deg
            double val = Double.parseDouble(s);
            return (int)(val * 1800000.0);
        } else if (commaPos >= 0 && commaPos <= 3) { // deg with decimal comma
           double val = Double.parseDouble(s.replace(',','.'));
           return (int)(val * 1800000.0);
        } else return 0;
    }
    
    /**
     * Get internal representation of angle in degrees (given in double).
     * @param deg Angle in degrees
     * @return Internal angle representation (integer 1/1800000 of degree)
     */
    public static int degreesToInternal(double deg) {
        // The cast truncates toward zero.
        return (int)(deg*1800000.0);
    }

    /**
     * Returns square of number.
     * @param x Value to square
     * @return Squared value, x*x
     */
    public static double square(double x) {
        return x*x;
    }
    
    /**
     * Computes arcsine(x) and converts result to GPS internal angle format.
     * @param x Sine value, should be between -1 and 1
     * @return Angle in internal units (1/1800000 deg)
     */
    public static int asinToInternal(double x) {
        return (int)(1800000.0 * Math.toDegrees(Heading.asin(x)));
    }

    /**
     * Computes arccosine(x) and converts result to GPS internal angle format.
     * @param x Cosine value, should be between -1 and 1
     * @return Angle in internal units (1/1800000 deg)
     */
    public static int acosToInternal(double x) {
        double asin = Heading.asin(x);
        return (int)(1800000.0 * Math.toDegrees(asin == Double.NaN ? asin : 
                                    Math.PI / 2 - asin));
    }
    
    /**
     * Result lies in -180..180 degrees in internal units; (0,0) gives 0, and x=0 with y>0 gives
     * 162000000 (90 degrees).
     */
    public static int atan2ToInternal(double y, double x) {
        double rc;
        if (y == 0 && x == 0) rc = 0.0;
        else if (x > 0)
            rc = Heading.atan(y / x);
        else if (x < 0) {
            if (y < 0)
                rc = -(Math.PI - Heading.atan(y / x));
            else
                rc = Math.PI - Heading.atan(-y / x);
        }
        else if (y < 0) rc = -(Math.PI/2); // x==0
        else rc = Math.PI/2; // x==0, y>=0
        
        return (int)(1800000.0 * Math.toDegrees(rc));
    }

    public static double sinInternal(int angle) {
        return Math.sin(Math.toRadians(angle / 1800000.0d));
    }
    
    public static double cosInternal(int angle) {
        return Math.cos(Math.toRadians(angle / 1800000.0d));
    }
    
    /** 
     * 0.5 deg precission, -1000..1000 range.
     */
    private static int [] sinTable = new int[360<<1];
    
    /**
     * Until initTables runs, sinTable holds only zeros, so fastSin2 and fastCos2 return 0.
     */
    private static boolean tablesReady = false;
    
    /**
     * Quick sin from table in 1/1000 units. Angle version 2.
     * 0.5 deg precission, -1000..1000 range (instead of -1.0..1.0).
     * @param angle Angle in internal format
     * @return 1000 x Sine valeu of the angle
     */
    public static int fastSin2(int angle) {
        angle = normalizeAngle(angle);
        // After normalizing, angle/900000 is a half-degree index in 0..719, rounded down.
        return sinTable[angle/(1800000/2)];
    }
    
    public static int fastCos2(int angle) {
        // cos(a) = sin(a+90 degrees); 90*1800000 is 162000000 units.
        return fastSin2(angle+90*1800000);
    }
    
    public static void initTables() {
        // The table is generated only once; later calls do nothing.
        if (!tablesReady) {
            Log.log("Generating fast math tables");

            for (int i = 0; i < 360<<1; i++) {
                // Entry i holds sin(i/2 degrees) times 1000, truncated toward zero.
                sinTable[i] = (int)(1000.0*Math.sin(Math.toRadians((i/2.0))));
            }
            tablesReady = true;
        }
    }
    
    public static void runSpeedTest() {
        Log.log("Math speed test:");
        int testcnt=1000;
        int testarg=0;
        int testres=0;
        long timer;
        timer = System.currentTimeMillis();
        // Each loop makes 1000 calls, stepping the argument by 30000 units (one minute of arc).
        for (int i=0;i<testcnt;i++, testarg+=30000)
            testres=(int)sinInternal(testarg);
        timer = System.currentTimeMillis() - timer;
        Log.log("sin(): " + (int)(timer) + "us");
        testarg=0;
        timer = System.currentTimeMillis();
        for (int i=0;i<testcnt;i++, testarg+=30000)
            testres=(int)cosInternal(testarg);
        timer = System.currentTimeMillis() - timer;
        Log.log("cos(): " + (int)(timer) + "us");
        testarg=0;
        timer = System.currentTimeMillis();
        for (int i=0;i<testcnt;i++, testarg+=30000)
            testres=(int)asinToInternal((double) testarg);
        timer = System.currentTimeMillis() - timer;
        Log.log("asin(): " + (int)(timer) + "us");
        testarg=0;
        timer = System.currentTimeMillis();
        for (int i=0;i<testcnt;i++, testarg+=30000)
            testres=acosToInternal((double) testarg);
        timer = System.currentTimeMillis() - timer;
        Log.log("acos(): " + (int)(timer) + "us");
        testarg=0;
        timer = System.currentTimeMillis();
        for (int i=0;i<testcnt;i++, testarg+=30000)
            testres=fastSin2(testarg);
        timer = System.currentTimeMillis() - timer;
        Log.log("fastSin(): " + (int)(timer) + "us");
        testarg=0;
        timer = System.currentTimeMillis();
        for (int i=0;i<testcnt;i++, testarg+=30000)
            testres=fastCos2(testarg);
        timer = System.currentTimeMillis() - timer;
        Log.log("fastCos(): " + (int)(timer) + "us");
     	
        Coordinate origin = new GeoPoint3D(10*1800000,30*1800000,0);
        GeoPoint3D target = new GeoPoint3D(20*1800000,70*1800000,0);
        timer = System.currentTimeMillis();
        for (int i=0;i<testcnt;i++)
     		testres=origin.distanceTo(target);
        timer = System.currentTimeMillis() - timer;
        Log.log("zenith(): " + (int)(timer) + "us");
        // The zenith result is passed as the second argument of azimuth.
        testarg=testres;
        timer = System.currentTimeMillis();
        for (int i=0;i<testcnt;i++)
            origin.angleTo(target,testarg);
        timer = System.currentTimeMillis() - timer;
        Log.log("azimuth(): " + (int)(timer) + "us");
        
    }
}
