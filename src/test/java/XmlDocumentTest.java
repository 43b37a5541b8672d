import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class XmlDocumentTest {

    @Test
    public void descriptorParsesWithDoctypeRootAndChild() throws Exception {
        XmlDocument doc = new XmlDocument();
        doc.addDeclaration("<!DOCTYPE theme PUBLIC \"-//NOKIA//DTD THEME 2.0//EN\" \"theme.dtd\">");
        XmlTag root = doc.createTag("theme");
        root.setAttribute("name", "Тема");
        XmlTag colors = doc.createTag("colors");
        colors.setAttribute("display", "main");
        root.appendChild(colors);

        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // theme.dtd is not at hand: read it as empty.
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document parsed = builder.parse(new ByteArrayInputStream(doc.toXmlString().getBytes("UTF-8")));

        assertEquals("theme", parsed.getDoctype().getName());
        Element theme = parsed.getDocumentElement();
        assertEquals("theme", theme.getTagName());
        assertEquals("Тема", theme.getAttribute("name"));
        Element child = (Element) theme.getElementsByTagName("colors").item(0);
        assertEquals("main", child.getAttribute("display"));
    }
}
