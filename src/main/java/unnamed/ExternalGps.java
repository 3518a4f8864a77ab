/*
 * Turns a byte stream of NMEA 0183 text into GPS state held by the base class. The constructor
 * opens the connection with this object as its byte handler, so handleByte receives the incoming
 * bytes. It buffers them until a CR or LF and passes the finished line to processSentence. That
 * method checks the optional checksum, splits the fields and updates position, altitude, speed,
 * bearing, HDOP, time and the satellite table. GSV fills the table, GSA records which PRNs are in
 * the fix, and markUsed combines the two, while activation, URL and closing are passed through to
 * the connection.
 */
package unnamed;

import java.util.Calendar;
import java.util.TimeZone;

import sk.galvatro.vlkgps.Widget;

/**
 * External GPS: NMEA 0183 read over an SppConnection (a Bluetooth btspp: or serial comm: URL).
 * GGA, RMC, GSA and GSV sentences set the position, altitude, speed, course, time, fix, HDOP and
 * satellites. A sentence whose checksum does not match is dropped.
 */
public final class ExternalGps extends BaseGps implements ByteHandler {

    private SppConnection connection;

    /**
     * Partial sentence kept across handleByte calls and cleared once a line ends.
     */
    private StringBuffer line = new StringBuffer(100);

    /**
     * Set by GGA (fix quality above zero) and by RMC (status "A").
     */
    private boolean fixed = false;

    /**
     * PRNs used in the fix, from the last GSA sentence.
     */
    private int[] usedPrns = new int[12];

    public ExternalGps(SppConnection connection) {
        this.connection = connection;
        connection.open(this);
    }

    public final String toString() {
        return "ExternalGPS";
    }

    /**
     * Collects bytes into a line and parses it at its end.
     * @return the sentence completed by this byte, or null
     */
    public final String handleByte(byte in) {
        // Any byte other than CR or LF is buffered; past 200 chars further bytes are dropped until
        // the line ends, so an overlong line is cut rather than grown.
        if (in != '\r' && in != '\n') {
            if (line.length() < 200) line.append((char) in);
            return null;
        }
        // A CR LF pair ends a line twice; the second terminator finds an empty buffer and returns
        // null.
        if (line.length() == 0) return null;
        String sentence = line.toString();
        line.setLength(0);
        processSentence(sentence);
        return sentence;
    }

    /**
     * Name of the settings store that keeps the URL and the auto-connect flag.
     */
    public final String getStreamName() {
        return "extgps.conf";
    }

    public final void processSentence(String sentence) {
        int star = sentence.indexOf('*');
        // Anything not starting with '$' or shorter than 7 chars is ignored, e.g. "$GPGGA" alone
        // (6 chars).
        if (!sentence.startsWith("$") || sentence.length() < 7) return;
        if (star > 0) {
            int sum = 0;
            // XOR of every char between '$' and '*', compared with the two hex digits after '*'.
            // For "$ABC*40": 0x41 ^ 0x42 ^ 0x43 = 0x40, which matches.
            for (int i = 1; i < star; i++) sum ^= sentence.charAt(i);
            if (star + 3 > sentence.length()
                    || sum != Integer.parseInt(sentence.substring(star + 1, star + 3), 16)) {
                Log.log("NMEA checksum error: " + sentence);
                return;
            }
        } else {
            // Without '*' the whole line is used and no checksum is checked.
            star = sentence.length();
        }
        String[] f = split(sentence.substring(0, star));
        // Drops '$' and the two-letter talker prefix, so "$GPRMC" gives "RMC".
        String type = f[0].substring(3);
        // A bad field is logged and ends the sentence; values set before it stay set.
        try {
            if (type.equals("GGA") && f.length > 9) {
                // GGA carries no date, so only the time of day changes.
                setTime(f[1], null);
                fixed = parseInt(f[6]) > 0;
                // Position changes only with a fix and both coordinates present; an empty altitude
                // field keeps the previous altitude.
                if (fixed && f[2].length() > 0 && f[4].length() > 0) {
                    position.setPosition(parseNmea(f[2], f[3]), parseNmea(f[4], f[5]),
                            f[9].length() > 0 ? Widget.parseScaled(f[9], 10) : position.getAltitude());
                    position.setValid(false);
                }
                if (f[8].length() > 0) hdop = Double.parseDouble(f[8]);
            } else if (type.equals("RMC") && f.length > 9) {
                fixed = f[2].equals("A");
                // A void RMC clears fixed and leaves time, position, speed and bearing untouched.
                if (!fixed) return;
                setTime(f[1], f[9]);
                position.setPosition(parseNmea(f[3], f[4]), parseNmea(f[5], f[6]), position.getAltitude());
                position.setValid(false);
                // Knots scaled by 18520, e.g. 2.5 knots gives 46300.
                if (f[7].length() > 0) speed = (int) (Double.parseDouble(f[7]) * 18520);
                if (f[8].length() > 0) bearing = GeoMath.degreesToInternal(Double.parseDouble(f[8]));
            } else if (type.equals("GSA") && f.length > 16) {
                // Fields 3 to 14 hold the 12 PRN slots; empty ones parse to 0, which markUsed
                // skips.
                for (int i = 0; i < 12; i++) usedPrns[i] = parseInt(f[3 + i]);
                if (f[16].length() > 0) hdop = Double.parseDouble(f[16]);
                // Re-marks the satellites from the last GSV so their status follows the new list.
                for (int i = 0; i < satelliteCount; i++) markUsed(satellites[i]);
            } else if (type.equals("GSV") && f.length > 3) {
                // Total in view, capped at the 12 slots.
                satelliteCount = Math.min(parseInt(f[3]), 12);
                // Message n of a GSV group fills slots from (n - 1) * 4, four fields per
                // satellite, so message 2 fills slots 4 to 7. The loop stops at slot 12 or when a
                // satellite lacks its signal field.
                for (int i = 0, slot = (parseInt(f[2]) - 1) * 4; i < 4 && slot < 12 && 7 + 4 * i < f.length; i++, slot++) {
                    SatelliteInfo s = satellites[slot];
                    s.prn = parseInt(f[4 + 4 * i]);
                    s.elevation = parseInt(f[5 + 4 * i]);
                    s.azimuth = parseInt(f[6 + 4 * i]);
                    s.signal = parseInt(f[7 + 4 * i]);
                    markUsed(s);
                }
            }
        } catch (RuntimeException e) {
            Log.log("NMEA error " + e + ": " + sentence);
        }
    }

    /**
     * Status 1 means in view, 2 means its PRN is in the last GSA list; a PRN of 0 never counts as
     * used.
     */
    private void markUsed(SatelliteInfo s) {
        s.status = 1;
        for (int i = 0; i < 12; i++) {
            if (usedPrns[i] != 0 && usedPrns[i] == s.prn) s.status = 2;
        }
    }

    /**
     * Sets the fix time from hhmmss(.ss) and ddmmyy, both UTC; without a date the date stays.
     */
    private void setTime(String time, String date) {
        if (time.length() < 6) return;
        // Working copy in GMT, seeded from the current calendar so fields not set below keep their
        // value.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        utc.setTime(getCalendar().getTime());
        if (date != null && date.length() >= 6) {
            utc.set(Calendar.DAY_OF_MONTH, parseInt(date.substring(0, 2)));
            utc.set(Calendar.MONTH, parseInt(date.substring(2, 4)) - 1);
            // A two-digit year yy becomes 2000 + yy.
            utc.set(Calendar.YEAR, 2000 + parseInt(date.substring(4, 6)));
        }
        // Fractional seconds are ignored; "123519.00" gives 12:35:19.000.
        utc.set(Calendar.HOUR_OF_DAY, parseInt(time.substring(0, 2)));
        utc.set(Calendar.MINUTE, parseInt(time.substring(2, 4)));
        utc.set(Calendar.SECOND, parseInt(time.substring(4, 6)));
        utc.set(Calendar.MILLISECOND, 0);
        getCalendar().setTime(utc.getTime());
    }

    /**
     * Reads an NMEA (d)ddmm.mmmm coordinate with its hemisphere letter.
     */
    private static int parseNmea(String value, String hemisphere) {
        int coordinate = GeoMath.parseCoordinate(value);
        // Negated for south and west; any other letter, including an empty field, keeps the sign.
        return (hemisphere.equals("S") || hemisphere.equals("W")) ? -coordinate : coordinate;
    }

    private static String[] split(String s) {
        // One more field than commas, so "a,,b" gives "a", "", "b", and a trailing comma yields a
        // final empty field.
        int count = 1;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == ',') count++;
        String[] fields = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = s.indexOf(',', start);
            if (end < 0) end = s.length();
            fields[i] = s.substring(start, end);
            start = end + 1;
        }
        return fields;
    }

    public final boolean isFixed() {
        return fixed;
    }

    public final void setActive(boolean active) {
        // The active flag is the connection's auto-connect setting.
        connection.setAutoConnect(active);
    }

    public final boolean isActive() {
        return connection.isAutoConnect();
    }

    /**
     * Stops the connection; its settings are saved first.
     */
    public final void close() {
        connection.stop();
    }

    public final void setUrl(String url) {
        connection.setUrl(url);
    }

    public final int getType() {
        return 2;
    }

    public final void resetToDefaults() {
    }

    /**
     * Value of the leading, optionally signed, digits; 0 when there are none.
     */
    public static int parseInt(String s) {
        s = s.trim();
        // Stops at the first non-digit: " -12.5" gives -12, "+7" gives 7, "abc" and "" give 0.
        int i = (s.startsWith("-") || s.startsWith("+")) ? 1 : 0;
        int value = 0;
        for (; i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9'; i++) {
            value = value * 10 + (s.charAt(i) - '0');
        }
        return s.startsWith("-") ? -value : value;
    }

    /**
     * @return e.g. "2026-12-17 21-05-09", usable as a record store name
     */
    public static String formatDate(Calendar c) {
        return Widget.formatPadded(c.get(Calendar.YEAR), 4) + "-" + Widget.formatPadded(c.get(Calendar.MONTH) + 1, 2)
                + "-" + Widget.formatPadded(c.get(Calendar.DAY_OF_MONTH), 2) + " " + Widget.formatPadded(c.get(Calendar.HOUR_OF_DAY), 2)
                + "-" + Widget.formatPadded(c.get(Calendar.MINUTE), 2) + "-" + Widget.formatPadded(c.get(Calendar.SECOND), 2);
    }

    /**
     * @return e.g. "17.12. 21:05:09"
     */
    public static String format(Calendar c) {
        return Widget.formatPadded(c.get(Calendar.DAY_OF_MONTH), 2) + "." + Widget.formatPadded(c.get(Calendar.MONTH) + 1, 2)
                + ". " + Widget.formatPadded(c.get(Calendar.HOUR_OF_DAY), 2) + ":" + Widget.formatPadded(c.get(Calendar.MINUTE), 2)
                + ":" + Widget.formatPadded(c.get(Calendar.SECOND), 2);
    }
}
