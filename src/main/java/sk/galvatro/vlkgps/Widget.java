/*
 * Base for on-screen components, holding the host reference through which they read shared state,
 * plus static number-formatting helpers used for display text.
 */
package sk.galvatro.vlkgps;

public class Widget {

    protected VlkGps gps = null;

    public Widget(final VlkGps gps) {
        this.gps = gps;
    }

    public Widget() {
    }

    public static String formatInt(final int number) {
        return new StringBuffer().append(number).toString();
    }

    public static String formatPadded(final int number, final int length) {
        String num = new StringBuffer().append(Math.abs(number)).toString();
        while (num.length() < length) {
            num = "0" + num;
        }
        // The sign goes in front of the padding: -5 with length 3 gives -005.
        return ((number < 0) ? "-" : "") + num;
    }

    public static String formatCoord(final int coord, final int precision, final int majorLength, final int minorLength) {
        int factor = 10;
        for (int i = 2; i <= minorLength; i++) {
            factor *= 10;
        }

        // factor is 10 to the power minorLength: -1234567 with precision 100000, major 2 and minor
        // 3 gives 12 and 34567*1000/100000 = 345, so -12.345.
        return ((coord < 0) ? "-" : "") + formatPadded((Math.abs(coord)) / precision, majorLength) + "." + formatPadded((int) (((long) (Math.abs(coord) % precision)) * factor / precision), minorLength);
    }

    public static int parseScaled(final String s, final int scale) {
        return (int) (Double.parseDouble(s) * scale);
    }

}
