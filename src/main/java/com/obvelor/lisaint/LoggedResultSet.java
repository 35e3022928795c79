/*
 * Records the rows of one SQL result set for the test report. Each row is stored as a ready-made
 * XML fragment wrapped in Row tags. writeXML prints these fragments between ResultSet tags.
 * readXML rebuilds them from a parsed element, picking a reading method by whether the DOM comes
 * from the Crimson parser. addRow is the single way rows enter, both when recording and when
 * reading back.
 */
package com.obvelor.lisaint;

import com.obvelor.lisaint.utils.DoNotUseThisXMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class LoggedResultSet implements IReport, Serializable {
	private List rows = new ArrayList();
	public static final String TAG = "ResultSet";
	private static final String ROW = "Row";
	private static Logger LOGGER = Logger.getLogger("com.obvelor.lisaint.LoggedResultSet");
	private static final long serialVersionUID = 7327091053217714134L;

	/**
	 * Row text is inserted unescaped, so callers pass column markup; null becomes an empty row.
	 * Example: "<A>1</A>" is stored as "<Row><A>1</A></Row>".
	 */
	public void addRow(String row) {
		if (row == null) {
			row = "";
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("addRow: " + row);
		}
		// The 12 reserves room for the tags: "<Row>" is 5 characters and "</Row>" is 6, 11 in all.
		StringBuffer sb = new StringBuffer(row.length() + 12);
		sb.append("<").append("Row").append(">");
		sb.append(row);
		sb.append("</").append("Row").append(">");
		this.rows.add(sb.toString());
	}

	public List getRows() {
		return this.rows;
	}

	public String asXml() {
		StringWriter result = new StringWriter(1024);
		writeXML(new PrintWriter(result));
		return result.toString();
	}

	public void writeXML(PrintWriter pw) {
		DoNotUseThisXMLUtils.streamOpenTag(pw, "ResultSet");
		for (int i = 0; i < this.rows.size(); i++) {
			pw.print((String) this.rows.get(i));
		}
		DoNotUseThisXMLUtils.streamCloseTag(pw, "ResultSet");
	}

	public void readXML(Element e) {
		// The DOM element's class name reveals whether the Crimson implementation produced it.
		boolean isCrimsonParser = e.getClass().getName().indexOf("crimson") > -1;
		Iterator i = DoNotUseThisXMLUtils.getChildNodeList(e, "Row").iterator();
		while (i.hasNext()) {
			Element row = (Element) i.next();

			StringBuffer sb = new StringBuffer(256);
			NodeList nl = row.getChildNodes();
			if (isCrimsonParser) {
				readCrimsonNode(nl, sb);
			} else {
				readNode(nl, sb);
			}
			addRow(sb.toString());
		}
	}

	/**
	 * Treats each child as a column element, keeps only the text of its first child, and passes it
	 * through escape for output.
	 */
	private void readCrimsonNode(NodeList nl, StringBuffer sb) {
		for (int n = 0; n < nl.getLength(); n++) {
			Node node = nl.item(n);
			sb.append("<").append(node.getNodeName()).append(">");
			Text t = (Text) node.getFirstChild();
			if (t != null) {
				sb.append(DoNotUseThisXMLUtils.escape(t.getData(), false));
			}
			sb.append("</").append(node.getNodeName()).append(">");
		}
	}

	/**
	 * Skips the whitespace text nodes between columns, which are named #text, and takes each
	 * column's full text content, passed through escape before being wrapped in its column tags
	 * again.
	 */
	private void readNode(NodeList nl, StringBuffer sb) {
		for (int n = 0; n < nl.getLength(); n++) {
			Node node = nl.item(n);
			String colName = node.getNodeName();
			if (!"#text".equals(colName)) {
				sb.append("<").append(colName).append(">");
				sb.append(DoNotUseThisXMLUtils.escape(node.getTextContent(), false));
				sb.append("</").append(colName).append(">");
			}
		}
	}
}
