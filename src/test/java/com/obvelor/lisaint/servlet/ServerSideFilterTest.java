/*
 * Runs ServerSideFilter against a mocked request and response, with a lambda as the filter chain.
 * A request driven by the lisa.int header or parameter gets its transaction appended to the page
 * as a Base64, deflated LISAINT2 comment placed before </body>, which decode reads back. Other
 * requests pass untouched unless a transaction is already open, in which case they become its
 * children even when the chain throws. The tests also check Content-Length in bytes, byte-for-byte
 * passing of stream output, logger level restoration and the global off switch.
 */
package com.obvelor.lisaint.servlet;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.obvelor.lisaint.Integrator;
import com.obvelor.lisaint.TestHarness;
import com.obvelor.lisaint.TransInfo;
import com.obvelor.lisaint.java.JavaIntegrator;
import com.obvelor.lisaint.servlet.filter.ServerSideFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

public class ServerSideFilterTest {

    /** The XML of the first LISAINT2 comment of a page: Base64 of deflated XML, the wire format. */
    public static String decode(String page) throws Exception {
        // Adding 10 skips the "<LISAINT2>" tag itself; only the first comment of the page is read.
        String b64 = page.substring(page.indexOf("<LISAINT2>") + 10, page.indexOf("</LISAINT2>"));
        // Base64 is decoded first, then InflaterInputStream undoes the zlib deflate.
        InputStream in = new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(b64)));
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) xml.write(buf, 0, n);
        return xml.toString("UTF-8");
    }

    private final StringWriter page = new StringWriter();
    /**
     * ISO-8859-1 is the default character encoding; pageBytesReachTheBrowserWhole switches it.
     */
    private final HttpServletResponse response = mock(HttpServletResponse.class);
    { when(response.getCharacterEncoding()).thenReturn("ISO-8859-1"); }

    /** A request to url with the given header name/value pairs. */
    public static HttpServletRequest request(String url, String... headers) {
        Map<String, String> h = new HashMap<String, String>();
        // Arguments come in name/value pairs; an odd count runs past the array.
        for (int i = 0; i < headers.length; i += 2) h.put(headers[i], headers[i + 1]);
        HttpServletRequest r = mock(HttpServletRequest.class);
        // A header not given returns null from the map, as a missing header does from a real
        // request.
        when(r.getHeader(anyString())).thenAnswer(i -> h.get(i.getArgument(0)));
        // A fresh enumeration each call, since one can be read only once.
        when(r.getHeaderNames()).thenAnswer(i -> Collections.enumeration(h.keySet()));
        when(r.getRequestURL()).thenReturn(new StringBuffer(url));
        HttpSession s = mock(HttpSession.class);
        // The session id S1 comes back as the lisa.lisaint.SessionIdKey attribute.
        when(s.getId()).thenReturn("S1");
        when(r.getSession()).thenReturn(s);
        return r;
    }

    private void filter(HttpServletRequest req, FilterChain chain) throws Exception {
        when(response.getWriter()).thenReturn(new PrintWriter(page));
        new ServerSideFilter().doFilter(req, response, chain);
    }

    @Test
    public void drivenRequestGetsItsTransactionAppendedToThePage() throws Exception {
        Logger shop = Logger.getLogger("shop.page");
        shop.setLevel(Level.INFO);
        filter(request("http://localhost/shop/cart", "lisa.int", "1", "lisa.int.loggerName", "shop.page",
                "lisa.int.logLevel", "DEBUG", "lisa.int.failOnLoggedException", "false"), (rq, rs) -> {
            shop.debug("cart shown");
            // With failOnLoggedException false, this logged exception is captured but does not
            // fail the transaction.
            shop.error("lookup failed", new IllegalStateException("no stock"));
            rs.getWriter().write("<html><body>hi</body></html>");
        });
        String out = page.toString();
        // The transaction goes in as "<p><!--<LISAINT2>...</LISAINT2>-->\n" just before </body>.
        assertTrue(out, out.startsWith("<html><body>hi<p><!--<LISAINT2>"));
        assertTrue(out, out.endsWith("</LISAINT2>-->\n</body></html>"));
        String xml = decode(out);
        Integrator ig = Integrator.fromXML(xml);
        TransInfo t = ig.getTransactionList().get(0);
        assertEquals("http://localhost/shop/cart", t.getName());
        assertEquals("http-in", t.getType());
        assertEquals("S1", ig.getAttribute("lisa.lisaint.SessionIdKey"));
        assertTrue(xml, xml.contains("cart shown") && xml.contains("no stock"));
        assertFalse(t.isTransFailed());
        assertEquals(Level.INFO, shop.getLevel());
        assertFalse(TestHarness.isActive());
    }

    @Test
    public void otherRequestsPassUntouchedAndNestedOnesBecomeChildren() throws Exception {
        FilterChain chain = (rq, rs) -> rs.getWriter().write("<body>x</body>");
        // No lisa.int header and no open transaction, so nothing is recorded and the page is
        // unchanged.
        filter(request("http://localhost/shop/plain"), chain);
        assertFalse(TestHarness.isActive());
        TestHarness.openOnCurrentThread("outer");
        // With outer open, the inner request is recorded as its child instead of getting a page
        // comment of its own.
        filter(request("http://localhost/shop/inner", "lisa.int", "1"), chain);
        TransInfo t = Integrator.fromXML(TestHarness.closeOnCurrentThread()).getTransactionList().get(0);
        assertEquals("http://localhost/shop/inner", t.getChildren().get(0).getName());
        assertEquals("<body>x</body><body>x</body>", page.toString());
        // a nested request whose chain fails is closed all the same
        TestHarness.openOnCurrentThread("outer");
        ServletException boom = new ServletException("boom");
        // This request has no lisa.int header yet is still recorded under the open transaction,
        // and the same exception instance comes out.
        assertSame(boom, assertThrows(ServletException.class, () -> filter(request("http://localhost/shop/failing"), (rq, rs) -> { throw boom; })));
        t = Integrator.fromXML(TestHarness.closeOnCurrentThread()).getTransactionList().get(0);
        assertEquals("http://localhost/shop/failing", t.getChildren().get(0).getName());
        assertFalse(TestHarness.isActive());
    }

    @Test
    public void pageBytesReachTheBrowserWhole() throws Exception {
        // the Content-Length of a UTF-8 page counts its bytes, also when it is sent as it is
        when(response.getCharacterEncoding()).thenReturn("UTF-8");
        // Content-Length counts UTF-8 bytes of the final page, where ü takes two.
        filter(request("http://localhost/z", "lisa.int", "1"), (rq, rs) -> rs.getWriter().write("<body>Z\u00fcrich</body>"));
        verify(response).setContentLength(page.toString().getBytes("UTF-8").length);
        filter(request("http://localhost/z", "lisa.int", "1"), (rq, rs) -> rs.getWriter().write("Z\u00fcrich"));
        verify(response).setContentLength(7);
        // a page the container's default servlet writes through the stream comes back byte for byte
        when(response.getCharacterEncoding()).thenReturn("ISO-8859-1");
        // Empties the page so the next output can be compared from its start.
        page.getBuffer().setLength(0);
        // Twelve UTF-8 bytes: six for <body>, two for ü, one space, three for €.
        byte[] bytes = "<body>\u00fc \u20ac".getBytes("UTF-8");
        filter(request("http://localhost/s", "lisa.int", "1"), (rq, rs) -> {
            rs.getOutputStream().write(bytes);
            rs.getOutputStream().print("</body>");
        });
        String out = page.toString();
        // Under ISO-8859-1 each byte became one char, so re-encoding gives the same bytes back.
        assertArrayEquals(bytes, out.substring(0, out.indexOf("<p><!--")).getBytes("ISO-8859-1"));
    }

    @Test
    public void faultPaths() throws Exception {
        // a page without </body> is sent as it is
        filter(request("http://localhost/a", "lisa.int", "1"), (rq, rs) -> rs.getWriter().write("plain"));
        // No </body>, so nothing is inserted and the length is that of "plain".
        verify(response).setContentLength(5);
        // a failing chain still gets its page and transaction, then the exception goes on
        ServletException boom = new ServletException("boom");
        try {
            filter(request("http://localhost/b", "lisa.int", "1"), (rq, rs) -> {
                rs.getWriter().write("<body>half</body>");
                throw boom;
            });
            fail();
        } catch (ServletException e) {
            assertSame(boom, e);
        }
        assertFalse(TestHarness.isActive());
        String out = page.toString();
        // The page of the first call is still in the buffer, so this one follows "plain".
        assertTrue(out, out.startsWith("plain<body>half<p><!--<LISAINT2>"));
        assertEquals("http://localhost/b", Integrator.fromXML(decode(out)).getTransactionList().get(0).getName());
        // the lisa.int request parameter drives a request too, unless integration is off
        HttpServletRequest byParam = request("http://localhost/c");
        when(byParam.getParameter("lisa.int")).thenReturn("1");
        assertTrue(ServletIntegrator.isLisaOn(byParam));
        // The global switch beats both the parameter and the header; the finally turns it back on
        // for later tests.
        JavaIntegrator.setLisaOn(false);
        try {
            assertFalse(ServletIntegrator.isLisaOn(byParam));
            filter(request("http://localhost/d", "lisa.int", "1"), (rq, rs) -> rs.getWriter().write("<body>off</body>"));
            // The page ends with the chain's output, so no comment was appended.
            assertTrue(page.toString().endsWith("<body>off</body>"));
        } finally {
            JavaIntegrator.setLisaOn(true);
        }
    }
}
