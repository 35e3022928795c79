/*
 * Servlet filter that runs only when the test harness is enabled and the request carries LISA
 * parameters. For such a request it opens a harness transaction on the request thread and runs the
 * rest of the chain into a memory buffer. It then closes the transaction and appends the encoded
 * result as an HTML comment just before the closing body tag. A request that arrives while a
 * transaction is already active on the thread only gets a nested scope around the chain. Every
 * other request passes straight through. isLisaDriving opens the transaction as a side effect,
 * which is what makes the later isActive checks true.
 */
package com.obvelor.lisaint.servlet.filter;

import com.obvelor.lisaint.TestHarness;
import com.obvelor.lisaint.java.JavaIntegrator;
import com.obvelor.lisaint.servlet.ServletIntegrator;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class ServerSideFilter implements Filter {

	private static Logger LOGGER = Logger.getLogger("com.obvelor.lisaint.servlet.filter.ServerSideFilter");
    /**
     * Request header names that isLisaDriving reads to configure the harness transaction it opens.
     */
    public final static String LISAINT_HTTP_HDR_FORCE_GC = "lisa.int.forceGC";
    public final static String LISAINT_HTTP_HDR_FAIL_ON_LOGGED_EXCEPTION = "lisa.int.failOnLoggedException";
    public final static String LISAINT_HTTP_HDR_LOG_LEVEL = "lisa.int.logLevel";
    public final static String LISAINT_HTTP_HDR_LOGGER_NAME = "lisa.int.loggerName";

    public void init(FilterConfig config) throws ServletException {
		LOGGER.info("LISA Servlet Filter is active");
	}

	public void destroy() {}
	
	
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		
		if (!TestHarness.isEnabled()) { chain.doFilter(request, response); return; }

		//Embedded transaction HTTP->HTTP->....
		if (TestHarness.isActive()) {
			LOGGER.debug("detected a servlet subtransaction");
			// A request nested inside an active transaction gets its own scope, named by the
			// request URL; the finally closes it even if the chain throws, and its output is not
			// captured.
			TestHarness.openOnCurrentThread(getTransactionName(request));
			try {
				chain.doFilter(request, response);
			} finally {
				TestHarness.closeOnCurrentThread();
			}
			return;
	    }
		
		//Not a LISA driven test -- "normal" pathway of production HTTP
		if (!isLisaDriving(request)) { chain.doFilter(request, response); return; }
		
		// From here a transaction is open on this thread, so all output is held back until the
		// harness result can be appended.
		CharResponseWrapper wrapper = new CharResponseWrapper((HttpServletResponse)response);
		// Set once a response has been written, so each finally below sends the raw capture only
		// when closing or injection failed, or when the harness was no longer active.
		boolean responseGenerated = false;
		try {
			chain.doFilter(request, wrapper);
		} catch (Throwable t) {
			try {
				if (TestHarness.isActive()) {
					String xml = TestHarness.closeOnCurrentThread();
					String wrapperString = wrapper.toString();
					int slashBodyLoc = wrapperString == null ? -1 : wrapperString.indexOf("</body>");
					if (slashBodyLoc == -1) {
						LOGGER.info("</body> not found in response; cannot add LISA integration...");
						copyWrapperToResponse(response, wrapper);
						responseGenerated = true;
					} else {
						injectHtmlComment(wrapperString, slashBodyLoc, xml, response);
						responseGenerated = true;
					}
				}
			} finally {
				if (!responseGenerated) {
					LOGGER.warn("LISA could not add a pathfinder response, please contact support@vendor.example");
					copyWrapperToResponse(response, wrapper);
				}
			}
			// The original failure still propagates after the capture has been sent.
			throw t;
		}
		
		try {
			if (TestHarness.isActive()) {
				// Closing returns the transaction's XML, which injectHtmlComment encodes before
				// inserting it.
				String xml = TestHarness.closeOnCurrentThread();
				String wrapperString = wrapper.toString();
				int slashBodyLoc = wrapperString == null ? -1 : wrapperString.indexOf("</body>");
				
				
				if (slashBodyLoc == -1) {
					LOGGER.info("</body> not found in response; cannot add LISA integration...");
					copyWrapperToResponse(response, wrapper);
					responseGenerated = true;
				} else {
					injectHtmlComment(wrapperString, slashBodyLoc, xml, response);
					responseGenerated = true;
				}
			}
		} finally {
			if (!responseGenerated) {
				LOGGER.warn("LISA could not add a pathfinder response, please contact support@vendor.example");
				copyWrapperToResponse(response, wrapper);
			}
		}
	}


	/**
	 * Sends the capture unchanged; the content length is set from its bytes in the response's encoding.
	 */
	private void copyWrapperToResponse(ServletResponse response, CharResponseWrapper wrapper) throws IOException {
		if (LOGGER.isDebugEnabled()) LOGGER.debug(wrapper);
		// The length counts bytes in the response's encoding, not chars: "é" counts 2 under UTF-8.
		response.setContentLength(wrapper.toString().getBytes(response.getCharacterEncoding()).length);
	    response.getWriter().write(wrapper.toString());
	}

	private void injectHtmlComment(String wrapperString, int slashBodyLoc, String xml, ServletResponse response) throws IOException {
		LOGGER.debug("Transforming HTML response (adding LISA integration comments)");
		CharArrayWriter caw = new CharArrayWriter();
		// Keeps the text before the first "</body>" and drops the rest, including any trailing
		// markup, replacing it with the comment and a fresh closing pair; for
		// "<html><body>hi</body></html>" the index is 14, so "<html><body>hi" is kept.
		caw.write(wrapperString.substring(0, slashBodyLoc));
		String compressed = TestHarness.base64EncodedLisaTag(xml);
		caw.write("<p><!--<LISAINT2>");
		caw.write(compressed);
		caw.write("</LISAINT2>-->");
		caw.write("\n</body></html>");
		response.setContentLength(caw.toString().getBytes(response.getCharacterEncoding()).length);
	    response.getWriter().write(caw.toString());	}
	
	@SuppressWarnings("unchecked")
	private boolean isLisaDriving(ServletRequest request) {

		// True only for an HTTP request whose LISA parameters are found; a transaction is opened
		// on the current thread only in that case.
		boolean retVal = false;

		if (request instanceof HttpServletRequest) {
			HttpServletRequest htr = (HttpServletRequest)request;
			
			if (LOGGER.isDebugEnabled()) {
				Enumeration e = htr.getHeaderNames();
				while (e.hasMoreElements()) {
					String name = (String) e.nextElement();
					LOGGER.debug("HEADER: " + name + " VALUE:" + htr.getHeader(name));
				}
			}
			
        	String lisaInt = ServletIntegrator.getLisaParams(htr);
        	if ( LOGGER.isDebugEnabled() ) LOGGER.debug("lisaInt: " + lisaInt);
        	if (lisaInt != null) {
        		
        		String parentLoggerName = htr.getHeader(LISAINT_HTTP_HDR_LOGGER_NAME);
        		String hdrLevel = htr.getHeader(LISAINT_HTTP_HDR_LOG_LEVEL);
        		// A missing level header means INFO; log4j maps an unrecognized level name to
        		// DEBUG.
        		Level level = hdrLevel == null ? Level.INFO : Level.toLevel(hdrLevel);
        		// Boolean.valueOf is true only for "true" in any letter case, so a missing header
        		// means false.
        		boolean forceGC = Boolean.valueOf(htr.getHeader(LISAINT_HTTP_HDR_FORCE_GC)).booleanValue();
        		boolean failOnLoggedException = Boolean.valueOf(htr.getHeader(LISAINT_HTTP_HDR_FAIL_ON_LOGGED_EXCEPTION)).booleanValue();
				String transactionName = getTransactionName(request);

				if (LOGGER.isDebugEnabled()) LOGGER.debug("Incoming http transaction " + transactionName);
        		
				TestHarness.openOnCurrentThread(transactionName, forceGC, failOnLoggedException, parentLoggerName, level);
				TestHarness.getCompInfoForCurrentThread().setType("http-in");
				JavaIntegrator ji = TestHarness.getJavaIntegratorForCurrentThread();
				
				//Stash the session id in the JavaIntegrator
				ji.putAttribute("lisa.lisaint.SessionIdKey", htr.getSession().getId());
				LOGGER.debug("Stashed session id in the JavaIntegrator");
				retVal = true;
        	}
		}
		
		return retVal;
	}

	/**
	 * The full request URL, without the query string, names the transaction; a non-HTTP request
	 * falls back to its toString.
	 */
	private String getTransactionName(ServletRequest req) {
		if (req instanceof HttpServletRequest) {
			return ((HttpServletRequest) req).getRequestURL().toString();
		}
		return req.toString();
	}

}
