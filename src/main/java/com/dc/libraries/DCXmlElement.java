/*
 * Wraps a DOM element and offers descendant lookup, attribute and text access, and serialization
 * back to markup. rootElementFromDocumentString parses a whole XML string and wraps its root
 * element, which is the usual entry point. childNamed and childrenNamed then walk down from there.
 * innerXml serializes only the element children, and dictionary hands that markup to the
 * property-list parser. Parse and transform failures are rethrown as unchecked RuntimeExceptions
 * wrapping the cause.
 */
package com.dc.libraries;

import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DCXmlElement {
    /**
     * The no-argument constructor leaves this null, so set_element must be called before most
     * query methods, which dereference it.
     */
    private Element _element;

    public Element get_element() { return _element; }
    public void set_element(Element val) { _element = val; }

    public DCXmlElement() {
        super();
    }

    public DCXmlElement(Node node) {
        // The cast throws ClassCastException when the node is text, a comment or any other
        // non-element node.
        _element = (Element) node;
    }
    public DCXmlElement(Element element) {
        _element = element;
    }

    public DCXmlElement childNamed(String name) {
        // getElementsByTagName matches descendants at any depth in document order, so the first
        // match may be a grandchild rather than a direct child.
        NodeList list = _element.getElementsByTagName(name);
        if (list.getLength() == 0)
            return null;
        return new DCXmlElement((Element) list.item(0));
    }

    public NodeList childrenNamed(String name) {
        return _element.getElementsByTagName(name);
    }

    public DCXmlElement childWithAttribute(String attribute, String value) {
        throw new RuntimeException("Not implemented");
    }

    public String attributeNamed(String name) {
        // getNamedItem returns null for an absent attribute, so a missing name fails with
        // NullPointerException instead of returning null.
        return _element.getAttributes().getNamedItem(name).getNodeValue();
    }

    public static DCXmlElement rootElementFromDocumentString(String string) {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities where the parser supports turning them off
            try {
                // A parser that rejects either feature throws ParserConfigurationException, which
                // is swallowed, so parsing continues with that parser's defaults.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            // The text is encoded to UTF-8 bytes before parsing; malformed XML makes parse throw,
            // which the catch below wraps.
            doc = builder.parse(new ByteArrayInputStream(string.getBytes(Charset.forName("UTF-8"))));
        }catch(Exception ex) {
            throw new RuntimeException(ex);
        }
        return new DCXmlElement(doc.getDocumentElement());
    }

    public NSDictionary dictionary() {
        String xml = innerXml();
        NSDictionary dict;
        try {
            // Several element children are concatenated by innerXml, and a plist whose root is not
            // a dictionary fails the cast; both surface as a wrapped RuntimeException.
            dict = (NSDictionary) PropertyListParser.parse(xml.getBytes());
        }catch(Exception ex) {
            throw new RuntimeException(ex);
        }

        return dict;
    }

    public String fullDescription() {
        try {
            // Unlike innerXml and description, the element's own start and end tags are included,
            // and the output is not indented.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            StringWriter sw = new StringWriter();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            DOMSource source = new DOMSource(_element);
            StreamResult streamResult = new StreamResult(sw);
            transformer.transform(source, streamResult);
            return sw.toString();
        } catch(Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public String description() {
        return innerXml();
    }

    public String value() {
        // Returns the value of the first child only: its text when that child is a text node, but
        // null when the first child is an element.
        if(_element.getFirstChild() == null)
            return null;
        return _element.getFirstChild().getNodeValue();
    }

    public String innerXml() {
        StringBuilder result = new StringBuilder();

        // Only element children are serialized below; text, comments and processing instructions
        // directly under this element are dropped.
        NodeList childNodes = _element.getChildNodes();
        try {
            // One transformer and one writer serve every child; indentation is turned on so each
            // child comes out formatted.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter sw = new StringWriter();
            StreamResult streamResult = new StreamResult(sw);

            for (int i = 0; i < childNodes.getLength(); i++) {
                Node child = childNodes.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    DOMSource dom = new DOMSource(child);
                    transformer.transform(dom, streamResult);
                    // Logs each child's markup at debug level as it is produced.
                    Log.d("debug:", sw.toString());
                    result.append(sw.toString());
                    // Clearing the buffer after each child keeps every append to exactly that
                    // child's output instead of all output so far.
                    sw.getBuffer().setLength(0);
                }
            }
        }catch(TransformerException ex) {
            // On failure the partial result is logged before the exception is rethrown unchecked.
            Log.d("DCXmlElement/innerXml", "TransformerException! Here is the output so far:");
            Log.d("DCXmlElement/innerXml", result.toString());
            throw new RuntimeException(ex);
        }

        return result.toString();
    }
}
