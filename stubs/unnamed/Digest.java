// Stand-in for the bundled MD5 digest class, handing the work to java.security.MessageDigest.
package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Digest {
	private final MessageDigest md5;
	private byte[] digest;

	public Digest() {
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/** Feeds the low 8 bits of each of the first length chars (ISO-8859-1). */
	public final void update(char[] data, int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			bytes[i] = (byte) data[i];
		}
		md5.update(bytes, 0, length);
	}

	public final void finish() {
		digest = md5.digest();
	}

	/** The 16-byte MD5 (finishing first if finish() was not called). */
	public final byte[] getDigest() {
		if (digest == null) {
			finish();
		}
		return digest;
	}
}
