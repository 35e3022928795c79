/*
 * Records one executed SQL statement for the test report: its prepared text, actual SQL, elapsed
 * milliseconds and connection info, plus any result sets read through it. Rows arrive through
 * addResultSetRow, keyed either by a result set id string or by the ResultSet object. The
 * transient resultSetsMap finds the LoggedResultSet for a key, while loggedResultSets keeps them
 * in first-seen order for output. writeXML puts the values as attributes on a sql element and
 * wraps each result set in its own ResultSets element; readXML reads that shape back.
 */
package com.obvelor.lisaint;

import com.obvelor.lisaint.utils.DoNotUseThisXMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class LoggedSql implements IReport, Serializable {
	private static final String SQL = "sql";
	private static final String LOGGED_SQL = "sql";
	private static final String PREPARED = "prepared";
	private static final String ELAPSED_MS = "elapsedMs";
	private static final String CONNECTION = "connection";
	/**
	 * For objects built by the constructor, insertion order fixes attribute output order:
	 * prepared, sql, elapsedMs, connection.
	 */
	private LinkedHashMap attrs = new LinkedHashMap();
	private List loggedResultSets = new ArrayList();
	/**
	 * Not serialized along with the object; readResolve recreates it empty.
	 */
	private transient Map resultSetsMap = new HashMap();
	private transient Statement statement;
	private static final String RESULT_SETS = "ResultSets";
	private static Logger LOGGER = Logger.getLogger("com.obvelor.lisaint.LoggedSql");
	private static final long serialVersionUID = 3738143392026893381L;

	public LoggedSql() {
	}

	public LoggedSql(String connectionInfo, Statement statement, String prepared, String sql, long elapsed) {
		this.statement = statement;
		this.attrs.put(PREPARED, prepared);
		this.attrs.put(SQL, sql);
		this.attrs.put(ELAPSED_MS, String.valueOf(elapsed));
		this.attrs.put(CONNECTION, connectionInfo);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(this);
		}
	}

	public void writeXML(PrintWriter pw) {
		// With no result sets the element has no children, so only the open-and-close form is
		// written.
		if (this.loggedResultSets.size() == 0) {
			DoNotUseThisXMLUtils.streamOpenAndCloseTag(pw, LOGGED_SQL, this.attrs);
		} else {
			DoNotUseThisXMLUtils.streamOpenTag(pw, LOGGED_SQL, this.attrs);
			for (int i = 0; i < this.loggedResultSets.size(); i++) {
				DoNotUseThisXMLUtils.streamOpenTag(pw, "ResultSets");
				LoggedResultSet lr = (LoggedResultSet) this.loggedResultSets.get(i);
				lr.writeXML(pw);
				DoNotUseThisXMLUtils.streamCloseTag(pw, "ResultSets");
			}
			DoNotUseThisXMLUtils.streamCloseTag(pw, LOGGED_SQL);
		}
	}

	public void readXML(Element e) {
		this.attrs.put(PREPARED, e.getAttribute(PREPARED));
		this.attrs.put(SQL, e.getAttribute(SQL));
		this.attrs.put(CONNECTION, e.getAttribute(CONNECTION));
		this.attrs.put(ELAPSED_MS, e.getAttribute(ELAPSED_MS));
		// resultSetsMap is left empty here, so rows added later for an earlier key start a new
		// result set.
		this.loggedResultSets = LisaCollector.readIntoList(e, "ResultSets", LoggedResultSet.class);
	}

	/**
	 * Deserialization leaves transient fields null, so without this the lookup in addResultSetRow
	 * would throw NullPointerException.
	 */
	private Object readResolve() {
		this.resultSetsMap = new HashMap();
		return this;
	}

	public String getPrepared() {
		return (String) this.attrs.get(PREPARED);
	}

	public String getSQL() {
		return (String) this.attrs.get(SQL);
	}

	public String getConnectionInfo() {
		return (String) this.attrs.get(CONNECTION);
	}

	/**
	 * Throws NumberFormatException when the value is empty, as after reading an element without
	 * elapsedMs, or null, as on a bean-constructed instance.
	 */
	public long getElapsedMs() {
		return Long.parseLong((String) this.attrs.get(ELAPSED_MS));
	}

	public Statement getStatement() {
		return this.statement;
	}

	/**
	 * The first row for a new id creates the result set, registers it under the id and appends it
	 * to the output list; later rows with that id join it. Example: rows for ids "a", "b", "a"
	 * give two result sets, the first holding two rows.
	 */
	public void addResultSetRow(String resultSetUID, String rowAsString) {
		LoggedResultSet lrs = (LoggedResultSet) this.resultSetsMap.get(resultSetUID);
		if (lrs == null) {
			lrs = new LoggedResultSet();
			lrs.addRow(rowAsString);
			this.resultSetsMap.put(resultSetUID, lrs);
			this.loggedResultSets.add(lrs);
		} else {
			lrs.addRow(rowAsString);
		}
	}

	/**
	 * Same as the id overload but keyed by the ResultSet object's equals and hashCode; both
	 * overloads share one map.
	 */
	public void addResultSetRow(ResultSet rs, String rowAsString) {
		LoggedResultSet lrs = (LoggedResultSet) this.resultSetsMap.get(rs);
		if (lrs == null) {
			lrs = new LoggedResultSet();
			lrs.addRow(rowAsString);
			this.resultSetsMap.put(rs, lrs);
			this.loggedResultSets.add(lrs);
		} else {
			lrs.addRow(rowAsString);
		}
	}

	public List getLoggedResultSets() {
		return this.loggedResultSets;
	}

	public String toString() {
		return "LoggedSql{attrs=" + this.attrs + ", loggedResultSets=" + this.loggedResultSets.size() + ", resultSetsMap="
				+ this.resultSetsMap.size() + ", statement=" + this.statement + '}';
	}
}
