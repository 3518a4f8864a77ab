package unnamed;

/**
 * Connection URL Listener
 * 
 *
 */
public interface ConnectionUrlListener {

	/**
	 * with this method we receive the device URL
	 * @param url
	 */
	public void onConnectionUrl(String url, int type);
	
}
