// Stand-in for the bundled avetana OBEX stack's Connector, handing on to
// javax.microedition.io.Connector and javax.obex (BlueCove).
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.obex.ClientSession;

public final class AvetanaConnector {
	private AvetanaConnector() {
	}

	/** Opens an OBEX client connection and returns it as an AvetanaClientSession. */
	public static Object open(String url) throws IOException {
		Connection c = Connector.open(url);
		if (!(c instanceof ClientSession)) {
			c.close();
			throw new IOException("not an OBEX client connection: " + url);
		}
		return new AvetanaClientSession((ClientSession) c);
	}
}
