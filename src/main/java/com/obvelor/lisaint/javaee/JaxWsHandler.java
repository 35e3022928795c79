/*
 * Server-side SOAP handler. On an inbound request whose LISAINT2 header carries directives, it
 * opens an integration context on the current thread named after the first body element. That
 * context uses the header's forceGC, failOnLoggedException and parent logger settings and records
 * the request. On the outgoing response or a fault, when a context is active, it records the
 * response, closes the context, and adds the returned integration text, Base64-encoded by
 * TestHarness, in a LISAINT2 header for JaxWsClientHandler to decode. Each message context is also
 * handed to TestHarness before any other check.
 */
package com.obvelor.lisaint.javaee;

import com.obvelor.lisaint.TestHarness;
import com.obvelor.lisaint.utils.DoNotUseThisStrUtil;
import com.obvelor.lisaint.utils.DoNotUseThisXMLUtils;
import com.obvelor.lisaint.utils.SOAPUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The <code>JaxWsHandler</code> implements a <code>SOAPHandler</code> for the server side of a web service.
 * It opens a LISA context for incoming requests carrying LISA integration headers, and adds the
 * collected integration data to the outgoing response.
 *
 */
public class JaxWsHandler implements SOAPHandler {

	/**
	 * This logger category sits under wshandler, not this class's package.
	 */
	private static Logger LOGGER = Logger.getLogger("com.obvelor.lisaint.wshandler.JaxWsHandler");

	@Override
	public Set getHeaders() {
		// The handler declares no header names as understood.
		return Collections.EMPTY_SET;
	}

	// handle request and response
	@Override
	public boolean handleMessage(MessageContext messageContext) {

		LOGGER.debug("Handling messageContext");

		// The context is stored even when integration is disabled, because this happens before the
		// enabled check.
		TestHarness.setJaxWsMessageContext(messageContext);

		if (!TestHarness.isEnabled()) {
			LOGGER.debug("We are not test enabled, so just proceed normally");
			return true;
		}

		SOAPMessageContext smc = (SOAPMessageContext) messageContext;
		// Here, outbound means the response leaving this service.
		boolean isOutBound = (Boolean) smc.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

		//
		// OUTBOUND MESSAGE
		//
		if (isOutBound) {
			// doResponse always returns true, so the chain always continues.
			return doResponse(smc);
		}
		//
		// INBOUND MESSAGE
		//
		return doRequest(smc);
	}

	/**
	 * Add the LISA integration headers to the web service response
	 */
	private boolean doResponse(SOAPMessageContext response) {

		// With no active context, for example when the request had no directives, the response is
		// left untouched.
		if (TestHarness.isActive()) {
			// we have a active lisa context, so we can add an integrated response

			try {
				TestHarness.getCompInfoForCurrentThread().setResponse(SOAPUtils.msgToString(response.getMessage()));
				// The response is recorded before closing so it belongs to the closed context; it
				// is stored before the header is added, so it excludes LISAINT2.
				String lisaInt = TestHarness.closeOnCurrentThread();

				// start adding the lisa integration information to the response
				
				SOAPMessage msg = response.getMessage();
				SOAPPart part = msg.getSOAPPart();
				SOAPEnvelope envelope = part.getEnvelope();

				// reuse the existing header, or add one if there is none
				SOAPHeader header = envelope.getHeader();
				// A response may lack a header, so one is created on demand.
				if (header == null) {
					header = envelope.addHeader();
				}

				// The prefix, local name and namespace must match what JaxWsClientHandler searches
				// for.
				SOAPElement headerElement = header.addChildElement("LISAINT2", "LISA", "http://www.obvelor.com/lisa/lisaint");

				SOAPFactory factory = SOAPFactory.newInstance();
				// The client reads the text of this first child of the header element as the
				// encoded payload.
				SOAPElement lisaElem = factory.createElement("LISAINT2");

				// The client decodes this with Base64 and then zlib inflate, so the two encodings
				// must stay in step.
				String base64Encoded = TestHarness.base64EncodedLisaTag(lisaInt);
				lisaElem.addTextNode(base64Encoded);

				headerElement.addChildElement(lisaElem);

				LOGGER.debug("LISA WS : Added LISA element to response");

			} catch (SOAPException e) {
				LOGGER.error("Could not add LISA integrator property to message", e);
			}
		}

		return true;
	}

	/**
	 * This only logs; no context is opened or closed here.
	 */
	public void close(MessageContext messageContext) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("close()");
		}
	}

	/**
	 * Starts a LISA context containing the incoming request
	 */
	private boolean doRequest(SOAPMessageContext request) {
		LOGGER.debug("LISA WS : Handling request");
		if (TestHarness.isEnabled()) {
			try {
				List ops = DoNotUseThisXMLUtils.getChildNodeList(request.getMessage().getSOAPBody(), true);
				// The operation name is the first body child's node name, such as ns:getQuote, or
				// null when the body has no children.
				String op = ops.isEmpty() ? null : ((Node) ops.get(0)).getNodeName();
	
				SOAPEnvelope env = request.getMessage().getSOAPPart().getEnvelope();
				SOAPHeader header = env.getHeader();
				// With no header, control falls through to return true and no context is opened.
				if (header != null) {
					Name lisaInt = env.createName("LISAINT2", "LISA", "http://www.obvelor.com/lisa/lisaint");
					Iterator iter = header.getChildElements(lisaInt);
					// see if we have some LISA integration directives on this tag
					if (iter.hasNext()) {
						SOAPHeaderElement elem = (SOAPHeaderElement) iter.next();
						// The directives sit in a child LISAINT2 element, mirroring how the client
						// builds the header.
						Element lisaDirectives = DoNotUseThisXMLUtils.findChildElement(elem, "LISAINT2");
						if (lisaDirectives != null) {
							// Missing attributes default to false for forceGC and true for
							// failOnLoggedException.
							boolean forceGC = DoNotUseThisXMLUtils.getBooleanAttribute(lisaDirectives, "forceGC", false);
							boolean failOnLoggedException =
								DoNotUseThisXMLUtils.getBooleanAttribute(lisaDirectives, "failOnLoggedException", true);
							String parentLoggerName =
								DoNotUseThisStrUtil.safeString(DoNotUseThisXMLUtils.getAttributeOrChildText(
									lisaDirectives,
									"parentLoggerName"));
							// log4j's Level.toLevel returns DEBUG for a value it cannot parse, so
							// a missing or bad level becomes DEBUG.
							Level parentLogLevel =
								Level.toLevel(DoNotUseThisStrUtil.safeString(DoNotUseThisXMLUtils.getAttributeOrChildText(
									lisaDirectives,
									"parentLoggerLevel")));
							
							
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug(
									"Found a LISAInt header. ForceGC:"
										+ forceGC
										+ " failOnLoggedException:"
										+ failOnLoggedException
										+ " parentLoggerName: "
										+ parentLoggerName
										+ " parentLogLevel: "
										+ parentLogLevel);
							}
	
							// open a LISA context with the integration options from the header
							TestHarness.openOnCurrentThread(op, forceGC, failOnLoggedException, parentLoggerName, parentLogLevel);
							
							TestHarness.getCompInfoForCurrentThread().setType("ws-in");
							TestHarness.getCompInfoForCurrentThread().setRequest(SOAPUtils.msgToString(request.getMessage()));
							
							LOGGER.debug("Opened a LISA context for incoming SOAP message");
							return true;
						}
						// No context is opened, so doResponse later adds no integration header.
						LOGGER.warn("Found a LISA header in the SOAP request but could not decode LISAINT directives; please contact support@vendor.example");
						return true;
					}
					LOGGER.debug("Didn't see any LISA integration headers in the SOAP");
					return true;
				} else {
					LOGGER.debug("No header, nothing to do...");
				}
			} catch (SOAPException e) {
				// Any SOAPException from reading the body, envelope or header is rethrown
				// unchecked.
				throw new RuntimeException("No SOAP body in message??", e);
			}
		}
		return true;
	}

	@Override
	public boolean handleFault(MessageContext messageContext) {
		LOGGER.warn("LISA CLIENT WS : Handling fault");
		SOAPMessageContext smc = (SOAPMessageContext) messageContext;
		// The fault path reuses doResponse, so the fault message also carries the integration
		// header and the context gets closed.
		doResponse(smc);
		return true;
	}
}
