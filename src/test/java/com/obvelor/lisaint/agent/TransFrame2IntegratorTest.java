/*
 * Checks how TransFrame2Integrator and AgentIntegrator.makeIntegrator turn an agent's
 * TransactionFrame tree into an Integrator whose current TransInfo holds the result. Frames are
 * built with small helpers or parsed from XML, then converted, and the TransInfo is inspected for
 * type, name, children and data attached to it. Frame category decides the TransInfo type and how
 * its name is taken from class, method or state XML. Some frames are dropped or folded into their
 * parent as log messages, exceptions, SQL or properties, and the root's LEK text is applied as
 * properties, events and the next node.
 */
package com.obvelor.lisaint.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisaint.CompInfo;
import com.obvelor.lisaint.ExceptionInfo;
import com.obvelor.lisaint.LisaEventInfo;
import com.obvelor.lisaint.LisaProp;
import com.obvelor.lisaint.LoggedMessage;
import com.obvelor.lisaint.LoggedResultSet;
import com.obvelor.lisaint.LoggedSql;
import com.obvelor.lisaint.TransInfo;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * An agent's frame tree becomes an Integrator, compressed by the rules of TransactionFrameCompressor.
 */
public class TransFrame2IntegratorTest
{
    /**
     * Every frame gets the same transaction id t1 and loopback IPs, so name fallbacks such as the
     * jms case below yield t1.
     */
    private static TransactionFrame frame(String id, int category, String className, String method, String state)
    {
        TransactionFrame f = new TransactionFrame(false);
        f.setFrameId(id);
        f.setTransactionId("t1");
        f.setCategory(category);
        f.setClassName(className);
        f.setMethod(method);
        f.setState(state);
        f.setLocalIP("127.0.0.1");
        f.setRemoteIP("127.0.0.1");
        return f;
    }

    /**
     * Sets both links, since the converter walks children and the frame also records its parent.
     */
    private static TransactionFrame add(TransactionFrame parent, TransactionFrame child)
    {
        parent.getChildren().add(child);
        child.setParent(parent);
        return child;
    }

    private static TransInfo convert(TransactionFrame root)
    {
        return new TransFrame2Integrator().transform(root).getCurTrans();
    }

    /** As the registry's frames arrive: zero, EJB lifecycle and lone RMI frames are dropped, IP and thread pushed down. */
    @Test
    public void testMakeIntegratorFromRegistryFrames()
    {
        // f1 has no category, f2 is an ejbCreate lifecycle call and f4 is an rmi frame with
        // nothing below it; only f3 survives under the root.
        String xml = "<TransactionFrame><frameId>f0</frameId><transactionId>t9</transactionId><category>20</category>"
                + "<state>&lt;Http&gt;&lt;Url&gt;http://127.0.0.1:8080/shop/order?id=7&lt;/Url&gt;&lt;/Http&gt;</state>"
                + "<localIP>127.0.0.1</localIP><threadName>http-8080-1</threadName><time>1000</time>"
                + "<clockDuration>5000000</clockDuration><incoming>true</incoming><children>"
                + "<TransactionFrame><frameId>f1</frameId><children>"
                + "<TransactionFrame><frameId>f2</frameId><category>40</category><method>ejbCreate</method></TransactionFrame>"
                + "<TransactionFrame><frameId>f3</frameId><category>40</category><className>com.example.OrderBean</className>"
                + "<method>place</method><argumentsString>7</argumentsString><result>ok</result><children>"
                + "<TransactionFrame><frameId>f4</frameId><category>30</category><method>ping</method></TransactionFrame>"
                + "</children></TransactionFrame></children></TransactionFrame></children></TransactionFrame>";

        TransInfo root = AgentIntegrator.makeIntegrator(TransactionFrame.fromXML(xml)).getCurTrans();

        assertEquals("http", root.getType());
        // The name is the URL path alone, without host, port or query.
        assertEquals("/shop/order", root.getName());
        // End time is start plus clock duration in milliseconds: 1000 plus 5000000 ns, that is 5
        // ms, gives 1005.
        assertEquals(1005, root.getEndTime());
        assertEquals(1, root.getChildren().size());
        CompInfo ejb = root.getChildren().get(0);
        assertEquals("ejb", ejb.getType());
        assertEquals("OrderBean.place", ejb.getName());
        assertEquals("com.example.OrderBean.place( 7 )", ejb.getRequest());
        assertEquals("ok", ejb.getResponse());
        assertEquals(0, ejb.getChildren().size());
        // Thread name and host are copied down from the root, since f3 carries neither.
        assertEquals("http-8080-1", ejb.getJvmInfo().getThreadName());
        assertEquals(root.getJvmInfo().getHostname(), ejb.getJvmInfo().getHostname());
    }

    @Test
    public void testCategoryGivesTypeAndName()
    {
        String url = "<Http><Url>http://127.0.0.1/app/cart?x=1</Url></Http>";
        // Categories 21 and 24 both take the URL path as name; 23 appends the method after a dot.
        assertEquals("http /app/cart", typeAndName(frame("f", 21, null, null, url)));
        assertEquals("rest /app/cart", typeAndName(frame("f", 24, null, null, url)));
        assertEquals("ws /app/cart.checkout", typeAndName(frame("f", 23, null, "checkout", url)));
        // rmi names use the short class name, so com.example.Cart becomes Cart.
        assertEquals("rmi Cart.add", typeAndName(frame("f", 31, "com.example.Cart", "add", null)));
        // An ejb frame without class or method gets the literal Class.method.
        assertEquals("ejb Class.method", typeAndName(frame("f", 40, null, null, null)));
        assertEquals("jms queue/a", typeAndName(frame("f", 60, null, null, "<JMS name=\"queue/a\"/>")));
        // Without a JMS name attribute the transaction id is used.
        assertEquals("jms t1", typeAndName(frame("f", 60, null, null, null)));
        // The method is trimmed and joined with host, queue manager and queue by dashes.
        assertEquals("ibmmq PUT-127.0.0.1-QM1-Q1", typeAndName(frame("f", 61, null, " PUT ",
                "<MQMessage><QueueConnection><Host>127.0.0.1</Host><QueueManager>QM1</QueueManager>"
                        + "<Queue>Q1</Queue></QueueConnection></MQMessage>")));
        assertEquals("bw ws Orders", typeAndName(frame("f", 66, null, null, "<BW><ProcessName>Orders</ProcessName></BW>")));
        assertEquals("LISA LISA", typeAndName(frame("f", 90, null, null, null)));
        assertEquals("ibmwps OrderFlow", typeAndName(frame("f", 120, null, null, "<invoke name=\"OrderFlow\"/>")));
        // An unlisted category falls back to the frame id as name.
        assertEquals("f7", convert(frame("f7", 7, null, null, null)).getName());

        TransactionFrame wm = frame("f", 62, null, null, "<Service>shop:order</Service>");
        wm.setRequest("in");
        wm.setResponse("out");
        TransInfo wmis = convert(wm);
        assertEquals("wmis shop:order", wmis.getType() + " " + wmis.getName());
        List<?> props = wmis.getLISAProps();
        // The service name from the state keys the request and response as two properties, in then
        // out.
        assertEquals("is-pipeline-in-shop:order", ((LisaProp) props.get(0)).getKey());
        assertEquals("in", ((LisaProp) props.get(0)).getVal());
        assertEquals("is-pipeline-out-shop:order", ((LisaProp) props.get(1)).getKey());
        assertEquals("out", ((LisaProp) props.get(1)).getVal());
    }

    private static String typeAndName(TransactionFrame f)
    {
        TransInfo ti = convert(f);
        return ti.getType() + " " + ti.getName();
    }

    /** Log and exception frames leave the tree; their data stays with the parent. */
    @Test
    public void testLogAndExceptionFramesBecomeParentData()
    {
        TransactionFrame root = frame("r", 20, "com.example.Shop", "doGet", null);
        // Category 15 becomes a logged message: logger from the parent's class and method, level
        // from the method, text from the arguments.
        TransactionFrame log = add(root, frame("l", 15, "org.apache.log4j.Category", "warn", null));
        log.setArgumentsString("low stock");
        // Category 10 becomes an exception: class name, result as message, state as stack; its
        // child e1 goes with it.
        TransactionFrame ex = add(root, frame("e", 10, "java.lang.IllegalStateException", "<init>", "at Shop.doGet"));
        ex.setResult("no stock");
        add(ex, frame("e1", 40, "com.example.Stock", "check", null));

        TransInfo ti = convert(root);

        assertEquals(0, ti.getChildren().size());
        LoggedMessage msg = (LoggedMessage) ti.getLoggedMessages().get(0);
        assertEquals("com.example.Shop.doGet warn low stock", msg.getLogger() + " " + msg.getLevel() + " " + msg.getMessage());
        ExceptionInfo ei = ti.getExceptionList().get(0);
        assertEquals("java.lang.IllegalStateException no stock at Shop.doGet", ei.getClassName() + " " + ei.getMsg() + " " + ei.getStack());
    }

    /** A DB call stack becomes one LoggedSql of its parent (its URL from any descendant), with every response as a row and its CPU added. */
    @Test
    public void testDbCallStackBecomesOneLoggedSql()
    {
        TransactionFrame root = frame("r", 20, "com.example.Shop", "doGet", null);
        root.setCpuDuration(1000000);
        root.setClockDuration(9000000);
        // The nested category 50 frames fold into one LoggedSql on the root instead of children.
        TransactionFrame db = add(root, frame("d", 50, "java.sql.PreparedStatement", "executeQuery", null));
        db.setRequest("<Sql><Query>select name from item where id=?</Query><Param>7</Param></Sql>");
        db.setResponse("row1");
        db.setClockDuration(2500000);
        db.setCpuDuration(2000000);
        add(db, frame("p", 50, "org.apache.derby.Driver", "prepare", null));
        // The connection URL comes from this grandchild's state and is appended to the SQL text.
        TransactionFrame conn = add(db, frame("c", 50, "org.apache.derby.Driver", "run", "<Db><Url>jdbc:derby:memory:shop</Url></Db>"));
        conn.setResponse("row2");
        conn.setCpuDuration(1000000);

        TransInfo ti = convert(root);

        assertEquals(0, ti.getChildren().size());
        assertEquals(1, ti.getLoggedSqls().size());
        LoggedSql sql = (LoggedSql) ti.getLoggedSqls().get(0);
        assertEquals("jdbc:derby:memory:shop", sql.getConnectionInfo());
        assertEquals("select name from item where id=? <Param>7</Param> <Url>jdbc:derby:memory:shop</Url>", sql.getSQL());
        // 2500000 ns of clock time gives 2 ms, the fraction dropped.
        assertEquals(2, sql.getElapsedMs());
        assertEquals(Arrays.asList("<Row>row1</Row>", "<Row>row2</Row>"), ((LoggedResultSet) sql.getLoggedResultSets().get(0)).getRows());
        // CPU from all three levels is summed: 1 ms root, 2 ms db and 1 ms connection give 4.
        assertEquals(4, ti.getJvmInfo().getThreadCpuTimeMillis());
    }

    /** The root's LEK events: a property set, a test event and the next node. */
    @Test
    public void testLekEventsApplyToTransaction()
    {
        TransactionFrame root = frame("r", 90, null, null, null);
        // Lines are form-encoded with plus for space: next sets the next node, id 14 sets a
        // property from key and value, id 21 adds a test event, and id 5 adds nothing, as the
        // single event below shows.
        root.setLekInfo("next=Check+order\nid=14&key=color&value=dark+red\nid=21&msg=Step+failed\nid=5&msg=ignored");

        TransInfo ti = convert(root);

        LisaProp prop = (LisaProp) ti.getLISAProps().get(0);
        assertEquals("color=dark red", prop.getKey() + "=" + prop.getVal());
        assertEquals(1, ti.getLISATestEvents().size());
        LisaEventInfo ev = (LisaEventInfo) ti.getLISATestEvents().get(0);
        assertEquals("21 Step failed", ev.getEventID() + " " + ev.getShortDesc());
        assertTrue(ti.toXML(), ti.toXML().contains("<nextNode>Check order</nextNode>"));
    }
}
