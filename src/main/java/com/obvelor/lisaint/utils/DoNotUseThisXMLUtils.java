package com.obvelor.lisaint.utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML helpers used by every readXML / writeXML of the integration kit.
 * Child elements are always looked up among the direct children only.
 */
public class DoNotUseThisXMLUtils {

    /** XML element name written by streamMap */
    private static final String MAP_ENTRY = "entry";
    private static final String KEY = "key";
    private static final String VALUE = "value";

    private DoNotUseThisXMLUtils() {
    }

    // ---------------------------------------------------------------- reading

    public static Document openXMLDocFromStrBuffer(String xml) throws ParserConfigurationException, SAXException, IOException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    public static String docToFormattedXML(Document doc) throws TransformerException {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        StringWriter sw = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(sw));
        return sw.toString();
    }

    /** @return the first direct child element of parent named tag, or null (also for a null parent) */
    public static Element findChildElement(Element parent, String tag) {
        if (parent == null) return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) return (Element) n;
        }
        return null;
    }

    /** @return the text of the direct child named tag, null when absent, "" when empty */
    public static String findChildGetItsText(Element parent, String tag) {
        Element child = findChildElement(parent, tag);
        return child == null ? null : getChildText(child);
    }

    /** @return the text of the first CDATA section of the direct child named tag (its text when it has none), or null */
    public static String findChildGetItsFirstCDATAText(Element parent, String tag) {
        Element child = findChildElement(parent, tag);
        if (child == null) return null;
        for (Node n = child.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.CDATA_SECTION_NODE) return n.getNodeValue();
        }
        return getChildText(child);
    }

    /** @return the direct child elements of parent named tag */
    public static List getChildNodeList(Element parent, String tag) {
        List<Node> list = new ArrayList<Node>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) list.add(n);
        }
        return list;
    }

    /** @return the direct child nodes of parent, only the elements when elementsOnly */
    public static List getChildNodeList(Element parent, boolean elementsOnly) {
        List<Node> list = new ArrayList<Node>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!elementsOnly || n.getNodeType() == Node.ELEMENT_NODE) list.add(n);
        }
        return list;
    }

    /** @return the text and CDATA content directly under e */
    public static String getChildText(Element e) {
        StringBuilder sb = new StringBuilder();
        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) sb.append(n.getNodeValue());
        }
        return sb.toString();
    }

    /** Reads the entries written by streamMap into map. */
    @SuppressWarnings("unchecked")
    public static void readIntoMap(Element e, Map map) {
        for (Object o : getChildNodeList(e, MAP_ENTRY)) {
            Element entry = (Element) o;
            map.put(entry.getAttribute(KEY), entry.getAttribute(VALUE));
        }
    }

    /** @return the texts of the direct children named tag */
    public static List<String> readChildStrings(Element parent, String tag) {
        List<String> list = new ArrayList<String>();
        for (Object o : getChildNodeList(parent, tag)) {
            list.add(getChildText((Element) o));
        }
        return list;
    }

    /** @return the attribute as a boolean (Y.. or T.. is true), def when absent */
    public static boolean getBooleanAttribute(Element e, String name, boolean def) {
        String s = e.getAttribute(name);
        if (s == null || s.length() == 0) return def;
        s = s.toUpperCase();
        return s.startsWith("Y") || s.startsWith("T");
    }

    /** @return the attribute when set, else the text of the direct child of that name (null when neither) */
    public static String getAttributeOrChildText(Element e, String name) {
        if (e.hasAttribute(name)) return e.getAttribute(name);
        return findChildGetItsText(e, name);
    }

    // ---------------------------------------------------------------- writing

    public static void streamXMLHeader(PrintWriter pw) {
        pw.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    }

    public static void streamOpenTag(PrintWriter pw, String tag) {
        pw.print("<" + tag + ">");
    }

    public static void streamOpenTag(PrintWriter pw, String tag, String rawAttributes) {
        pw.print("<" + tag + " " + rawAttributes + ">");
    }

    public static void streamOpenTag(PrintWriter pw, String tag, Map attributes) {
        pw.print("<" + tag + attributes(attributes) + ">");
    }

    public static void streamCloseTag(PrintWriter pw, String tag) {
        pw.print("</" + tag + ">");
    }

    /** Writes tag with the escaped text; null gives an empty element. */
    public static void streamTagAndChild(PrintWriter pw, String tag, String text) {
        if (text == null) {
            pw.print("<" + tag + "/>");
        } else {
            pw.print("<" + tag + ">" + escape(text, false) + "</" + tag + ">");
        }
    }

    /** Writes an empty element whose attributes are the map's entries (null values left out). */
    public static void streamOpenAndCloseTag(PrintWriter pw, String tag, Map attributes) {
        pw.print("<" + tag + attributes(attributes) + "/>");
    }

    public static void streamCDATA(PrintWriter pw, String tag, String text) {
        pw.print("<" + tag + "><![CDATA[" + DoNotUseThisStrUtil.safeString(text) + "]]></" + tag + ">");
    }

    /** Writes each entry of map as an element that readIntoMap reads back. */
    public static void streamMap(PrintWriter pw, Map map) {
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            pw.print("<" + MAP_ENTRY + " " + KEY + "=\"" + escape(String.valueOf(entry.getKey()), true) + "\" "
                    + VALUE + "=\"" + escape(String.valueOf(entry.getValue()), true) + "\"/>");
        }
    }

    private static String attributes(Map attributes) {
        StringBuilder sb = new StringBuilder();
        if (attributes == null) return "";
        for (Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            if (entry.getValue() == null) continue;
            sb.append(' ').append(entry.getKey()).append("=\"").append(escape(String.valueOf(entry.getValue()), true)).append('"');
        }
        return sb.toString();
    }

    /** Escapes s for use as element text, or as an attribute value when attribute is true. */
    public static String escape(String s, boolean attribute) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append(attribute ? "&quot;" : "\""); break;
                case '\n': sb.append(attribute ? "&#10;" : "\n"); break;
                case '\r': sb.append("&#13;"); break;
                case '\t': sb.append(attribute ? "&#9;" : "\t"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
