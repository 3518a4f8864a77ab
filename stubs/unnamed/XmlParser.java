// Stand-in for kXML 1's XmlParser, handing the parsing to kXML 2 (namespace processing on,
// so tag names are local names and namespaces are URIs).
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlParser {
	/** The first token read: the document start (an XML declaration is consumed with it). */
	public static final int START_DOCUMENT = 0;
	public static final int END_TAG = 16;
	public static final int START_TAG = 64;
	/** Coalesced character data: text, CDATA sections and entity references together. */
	public static final int TEXT = 128;

	private final KXmlParser parser;
	private XmlToken peeked;
	private boolean started;
	private int depth;

	public XmlParser(Reader reader) throws IOException {
		parser = new KXmlParser();
		try {
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(reader);
		} catch (XmlPullParserException e) {
			throw new IOException(e.toString());
		}
	}

	/** Returns the next token; throws EOFException once the document has ended. */
	public final XmlToken read() throws IOException {
		if (peeked != null) {
			XmlToken t = peeked;
			peeked = null;
			return t;
		}
		if (!started) {
			started = true;
			return new XmlToken(START_DOCUMENT, null, null, null, null);
		}
		int event;
		try {
			event = parser.next();
		} catch (XmlPullParserException e) {
			throw new IOException(e.toString());
		}
		switch (event) {
		case XmlPullParser.START_TAG:
			int n = parser.getAttributeCount();
			XmlAttribute[] attributes = new XmlAttribute[n];
			for (int i = 0; i < n; i++) {
				attributes[i] = new XmlAttribute(parser.getAttributeNamespace(i),
						parser.getAttributeName(i), parser.getAttributeValue(i));
			}
			depth++;
			return new XmlToken(START_TAG, parser.getNamespace(), parser.getName(), null,
					attributes);
		case XmlPullParser.END_TAG:
			depth--;
			return new XmlToken(END_TAG, parser.getNamespace(), parser.getName(), null, null);
		case XmlPullParser.END_DOCUMENT:
			throw new EOFException(depth > 0 ? "XML document ends inside " + depth
					+ " open element(s)" : "end of XML document");
		default:
			return new XmlToken(TEXT, null, null, parser.getText(), null);
		}
	}

	/** Passes whitespace-only text and anything else that is not a tag. */
	public final void skip() throws IOException {
		while (true) {
			XmlToken t = read();
			boolean tag = t.getType() == START_TAG || t.getType() == END_TAG;
			if (tag || (t.getType() == TEXT && t.getText().trim().length() != 0)) {
				peeked = t;
				return;
			}
		}
	}

	/** Reads the next token; it must have this type and name (null namespace = any). */
	public final XmlToken readExpected(int type, String namespace, String name)
			throws IOException {
		XmlToken t = read();
		if (t.getType() != type || (name != null && !name.equals(t.getName()))
				|| (namespace != null && !namespace.equals(t.getNamespace()))) {
			throw new IOException("expected type " + type + " name " + name + " but found "
					+ t);
		}
		return t;
	}
}
