// Stand-in for kXML 1's parse events (start tag, end tag, text), as produced by the
// XmlParser stand-in over kXML 2.
package unnamed;

public final class XmlToken {
	private final int type;
	private final String namespace;
	private final String name;
	private final String text;
	private final XmlAttribute[] attributes;

	XmlToken(int type, String namespace, String name, String text, XmlAttribute[] attributes) {
		this.type = type;
		this.namespace = namespace == null ? "" : namespace;
		this.name = name == null ? "" : name;
		this.text = text == null ? "" : text;
		this.attributes = attributes == null ? new XmlAttribute[0] : attributes;
	}

	/** One of XmlParser.START_DOCUMENT, START_TAG (64), END_TAG (16) or TEXT. */
	public final int getType() {
		return type;
	}

	/** Local name of a tag; "" for other tokens. */
	public final String getName() {
		return name;
	}

	/** Namespace URI of a tag ("" if none); "" for other tokens. */
	public final String getNamespace() {
		return namespace;
	}

	/** Text of a text token; "" for other tokens. */
	public final String getText() {
		return text;
	}

	/** The attribute with that name, or null. A null namespace matches any namespace. */
	public final XmlAttribute getAttribute(String namespace, String name) {
		for (int i = 0; i < attributes.length; i++) {
			XmlAttribute a = attributes[i];
			if (a.getName().equals(name)
					&& (namespace == null || namespace.equals(a.getNamespace()))) {
				return a;
			}
		}
		return null;
	}

	public final String toString() {
		switch (type) {
		case XmlParser.START_TAG:
			return "<" + name + ">";
		case XmlParser.END_TAG:
			return "</" + name + ">";
		case XmlParser.TEXT:
			return "text \"" + text + "\"";
		default:
			return "document start";
		}
	}
}
