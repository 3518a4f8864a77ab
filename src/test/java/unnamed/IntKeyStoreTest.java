/*
 * Tests IntKeyStore as an int-keyed map, where putting null drops a key. Also tests buildHeader,
 * which turns a challenge byte array into an answer using the login a SettingsNode supplies. Both
 * arrays are read as runs of a byte, a length byte and that many bytes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Job 21: IntKeyStore as a library: keys and the authentication answer.
 */
public class IntKeyStoreTest {

    /**
     * Turns each pair of hex digits into one byte, so "c3" gives (byte) 0xC3, which is -61. A
     * trailing odd digit is dropped.
     */
    private static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static final byte[] MD5 = bytes("c30331e3c102041ff3b00ef2c3b914a5"); // "0123456789ABCDEF:secret"

    /**
     * Two runs: 0 and 16 with 16 ASCII bytes, then 1 and 1 with one byte, which is 1 only when the
     * user name is wanted.
     */
    private static byte[] challenge(boolean askUserName) {
        byte[] data = new byte[21];
        data[0] = 0;
        data[1] = 16;
        System.arraycopy("0123456789ABCDEF".getBytes(), 0, data, 2, 16);
        data[18] = 1;
        data[19] = 1;
        data[20] = (byte) (askUserName ? 1 : 0);
        return data;
    }

    private static final SettingsNode LOGIN = new SettingsNode() {
        public Config getConfig() {
            return new Config("alice".getBytes(), "secret".getBytes());
        }
    };

    @Test
    public void keysComeBackWithSeventyTwoLast() {
        IntKeyStore store = new IntKeyStore();
        store.put(72, "tty");
        store.put(5, "five");
        store.put(100, "hundred");
        store.put(6, null);
        assertEquals("five", store.get(5));
        assertNull(store.get(6));
        int[] keys = store.getKeys();
        assertEquals(3, keys.length);
        assertEquals(72, keys[2]);
        // getKeys fixes only 72 as the last key; 5 and 100 may come in either order, so the test
        // checks their sum.
        assertEquals(5 + 100, keys[0] + keys[1]);
        store.put(72, null);
        assertEquals(2, store.getKeys().length);
    }

    @Test
    public void answerHoldsTheDigestTheUserNameWhenAskedAndTheChallenge() {
        byte[] answer = IntKeyStore.buildHeader(challenge(false), LOGIN);
        // 36 = 2 + 16 for the digest run plus 2 + 16 for the echoed challenge bytes.
        assertEquals(36, answer.length);
        assertEquals(0, answer[0]);
        assertEquals(16, answer[1]);
        byte[] digest = new byte[16];
        System.arraycopy(answer, 2, digest, 0, 16);
        assertArrayEquals(MD5, digest);
        assertEquals(2, answer[18]);
        assertEquals(16, answer[19]);
        assertEquals("0123456789ABCDEF", new String(answer, 20, 16));

        answer = IntKeyStore.buildHeader(challenge(true), LOGIN);
        // The user-name run of 2 + 5 bytes sits between those two runs: 18 + 7 + 18 = 43.
        assertEquals(43, answer.length);
        System.arraycopy(answer, 2, digest, 0, 16);
        assertArrayEquals(MD5, digest);
        assertEquals(1, answer[18]);
        assertEquals(5, answer[19]);
        assertEquals("alice", new String(answer, 20, 5));
        assertEquals(2, answer[25]);
        assertEquals("0123456789ABCDEF", new String(answer, 27, 16));
    }
}
