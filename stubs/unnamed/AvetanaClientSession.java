// Stand-in for the bundled avetana OBEX stack's client session, handing on to
// javax.obex.ClientSession.
package unnamed;

import java.io.IOException;

import javax.obex.ClientSession;

public final class AvetanaClientSession {
	private final ClientSession session;

	AvetanaClientSession(ClientSession session) {
		this.session = session;
	}

	public final AvetanaHeaderSet createHeaderSet() throws IOException {
		return new AvetanaHeaderSet(session.createHeaderSet());
	}

	public final AvetanaHeaderSet connect(AvetanaHeaderSet headers) throws IOException {
		return AvetanaHeaderSet.wrap(session.connect(AvetanaHeaderSet.unwrap(headers)));
	}

	public final AvetanaOperation put(AvetanaHeaderSet headers) throws IOException {
		return new AvetanaOperation(session.put(AvetanaHeaderSet.unwrap(headers)));
	}

	/** headers may be null. */
	public final AvetanaHeaderSet disconnect(AvetanaHeaderSet headers) throws IOException {
		return AvetanaHeaderSet.wrap(session.disconnect(AvetanaHeaderSet.unwrap(headers)));
	}

	public final void close() throws IOException {
		session.close();
	}
}
