/*
 * Stand-in for the integration server's XML coder (outside code no registry serves): reads and
 * writes a Values record as an XML file of this form:
 *
 *   <Values version="2.0">
 *     <value name="key">text</value>
 *     <null name="key"/>
 *     <record name="key"> ...named children as in Values... </record>
 *     <array name="key" type="value"> <value>text</value> ... </array>
 *     <array name="key" type="record"> <record> ... </record> ... </array>
 *   </Values>
 */
package com.wm.util.coder;

import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
import org.xml.sax.SAXException;

public class XMLCoder {

    private static final String ROOT = "Values";
    private static final String VALUE = "value";
    private static final String NULL = "null";
    private static final String RECORD = "record";
    private static final String ARRAY = "array";
    private static final String NAME = "name";
    private static final String TYPE = "type";

    /** @return the Values record the file holds */
    public Object readFromFile(File file) throws IOException {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Cannot read " + file + ": " + e.getMessage(), e);
        }
        Element root = document.getDocumentElement();
        if (!ROOT.equals(root.getTagName())) {
            throw new IOException("Cannot read " + file + ": root element is not <" + ROOT + ">");
        }
        return readRecord(root);
    }

    public void writeToFile(File file, Values values) throws IOException {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document document = builder.newDocument();
            Element root = document.createElement(ROOT);
            root.setAttribute("version", "2.0");
            document.appendChild(root);
            writeRecord(document, root, values);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(document), new StreamResult(file));
        } catch (ParserConfigurationException | TransformerException e) {
            throw new IOException("Cannot write " + file + ": " + e.getMessage(), e);
        }
    }

    private static Values readRecord(Element element) throws IOException {
        Values values = new Values();
        for (Element child : children(element)) {
            values.put(child.getAttribute(NAME), readValue(child));
        }
        return values;
    }

    private static Object readValue(Element element) throws IOException {
        switch (element.getTagName()) {
        case VALUE:
            return element.getTextContent();
        case NULL:
            return null;
        case RECORD:
            return readRecord(element);
        case ARRAY:
            List<Element> items = children(element);
            // The depth attribute that the integration server writes on arrays is not read. Items
            // of a non-record array are read as single values and cast to String, so this stub
            // supports no array nested in an array.
            if (RECORD.equals(element.getAttribute(TYPE))) {
                Values[] records = new Values[items.size()];
                for (int i = 0; i < records.length; i++) {
                    records[i] = readRecord(items.get(i));
                }
                return records;
            }
            String[] strings = new String[items.size()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = (String) readValue(items.get(i));
            }
            return strings;
        default:
            throw new IOException("Unknown element <" + element.getTagName() + ">");
        }
    }

    private static void writeRecord(Document document, Element parent, Values values) {
        for (String key : values.getValueKeys()) {
            Element child = createValue(document, values.get(key));
            child.setAttribute(NAME, key);
            parent.appendChild(child);
        }
    }

    private static Element createValue(Document document, Object value) {
        Element element;
        if (value == null) {
            element = document.createElement(NULL);
        } else if (value instanceof Values) {
            // The record is written without the javaclass attribute that the integration server
            // puts on records. On reading, every record becomes a Values whatever that attribute
            // names.
            element = document.createElement(RECORD);
            writeRecord(document, element, (Values) value);
        } else if (value instanceof Values[]) {
            element = document.createElement(ARRAY);
            element.setAttribute(TYPE, RECORD);
            for (Values record : (Values[]) value) {
                element.appendChild(createValue(document, record));
            }
        } else if (value instanceof Object[]) {
            element = document.createElement(ARRAY);
            element.setAttribute(TYPE, VALUE);
            for (Object item : (Object[]) value) {
                element.appendChild(createValue(document, item));
            }
        } else {
            // Any other object, such as a number or a boolean, is written as text and read back as
            // a String, so its Java type is not kept.
            element = document.createElement(VALUE);
            element.setTextContent(String.valueOf(value));
        }
        return element;
    }

    private static List<Element> children(Element element) {
        List<Element> children = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                children.add((Element) node);
            }
        }
        return children;
    }
}
