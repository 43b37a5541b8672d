import java.util.Vector;

/**
 * XML document: an XML declaration naming UTF-8, the added declarations (such as a DOCTYPE) each
 * on its own line, then the root tag. The first tag created becomes the root.
 */
final class XmlDocument {
    private final Vector declarations = new Vector();
    private XmlTag root;

    /** Adds a line written after the XML declaration, e.g. "&lt;!DOCTYPE ...&gt;". */
    void addDeclaration(String declaration) {
        declarations.addElement(declaration);
    }

    /** Returns a new tag; the first one created is the document's root. */
    XmlTag createTag(String name) {
        XmlTag tag = new XmlTag(name);
        if (root == null) root = tag;
        return tag;
    }

    /** The whole document as text, to be encoded as UTF-8. */
    String toXmlString() {
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        for (int i = 0; i < declarations.size(); i++) {
            xml.append((String) declarations.elementAt(i)).append('\n');
        }
        xml.append(root.toXml());
        return xml.toString();
    }
}
