package com.obvelor.lisaint.javaee;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.obvelor.lisaint.CompInfo;
import com.obvelor.lisaint.Integrator;
import com.obvelor.lisaint.TestHarness;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

public class JaxWsRoundTripTest {

    /** The context the JAX-WS runtime hands a handler for msg. */
    private static SOAPMessageContext ctx(SOAPMessage msg, boolean outbound) {
        SOAPMessageContext c = mock(SOAPMessageContext.class);
        when(c.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)).thenReturn(outbound);
        when(c.get("javax.xml.ws.service.endpoint.address")).thenReturn("http://localhost:8080/shop");
        when(c.getMessage()).thenReturn(msg);
        return c;
    }

    /** A message as the runtime hands it to the handlers: pretty-printed and saved, so later changes are pending. */
    private static SOAPMessage message(String op) throws Exception {
        SOAPMessage m = MessageFactory.newInstance().createMessage();
        m.getSOAPBody().addTextNode("\n  ");
        m.getSOAPBody().addChildElement(op, "s", "urn:shop");
        m.saveChanges();
        return m;
    }

    /** m with a LISAINT2 header holding text. */
    private static SOAPMessage lisaint(SOAPMessage m, String text) throws Exception {
        m.getSOAPHeader().addChildElement("LISAINT2", "LISA", "http://www.obvelor.com/lisa/lisaint").addChildElement("LISAINT2").addTextNode(text);
        return m;
    }

    /** msg as the other side reads it off the wire. */
    private static SOAPMessage wire(SOAPMessage msg) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        msg.saveChanges();
        msg.writeTo(b);
        return MessageFactory.newInstance().createMessage(null, new ByteArrayInputStream(b.toByteArray()));
    }

    /** A client call inside an open transaction to a service (on its own thread) with the given handler. */
    private static String roundTrip(SOAPHandler server, Level level) throws Exception {
        JaxWsClientHandler client = new JaxWsClientHandler();
        TestHarness.openOnCurrentThread("checkout", false, false, "", level);
        SOAPMessage request = message("getQuote");
        client.handleMessage(ctx(request, true));
        SOAPMessage sent = wire(request);
        ExecutorService service = Executors.newSingleThreadExecutor();
        SOAPMessage reply = service.submit(() -> {
            server.handleMessage(ctx(sent, false));
            TestHarness.log("failOnLoggedException=" + TestHarness.getFailOnLoggedException());
            Logger.getLogger("shop").debug("quote detail");
            Logger.getLogger("shop").warn("quote slow");
            SOAPMessage response = message("getQuoteResponse");
            server.handleMessage(ctx(response, true));
            return wire(response);
        }).get();
        service.shutdown();
        client.handleMessage(ctx(reply, false));
        return TestHarness.closeOnCurrentThread();
    }

    @Test
    public void serviceTransactionComesBackAsChildOfTheCall() throws Exception {
        for (SOAPHandler server : new SOAPHandler[] {new JaxWsHandler(), new DelegatingJaxWsHandler()}) {
            String xml = roundTrip(server, Level.DEBUG);
            CompInfo out = Integrator.fromXML(xml).getTransactionList().get(0).getChildren().get(0);
            assertEquals("ws-out", out.getType());
            assertEquals("http://localhost:8080/shop", out.getName());
            assertTrue(out.getRequest(), out.getRequest().contains("LISA:LISAINT2"));
            CompInfo in = out.getChildren().get(0);
            assertEquals("ws-in", in.getType());
            assertEquals("s:getQuote", in.getName());
            assertTrue(xml, xml.contains("failOnLoggedException=false") && xml.contains("quote detail"));
            assertFalse(TestHarness.isActive());
        }
        // opened without a level, the call captures at the root logger's WARN on both sides
        String xml = roundTrip(new JaxWsHandler(), null);
        assertTrue(xml, xml.contains("quote slow") && !xml.contains("quote detail"));
        // a request with an empty body opens the service's transaction without an operation name
        assertTrue(new JaxWsHandler().handleMessage(ctx(lisaint(MessageFactory.newInstance().createMessage(), ""), false)));
        assertEquals("", Integrator.fromXML(TestHarness.closeOnCurrentThread()).getTransactionList().get(0).getName());
    }

    @Test(timeout = 60000)
    public void messagesWithoutTheHeaderPassUntouched() throws Exception {
        JaxWsHandler server = new JaxWsHandler();
        JaxWsClientHandler client = new JaxWsClientHandler();
        SOAPMessage m = message("ping");
        assertTrue(client.handleMessage(ctx(m, true)));
        assertTrue(server.handleMessage(ctx(wire(m), false)));
        assertFalse(TestHarness.isActive());
        assertTrue(server.handleMessage(ctx(m, true)));
        assertFalse(m.getSOAPHeader().getChildElements().hasNext());
        // a reply from a service that has no handler, a fault, or a reply whose header is cut short
        // closes the call without a child
        SOAPMessage fault = MessageFactory.newInstance().createMessage();
        fault.getSOAPBody().addFault();
        String cut = TestHarness.base64EncodedLisaTag("<Integrator/>").substring(0, 8);
        for (SOAPMessage reply : new SOAPMessage[] {message("pong"), fault, lisaint(message("pong"), cut)}) {
            TestHarness.openOnCurrentThread("caller");
            client.handleMessage(ctx(message("ping"), true));
            if (reply.getSOAPBody().hasFault()) client.handleFault(ctx(reply, false));
            else client.handleMessage(ctx(reply, false));
            CompInfo out = Integrator.fromXML(TestHarness.closeOnCurrentThread()).getTransactionList().get(0).getChildren().get(0);
            assertEquals("ws-out", out.getType());
            assertTrue(out.getChildren().isEmpty());
        }
    }
}
