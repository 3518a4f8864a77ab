/*
 * Keeps values under int keys in a Hashtable, and separately builds a reply buffer from a received
 * challenge packet and the login in a SettingsNode's Config. put with a null value deletes the
 * key, so get returns null both for keys never set and for keys cleared that way. getKeys lists
 * every key with 72 moved to the end. buildHeader is static and shares no state with the store.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class IntKeyStore implements SessionState {

    private Hashtable table = new Hashtable();

    public final void put(int key, Object value) {
        // A Hashtable cannot hold null values, so a null value removes the entry instead.
        if (value == null) {
            table.remove(new Integer(key));
        } else {
            table.put(new Integer(key), value);
        }
    }

    public final Object get(int key) {
        return table.get(new Integer(key));
    }

    public final int[] getKeys() {
        int[] keys = new int[table.size()];
        Enumeration e = table.keys();
        // Checked before the loop so that 72 can be appended once, after all the other keys.
        boolean hasTty = table.containsKey(new Integer(72));
        int kpos = 0;
        // The loop runs once per entry and reads every enumerated key; after 72 is skipped, kpos
        // trails i by one, which leaves the last slot free. Example: keys enumerated as 5, 72, 9
        // fill [5, 9], then slot 2 gets 72.
        for (int i = 0; i < keys.length; i++) {
            int k = ((Integer) e.nextElement()).intValue();
            if (k != 72) keys[kpos++] = k;
        }
        if (hasTty) keys[kpos++] = 72;
        return keys;
    }

    public static byte[] buildHeader(byte[] data, SettingsNode node) {
        String challenge = "";
        try {
            // Bytes 2 to 17 are read as ISO-8859-1, one char per byte, so getBytes with the same
            // charset at the end gives back the same 16 bytes. If decoding throws, challenge keeps
            // its earlier value.
            challenge = new String(data, 2, 16, "iso-8859-1");
        } catch (Exception ex) {
        }
        boolean hasUserName = false;
        // Bit 0 of byte 20 asks for the user-name block in the answer.
        if (data.length > 20 && (data[20] & 1) == 1) hasUserName = true;
        if (data.length > 23 && data[21] == 0x02) {
            // optional userName string and charset
            int l = data[22] & 0xff;
            String charset = "iso-8859-1";
            // Byte 23 picks the charset for the l - 1 bytes from offset 24: 1 to 9 give iso-8859-1
            // to iso-8859-9 (byte 5 gives "iso-8859-5"), 0xFF gives UTF-8, 0 gives ascii, and any
            // other value keeps iso-8859-1.
            switch (data[23]) {
                case 0x01:
                case 0x02:
                case 0x03:
                case 0x04:
                case 0x05:
                case 0x06:
                case 0x07:
                case 0x08:
                case 0x09:
                    charset = "iso-8859-" + data[23];
                    break;
                case (byte) 0xFF:
                    charset = "UTF-8";
                    break;
                case 0x00:
                    charset = "ascii";
                    break;
            }
            try {
                new String(data, 24, l - 1, charset);
            } catch (Exception e) {
            }
        }

        // send our login ... (TYPE 0)
        Config login = node.getConfig();
        // Two 18-byte blocks plus, when requested, a tag byte, a length byte and the name.
        // Example: a 6-byte name gives 18 + 8 + 18 = 44 bytes; without it the answer is 36 bytes.
        byte[] answer = new byte[18 + (hasUserName ?
                login.userName.length + 2 : 0) + 18];
        Digest digest = new Digest();
        // The digest input is the challenge, a colon and the password, passed as chars with their
        // count.
        StringBuffer result = new StringBuffer(challenge);
        result.append(":").append(new String(login.getPasswd()));
        digest.update(result.toString().toCharArray(), result.length());
        digest.finish();
        int p = 0;
        answer[p++] = 0;
        answer[p++] = 16;
        // The first block is tag 0, length 16 and the first 16 bytes of the digest.
        System.arraycopy(digest.getDigest(), 0, answer, 2, 16);
        p += 16;

        if (hasUserName) {
            // Tag 1 and the name length byte; the copy uses that length byte read as unsigned.
            answer[18] = 1;
            answer[19] = (byte) login.userName.length;
            System.arraycopy(login.userName, 0, answer, 20, answer[19] & 0xff);
            p = 20 + (answer[19] & 0xff);
        }

        // The last block, tag 2 and length 16, echoes the 16 challenge bytes back.
        answer[p++] = 2;
        answer[p++] = 16; // length
        try {
            System.arraycopy(challenge.getBytes("iso-8859-1"), 0, answer, p,
                    16);
        } catch (Exception e) {
        }
        return answer;
    }
}
