/*
 * Plays the JSP container around the lisaint tags. open runs doStartTag, pushes a buffering
 * BodyContent over the current writer and makes it current. close runs doAfterBody, pops back to
 * the enclosing writer and runs doEndTag. empty runs only start and end, as for a tag without a
 * body. The outermost buffer, created with no enclosing writer, collects the page, and a driven
 * request gets the transaction comment right after the page body. The second test reuses handler
 * instances across tags and requests to show no state carries over.
 */
package com.obvelor.lisaint.taglib;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.obvelor.lisaint.CompInfo;
import com.obvelor.lisaint.Integrator;
import com.obvelor.lisaint.LisaProp;
import com.obvelor.lisaint.TransInfo;
import com.obvelor.lisaint.servlet.ServerSideFilterTest;

import java.io.CharArrayWriter;
import java.io.Writer;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

import org.junit.Test;

/** Drives the tags in the order the JSP container's generated page code calls them. */
public class TagsTest {

    private final PageContext pc = mock(PageContext.class);
    /**
     * The current writer; the enclosing-writer chain of BodyContents stands in for the container's
     * stack of pushed bodies.
     */
    private JspWriter out;

    /** A buffering BodyContent like the container's pushBody() gives. */
    private static BodyContent buffer(JspWriter enclosing) throws Exception {
        CharArrayWriter buf = new CharArrayWriter();
        // Real methods with the constructor's writer make getEnclosingWriter return the writer
        // given; Writer.write(String) funnels into write(char[], int, int), so stubbing that
        // overload captures all text.
        BodyContent b = mock(BodyContent.class, withSettings().useConstructor(enclosing).defaultAnswer(CALLS_REAL_METHODS));
        doAnswer(i -> { buf.write((char[]) i.getArgument(0), i.getArgument(1), i.getArgument(2)); return null; })
                .when(b).write(any(char[].class), anyInt(), anyInt());
        doAnswer(i -> buf.toString()).when(b).getString();
        // writeOut copies the buffer to the given writer, the way a tag hands its body to the
        // enclosing writer.
        doAnswer(i -> { buf.writeTo((Writer) i.getArgument(0)); return null; }).when(b).writeOut(any(Writer.class));
        return b;
    }

    private <T extends BodyTagSupport> T open(T tag, Tag parent) throws Exception {
        tag.setPageContext(pc);
        tag.setParent(parent);
        assertEquals(BodyTag.EVAL_BODY_BUFFERED, tag.doStartTag());
        BodyContent b = buffer(out);
        tag.setBodyContent(b);
        tag.doInitBody();
        // From here on, writes go into the tag's body buffer.
        out = b;
        return tag;
    }

    private void close(BodyTagSupport tag) throws Exception {
        assertEquals(Tag.SKIP_BODY, tag.doAfterBody());
        // The body is popped before doEndTag, in the order the generated page code uses.
        out = ((BodyContent) out).getEnclosingWriter();
        assertEquals(Tag.EVAL_PAGE, tag.doEndTag());
    }

    /** A tag written without a body: the container calls no body methods. */
    private void empty(BodyTagSupport tag, Tag parent) throws Exception {
        tag.setPageContext(pc);
        tag.setParent(parent);
        tag.doStartTag();
        tag.doEndTag();
    }

    /**
     * Nests Integrator > Transaction cart > Component items > Component price > BuildStatus E,
     * then adds a property, a log message, a fail-test and a next node as empty tags under the
     * transaction.
     */
    private String page(HttpServletRequest req) throws Exception {
        when(pc.getRequest()).thenReturn(req);
        // No enclosing writer: this buffer is the page itself, and getString returns its text.
        BodyContent page = buffer(null);
        out = page;
        IntegratorTag it = open(new IntegratorTag(), null);
        out.write("<h1>Cart</h1>");
        TransactionTag tt = new TransactionTag();
        tt.setId("cart");
        open(tt, it);
        ComponentTag items = new ComponentTag();
        items.setId("items");
        open(items, tt);
        ComponentTag price = new ComponentTag();
        price.setId("price");
        open(price, items);
        out.write("<p>9.99</p>");
        BuildStatusTag bs = new BuildStatusTag();
        bs.setStatus("E");
        open(bs, price);
        out.write("no tax rate");
        close(bs);
        close(price);
        close(items);
        PropertyTag p = new PropertyTag();
        p.setName("total");
        p.setValue("9.99");
        empty(p, tt);
        LogTag log = new LogTag();
        log.setMessage("cart shown");
        empty(log, tt);
        FailTestTag ft = new FailTestTag();
        ft.setMessage("stock low");
        empty(ft, tt);
        NextNodeTag nn = new NextNodeTag();
        nn.setNodeName("checkout");
        empty(nn, tt);
        close(tt);
        close(it);
        return page.getString();
    }

    @Test
    public void pageReportsItsTransactionAfterItsBody() throws Exception {
        String body = "<h1>Cart</h1><p>9.99</p>";
        // The mock request returns null for every header, so no transaction comment is added.
        assertEquals(body, page(mock(HttpServletRequest.class)));
        String out = page(ServerSideFilterTest.request("http://localhost/cart.jsp", "lisa.int", "1"));
        // Unlike the filter, the tags add no <p> before the comment.
        assertTrue(out, out.startsWith(body + "<!--<LISAINT2>") && out.endsWith("</LISAINT2>-->"));
        String xml = ServerSideFilterTest.decode(out);
        TransInfo t = Integrator.fromXML(xml).getTransactionList().get(0);
        assertEquals("cart", t.getName());
        CompInfo price = t.getChildren().get(0).getChildren().get(0);
        // The nesting of component tags becomes the nesting of children.
        assertEquals("items/price", t.getChildren().get(0).getName() + "/" + price.getName());
        assertEquals("E", price.getBuildStatus());
        assertEquals("no tax rate", price.getBuildStatusMsg());
        assertEquals("9.99", ((LisaProp) t.getLISAProps().get(0)).getVal());
        assertTrue(xml, xml.contains("cart shown") && xml.contains("<failTest>true</failTest>")
                && xml.contains("<nextNode>checkout</nextNode>"));
    }

    /** Jasper reuses one handler for several tags of a page and across requests, with no release(). */
    @Test
    public void reusedHandlersStartAfreshAndEmptyTagsPass() throws Exception {
        // The same TransactionTag and ComponentTag serve every use in both requests, with only
        // setId in between.
        TransactionTag tt = new TransactionTag();
        ComponentTag ct = new ComponentTag();
        for (int request = 0; request < 2; request++) {
            HttpServletRequest req = ServerSideFilterTest.request("http://localhost/cart.jsp", "lisa.int", "1");
            when(pc.getRequest()).thenReturn(req);
            BodyContent page = buffer(null);
            out = page;
            IntegratorTag it = open(new IntegratorTag(), null);
            tt.setId("priced");
            open(tt, it);
            // Both passes must become sibling children of priced, not nested in each other.
            for (String name : new String[] {"outer", "sibling"}) {
                ct.setId(name);
                open(ct, tt);
                out.write("<p>" + name + "</p>");
                close(ct);
            }
            ct.setId("marker");
            // A component without a body is still recorded as the third child.
            empty(ct, tt);
            BuildStatusTag bs = new BuildStatusTag();
            bs.setStatus("E");
            bs.setMessage("no tax rate");
            // Without a body, the message comes from setMessage and lands on the transaction.
            empty(bs, tt);
            close(tt);
            tt.setId("empty");
            // A transaction tag without a body is still recorded, as the second transaction.
            empty(tt, it);
            tt.setId("plain");
            open(tt, it);
            close(tt);
            close(it);
            String out = page.getString();
            assertTrue(out, out.startsWith("<p>outer</p><p>sibling</p><!--<LISAINT2>"));
            List<TransInfo> ts = Integrator.fromXML(ServerSideFilterTest.decode(out)).getTransactionList();
            TransInfo priced = ts.get(0), plain = ts.get(2);
            assertEquals("empty", ts.get(1).getName());
            assertEquals("outer", priced.getChildren().get(0).getName());
            assertEquals("sibling", priced.getChildren().get(1).getName());
            assertEquals("no tax rate", priced.getBuildStatusMsg());
            assertEquals("marker", priced.getChildren().get(2).getName());
            // The handler set a message while it was priced, yet plain gets an empty one.
            assertEquals("", plain.getBuildStatusMsg());
        }
    }
}
