// Stand-in for the bundled avetana OBEX stack's header set, handing on to javax.obex.HeaderSet.
package unnamed;

import javax.obex.HeaderSet;

public final class AvetanaHeaderSet {
	private final HeaderSet headers;

	AvetanaHeaderSet(HeaderSet headers) {
		this.headers = headers;
	}

	static AvetanaHeaderSet wrap(HeaderSet headers) {
		return headers == null ? null : new AvetanaHeaderSet(headers);
	}

	static HeaderSet unwrap(AvetanaHeaderSet headers) {
		return headers == null ? null : headers.headers;
	}

	/**
	 * Sets an OBEX header. The ids are the OBEX header ids, which javax.obex uses as they are
	 * (1 = HeaderSet.NAME, 66 = HeaderSet.TYPE).
	 */
	public final void setHeader(int id, Object value) {
		headers.setHeader(id, value);
	}
}
