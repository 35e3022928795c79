/*
 * Holds one log line for the test report: logger name, level and message. writeXML emits them as
 * attributes of a loggedMessage element, and readXML reads the same three attributes back. A
 * LinkedHashMap keeps them in insertion order, so objects built by the constructor write logger,
 * level, message in that order.
 */
package com.obvelor.lisaint;

import com.obvelor.lisaint.utils.DoNotUseThisXMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.LinkedHashMap;

import org.w3c.dom.Element;

public class LoggedMessage implements IReport, Serializable {
	private static final String LOGGED_MESSAGE = "loggedMessage";
	private LinkedHashMap attrs;
	private static final String LOGGER = "logger";
	private static final String LEVEL = "level";
	private static final String MESSAGE = "message";
	private static final long serialVersionUID = -5087935874877882501L;

	public LoggedMessage() {
		this.attrs = new LinkedHashMap();
	}

	public LoggedMessage(String loggerName, String level, String message) {
		this.attrs = new LinkedHashMap();
		this.attrs.put(LOGGER, loggerName);
		this.attrs.put(LEVEL, level);
		this.attrs.put(MESSAGE, message);
	}

	public void writeXML(PrintWriter pw) {
		DoNotUseThisXMLUtils.streamOpenAndCloseTag(pw, LOGGED_MESSAGE, this.attrs);
	}

	public void readXML(Element e) {
		// DOM getAttribute returns an empty string for a missing attribute, so after reading, the
		// getters give "" rather than null for absent values.
		this.attrs.put(LOGGER, e.getAttribute(LOGGER));
		this.attrs.put(LEVEL, e.getAttribute(LEVEL));
		this.attrs.put(MESSAGE, e.getAttribute(MESSAGE));
	}

	public String getMessage() {
		return (String) this.attrs.get(MESSAGE);
	}

	public String getLogger() {
		return (String) this.attrs.get(LOGGER);
	}

	public String getLevel() {
		return (String) this.attrs.get(LEVEL);
	}

	public String toString() {
		return "[" + getLogger() + "][" + getLevel() + "][" + getMessage() + "]";
	}

	/**
	 * Replaces the whole map; the getters then look up logger, level and message in it and yield
	 * null for keys it lacks.
	 */
	public void setAttrs(LinkedHashMap attrs) {
		this.attrs = attrs;
	}
}
