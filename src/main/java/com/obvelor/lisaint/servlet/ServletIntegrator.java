package com.obvelor.lisaint.servlet;

import com.obvelor.lisaint.TestHarness;
import com.obvelor.lisaint.java.JavaIntegrator;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Integrator for one HTTP request driven by the test tool. It is kept as a request attribute, so
 * every tag of a page reports into the same integrator.
 *
 */
public class ServletIntegrator extends JavaIntegrator {

	/** HTTP header, else request parameter, that marks a request as driven by the test tool */
	public static final String LISA_INT_PARAM = "lisa.int";

	/** request attribute holding the request's integrator */
	private static final String REQUEST_ATTRIBUTE = "com.obvelor.lisaint.servlet.ServletIntegrator";

	private static Logger LOGGER = Logger.getLogger("com.obvelor.lisaint.servlet.ServletIntegrator");

	private static final long serialVersionUID = 1L;

	/**
	 * Returns the test tool params of a request: the lisa.int header, else the lisa.int request
	 * parameter.
	 *
	 * @param request the HTTP request
	 * @return the params, or null when the request is not driven by the test tool
	 */
	public static String getLisaParams(HttpServletRequest request) {
		String params = request.getHeader(LISA_INT_PARAM);
		return params != null ? params : request.getParameter(LISA_INT_PARAM);
	}

	/**
	 * Returns true when integration is on and the request is driven by the test tool.
	 */
	public static boolean isLisaOn(HttpServletRequest request) {
		return isLisaOn() && getLisaParams(request) != null;
	}

	/**
	 * Returns the request's integrator, made on the first call when isLisaOn(request).
	 *
	 * @return the integrator, or null when the request is not integrated
	 */
	public static ServletIntegrator getServletIntegrator(HttpServletRequest request) {
		ServletIntegrator si = (ServletIntegrator) request.getAttribute(REQUEST_ATTRIBUTE);
		if (si == null && isLisaOn(request)) {
			si = new ServletIntegrator();
			request.setAttribute(REQUEST_ATTRIBUTE, si);
		}
		return si;
	}

	/**
	 * Writes this integrator into the page as an encoded LISAINT2 HTML comment.
	 *
	 * @param out the page's writer
	 */
	public void report(Writer out) {
		try {
			out.write("<!--<LISAINT2>");
			out.write(TestHarness.base64EncodedLisaTag(toXML()));
			out.write("</LISAINT2>-->");
		} catch (IOException ioe) {
			LOGGER.error("Could not write the integration into the page", ioe);
		}
	}
}
