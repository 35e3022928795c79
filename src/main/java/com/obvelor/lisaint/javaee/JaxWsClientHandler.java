/*
 * Client-side SOAP handler that, when TestHarness is enabled and active, adds a LISAINT2 header
 * carrying the current integration settings to each outgoing request. It also opens an integration
 * context named after the endpoint address. On the matching inbound response or fault it records
 * the response text and looks for a LISAINT2 header sent back by the server. It decodes that
 * header's Base64, deflate-compressed payload into XML and attaches it as a finished child of the
 * current context. The context opened on the outbound pass is closed only in doInboundResponse, so
 * outbound and inbound calls must pair up on the same thread.
 */
package com.obvelor.lisaint.javaee;

import com.obvelor.lisaint.CompInfo;
import com.obvelor.lisaint.TestHarness;
import com.obvelor.lisaint.java.JavaIntegrator;
import com.obvelor.lisaint.utils.DoNotUseThisXMLUtils;
import com.obvelor.lisaint.utils.SOAPUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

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

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class JaxWsClientHandler implements SOAPHandler {

	/**
	 * The logger category sits under wshandler rather than this class's package, so log
	 * configuration must target that name.
	 */
	private static Logger LOGGER = Logger.getLogger("com.obvelor.lisaint.wshandler.JaxWsClientHandler");
	private static JavaIntegrator ji;

	@Override
	public Set getHeaders() {
		// The handler declares no header names as understood.
		return Collections.EMPTY_SET;
	}

	// handle request and response
	@Override
	public boolean handleMessage(MessageContext messageContext) {

		LOGGER.debug("Handling messageContext");

		// Returning true lets the message go on through the handler chain untouched.
		if (!TestHarness.isEnabled()) {
			LOGGER.debug("We are not test enabled, so just proceed normally");
			return true;
		}

		if (!TestHarness.isActive()) {
			LOGGER.debug("We are test enabled but there is no LISA context, so just proceed normally");
			return true;
		}

		SOAPMessageContext smc = (SOAPMessageContext) messageContext;
		// The JAX-WS runtime sets this flag; true means a request is leaving this client.
		boolean isOutBound = (Boolean) smc.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

		//
		// outbound: Adding headers to the SOAP message
		//
		if (isOutBound) {
			doOutboundMessage(smc);
		} else {
			//
			// inbound:
			//
			doInboundResponse(smc);
		}		

		return true;
	}

	/**
	 * Add the snooping headers and start a LISA module
	 */
	private void doOutboundMessage(SOAPMessageContext smc) {

		try {
			// first we add some headers to the outbound SOAPMessage

			LOGGER.debug("Setting outbound WS headers to our current integration settings");
			
			SOAPMessage msg = smc.getMessage();
			SOAPPart part = msg.getSOAPPart();
			SOAPEnvelope se = part.getEnvelope();
			SOAPHeader header = se.getHeader();

			// doInboundResponse and the server handler search for this same qualified name, so all
			// three must change together.
			Name name = se.createName("LISAINT2", "LISA", "http://www.obvelor.com/lisa/lisaint");
			SOAPHeaderElement headerElement = header.addHeaderElement(name);
			// The server handler reads these directives back as attributes of a child named
			// LISAINT2 under the header element, so this nesting must stay as it is.
			SOAPElement lisaElem = SOAPFactory.newInstance().createElement("LISAINT2");
			
			// add directives to the LISAINT2 tag
			lisaElem.addAttribute(se.createName("forceGC"), String.valueOf(TestHarness.getForceGC()));
			// If this attribute were missing, the server would default the flag to true.
			lisaElem.addAttribute(se.createName("failOnLoggedException"), String.valueOf(TestHarness.getFailOnLoggedException()));
			lisaElem.addAttribute(se.createName("parentLoggerName"), TestHarness.getParentLoggerName());
			lisaElem.addAttribute(se.createName("parentLoggerLevel"), TestHarness.getIntegrationLogLevel());
			
			headerElement.addChildElement(lisaElem);
			LOGGER.debug("Added outbound SOAP headers");

			// next we start an integration module to snoop the outbound message,
			// named after the endpoint address being called
			String transName = (String) smc.get("javax.xml.ws.service.endpoint.address");

			// The context is opened only after the headers have been built, so a SOAPException
			// above leaves no context for the inbound pass to close.
			TestHarness.openOnCurrentThread(transName);
			// The request is recorded after the header is added, so the stored text includes
			// LISAINT2.
			TestHarness.getCompInfoForCurrentThread().setRequest(SOAPUtils.msgToString(msg));
			TestHarness.getCompInfoForCurrentThread().setType("ws-out");
			
		} catch (SOAPException e) {
			LOGGER.error("Error setting outbound SOAP headers", e);
			// handleMessage cannot throw checked exceptions, so the failure is wrapped and
			// rethrown unchecked.
			throw new RuntimeException(e);
		}

	}

	/**
	 * This only logs; the context is closed in doInboundResponse instead.
	 */
	public void close(MessageContext messageContext) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("close()");
		}
	}

	private void doInboundResponse(MessageContext response) {

		// Checked again because handleFault reaches this method after testing only isEnabled.
		if (TestHarness.isActive()) {
			
			LOGGER.debug("LISA CLIENT WS : Handling response; looking for LISA integration headers in response");

			SOAPMessageContext smc = (SOAPMessageContext) response;
			try {

				// retrieving the LISA integration headers in the response

				SOAPMessage msg = smc.getMessage();
				// The response is stored before header parsing, so it is kept even if decoding
				// below fails.
				TestHarness.getCompInfoForCurrentThread().setResponse(SOAPUtils.msgToString(msg));

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Looking for integrated response; will create child transaction if there is one");
				}

				SOAPPart part = msg.getSOAPPart();
				SOAPEnvelope envelope = part.getEnvelope();
				// Returning from inside the try still runs the finally block, so the context is
				// closed.
				if (envelope == null) {
					LOGGER.warn("No SOAP envelope in response????");
					return;
				}
				SOAPHeader header = envelope.getHeader();
				if (header == null) {
					LOGGER.debug("No SOAP header found....");
				} else {
					Name lisaInt = envelope.createName("LISAINT2", "LISA", "http://www.obvelor.com/lisa/lisaint");
					// Only the first matching header element is used.
					Iterator iter = header.getChildElements(lisaInt);
					if (iter.hasNext()) {
						try {
							SOAPHeaderElement elem = (SOAPHeaderElement) iter.next();
							Iterator elemChildren = elem.getChildElements();
							// Any failure here, such as a missing child or a node of another kind,
							// is caught by the inner catch and logged without failing the call.
							Element encodedLisaElem = (Element) elemChildren.next();
							Node node = encodedLisaElem.getFirstChild();
							String encodedXML = node.getNodeValue();
							// The exception is thrown here, then caught and logged by the inner
							// catch below, so it does not propagate.
							if (encodedXML == null || encodedXML.equals("")) {
								IllegalStateException ise = new IllegalStateException("Found a LISAINT tag in the soap response but it was empty or malformed!!");
								LOGGER.error(ise.getMessage(), ise);
								throw ise;
							}
							// convert from our special format back to XML so we can create the child transaction
							String decodedXML = getXMLFromLisaInt2Encoded(encodedXML);
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Decoded XML:"+decodedXML);
							}
							Document doc = DoNotUseThisXMLUtils.openXMLDocFromStrBuffer(decodedXML);
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Decoded XML as document:"+DoNotUseThisXMLUtils.docToFormattedXML(doc));
							}
							// If there is no Transaction element, the search for TransInfo falls
							// back to the root. For example, a root with a Transaction holding
							// TransInfo reads that TransInfo, and if neither element exists the
							// child reads the whole root element.
							Element transaction = DoNotUseThisXMLUtils.findChildElement(doc.getDocumentElement(), "Transaction");
							// fall back to the document element when the Transaction or TransInfo element is missing
							Element transInfo = DoNotUseThisXMLUtils.findChildElement(transaction != null ? transaction : doc.getDocumentElement(), "TransInfo");
							CompInfo compInfo = TestHarness.getCompInfoForCurrentThread();
							// The child is marked finished at once because the server's work is
							// already done.
							CompInfo child = compInfo.newChildComp("subtransaction");
							child.setType("ws-in");
							child.readXML(transInfo != null ? transInfo : doc.getDocumentElement());
							child.finished();
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Child transaction "+child);
							}
						} catch (Exception e) {
							// This catch swallows decoding errors so that a bad integration header
							// never breaks the client call.
							LOGGER.error("Error decoding LISAINT headers in response message:"+SOAPUtils.msgToString(msg), e);
						}
					} else {
						LOGGER.debug("No LISAINT tag in response. Oh well");
					}
				}
			} catch (Exception e) {
				// This catch handles SOAPExceptions from reading the part, envelope or header,
				// wrapping them unchecked.
				LOGGER.error("Failed to process SOAP response from external web service", e);
				throw new RuntimeException(e);
			}finally {
				// This always runs, closing the context that doOutboundMessage opened.
				TestHarness.closeOnCurrentThread();
			}
		}

	}

	/**
	 * Reverses the server encoding: Base64 text becomes bytes, the Inflater (zlib format by
	 * default) expands them, and the output is turned into a String using the platform default
	 * charset.
	 */
	private static String getXMLFromLisaInt2Encoded(String encoded) throws Exception {
		byte[] compressedXMLBytes = Base64.decodeBase64(encoded.getBytes());
		Inflater inflater = new Inflater();
		inflater.setInput(compressedXMLBytes);
		StringBuffer xml = new StringBuffer();
		try {
			while(!inflater.finished()) {
				// Each pass allocates 100 times the compressed size; for example, 50 compressed
				// bytes give a 5000-byte buffer, and larger output comes out over several passes.
				byte[] xmlBytes = new byte[compressedXMLBytes.length*100];
				int inflatedLength = inflater.inflate(xmlBytes);
				// Zero output while the stream is not finished means no more input can be used,
				// and without this check the loop would spin forever.
				if (inflatedLength == 0 && !inflater.finished())
					throw new DataFormatException("LISAINT2 data is truncated or incomplete");
				String chunk = new String(xmlBytes, 0, inflatedLength);
				xml.append(chunk);
			}
		} finally {
			// This releases the Inflater's native resources even when inflate throws.
			inflater.end();
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Decoded "+xml.toString()+" from "+encoded);
		}
		return xml.toString();
	}

	@Override
	public boolean handleFault(MessageContext messageContext) {		
LOGGER.warn("LISA CLIENT WS : Handling fault");
		// A fault ends the exchange, so it is treated like a response, recording it and closing
		// the context.
		if (TestHarness.isEnabled())
			doInboundResponse(messageContext);
		return true;
	}	
}
