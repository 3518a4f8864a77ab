/*
 * Handles one byte at a time and names the stream it reads.
 */
package unnamed;

public interface ByteHandler {
	public String handleByte(byte in);
	
	public String getStreamName();
}
