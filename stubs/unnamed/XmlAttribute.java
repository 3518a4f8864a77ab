// Stand-in for kXML 1's Attribute, as handed out by the XmlParser stand-in.
package unnamed;

public final class XmlAttribute {
	private final String namespace;
	private final String name;
	private final String value;

	XmlAttribute(String namespace, String name, String value) {
		this.namespace = namespace == null ? "" : namespace;
		this.name = name;
		this.value = value;
	}

	final String getNamespace() {
		return namespace;
	}

	final String getName() {
		return name;
	}

	public final String getValue() {
		return value;
	}
}
