/*
 * Drives AgentIntegrator's static query, import, export and ticket calls against a database sink
 * registered through Rules.addSink. The @Before method builds a new in-memory sink per test and
 * imports the same two-transaction document into it, so every test starts from identical stored
 * frames; frame times, durations and agent guids are chosen so time windows, duration filters and
 * agent lookups select known subsets. Tickets are written directly with SQL because the tests only
 * read, page and update them. The sink is dropped after the class so later test classes do not
 * inherit it.
 */
package com.obvelor.lisaint.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvelor.lisa.remote.client.TransactionsClient;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisaint.CompInfo;
import com.obvelor.lisaint.Integrator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AgentIntegrator as a console calls it, on a Derby in-memory sink of the registry
 * stand-in. Each test gets a new sink holding two imported transactions: t1 (agent 7 "orders": a
 * client frame, an rmi call of agent 8 and below it a jdbc call) and t2 (one client frame with a
 * session in its state).
 */
public class AgentIntegratorTest
{
    /**
     * Counter that gives each new sink its own in-memory database name, so no test sees rows left
     * by another.
     */
    private static int sinks;

    @BeforeClass
    public static void keepDerbyLogInTarget()
    {
        // Derby reads this property for its error log location, so it must be set before the first
        // sink opens a connection.
        System.setProperty("derby.stream.error.file", "target/derby.log");
    }

    @AfterClass
    public static void dropSink()
    {
        PersistManager.setRuntimeDefinedSink(null);
    }

    @Before
    public void importTransactions()
    {
        // The sink must exist before the import, since importTransactions stores into the current
        // sink.
        newSink();
        // Category 90 is the client category, which the filters below select as type LISA; t1
        // starts at 1000000 with a 5 ms duration.
        TransactionFrame t1 = frame("t1", "t1", 90, "client.A", "run", 1000000, 5, 7);
        t1.setRemoteIP("127.0.0.1");
        t1.setLocalIP("localhost");
        // The rmi frame at time 1000001 and the jdbc frame at 1000002 both belong to agent 8; the
        // windowed statistics test relies on that one-tick gap.
        TransactionFrame rmi = child(t1, frame("t1.rmi", "t1", 30, "svc.Orders", "place", 1000001, 3, 8));
        TransactionFrame sql = child(rmi, frame("t1.sql", "t1", 50, "jdbc.Stmt", "executeQuery", 1000002, 1, 8));
        sql.setRequest("<Sql><Query>select id from orders</Query></Sql>");
        sql.setResponse("<Row>42</Row>");
        TransactionFrame t2 = frame("t2", "t2", 90, "client.B", "call", 2000000, 4000, 7);
        t2.setRemoteIP("localhost");
        t2.setLocalIP("127.0.0.1");
        t2.setState("<Run session=\"S42\"/>");
        // Agent 8 has an empty name, which the lookups later show as machine plus guid in
        // parentheses.
        String doc = "<Transactions><Agent guid=\"7\" name=\"orders\" machine=\"m1\"/>"
            + "<Agent guid=\"8\" name=\"\" machine=\"m2\"/>" + t1.toXML() + t2.toXML() + "</Transactions>";
        List<CompInfo> list = new ArrayList<CompInfo>();
        // The list receives one CompInfo per imported transaction; the second list and the map
        // collect skipped transactions and agent names.
        AgentIntegrator.importTransactions(list, new ArrayList<CompInfo>(), new HashMap<Long, String>(),
            new ByteArrayInputStream(doc.getBytes()), true);
        assertEquals(2, list.size());
    }

    private static void newSink()
    {
        // The spec joins driver class, JDBC URL and two further fields with double colons;
        // create=true makes Derby build the database on first use.
        Rules.addSink("org.apache.derby.jdbc.EmbeddedDriver::jdbc:derby:memory:sink" + (++sinks) + ";create=true::rpt::rpt");
    }

    private static TransactionFrame frame(String id, String transactionId, int category, String cls, String method,
                                          long time, long clockMs, long agent)
    {
        TransactionFrame f = new TransactionFrame(false);
        f.setFrameId(id);
        f.setTransactionId(transactionId);
        f.setCategory(category);
        f.setClassName(cls);
        f.setMethod(method);
        f.setTime(time);
        // Durations are given in milliseconds and stored multiplied by NANOS2MILLIS, so 5 ms
        // becomes 5 * NANOS2MILLIS.
        f.setClockDuration(clockMs * AgentIntegrator.NANOS2MILLIS);
        f.setAgentGuid(agent);
        return f;
    }

    private static TransactionFrame child(TransactionFrame parent, TransactionFrame child)
    {
        parent.getChildren().add(child);
        child.setParent(parent);
        return child;
    }

    private static List<String> ids(List integrators)
    {
        List<String> ids = new ArrayList<String>();
        for (Object i : integrators)
        {
            // Accepts both shapes because some calls return Integrators and others CompInfo
            // children; either way the transaction's unique id is compared.
            ids.add((i instanceof Integrator ? ((Integrator) i).getCurTrans() : (CompInfo) i).getUnqiueId());
        }
        return ids;
    }

    /** By frame, by parent frame, by filters with paging and callback, then sorted. */
    @Test
    public void findsTransactions()
    {
        // A nested frame id returns that frame itself, not its root.
        assertEquals("t1.rmi", AgentIntegrator.getTransactionFrame("t1.rmi").getUnqiueId());
        // Looking up by a root frame id gives the whole transaction with its rmi child.
        Integrator t1 = AgentIntegrator.getIntegratorFromParentFrame("t1");
        assertEquals(Arrays.asList("t1.rmi"), ids(t1.getCurTrans().getChildren()));
        assertNull(AgentIntegrator.getIntegratorFromParentFrame("nope"));

        final List<Integrator> seen = new ArrayList<Integrator>();
        IntegratorCallback cb = new IntegratorCallback()
        {
            public void process(Integrator integrator)
            {
                seen.add(integrator);
            }
        };
        List<Integrator> page = new ArrayList<Integrator>();
        // Between 999999 and 2000000 with type LISA both transactions match, so the return value
        // is 2, yet the paging arguments 1, 1 leave only t1 in the page; the callback sees exactly
        // what the page holds.
        assertEquals(2, AgentIntegrator.getMatchingIntegrators(page, cb, new Date(999999), new Date(2000000), 1, 1,
            null, null, "LISA", null, null, null, null, 0, 0, null, false, 100));
        assertEquals(Arrays.asList("t1"), ids(page));
        assertEquals(page, seen);

        List<Integrator> all = new ArrayList<Integrator>();
        assertEquals(1, AgentIntegrator.getMatchingIntegrators(all, null, null, null, 0, 10, "localhost",
            "127.0.0.1", null, "client.B", "call", "S42", null, 6, 0, "orders", true, 0));
        assertEquals(0, AgentIntegrator.getMatchingIntegrators(all, null, null, null, 0, 10, "127.0.0.1", null,
            null, null, null, "S42", null, 0, 0, null, true, 0));
        // With 3000 as the minimum duration only t2 (4000 ms) passes; t1 lasts 5 ms.
        assertEquals(1, AgentIntegrator.getMatchingIntegrators(all, null, null, null, 0, 10, null, null, null, null,
            null, null, null, 3000, 0, null, true, 0));
        AgentIntegrator.getMatchingIntegrators(all, null, null, null, 0, 10, null, null, null, null, null, null,
            null, 0, 0, null, true, 0);
        // Results accumulate in the same list across calls: t2, t2, then the unfiltered call adds
        // t1 and t2.
        assertEquals(Arrays.asList("t2", "t2", "t1", "t2"), ids(all));
        // Sorting by start time with true puts t1 (1000000) before the t2 entries (2000000), whose
        // order is kept.
        Collections.sort(all, new IntegratorComparator("startTime", true));
        assertEquals(Arrays.asList("t1", "t2", "t2", "t2"), ids(all));
    }

    /** The values the console offers in its filters. */
    @Test
    public void listsObservedValues() throws Exception
    {
        Date from = new Date(1000000);
        Date to = new Date(1500000);
        // The window from 1000000 to 1500000 covers only t1, so only its remote IP appears.
        assertEquals(Arrays.asList("127.0.0.1"), AgentIntegrator.getAllObservedStartingIps(from, to));
        // Without a window both transactions' local IPs appear, once each and sorted.
        assertEquals(Arrays.asList("127.0.0.1", "localhost"), AgentIntegrator.getAllObservedServiceIPs(null, null));
        // The pattern is an SQL LIKE pattern, so only class names starting with client. are
        // listed.
        assertEquals(Arrays.asList("client.A", "client.B"), AgentIntegrator.getAllObservedClassNames(null, null, "client.%"));
        // Only t1's tree lies in the window, giving its three methods in sorted order.
        assertEquals(Arrays.asList("executeQuery", "place", "run"), AgentIntegrator.getAllObservedOperations(from, to, null));
        // Agent 8's empty name is shown as its machine with the guid in parentheses.
        assertEquals(Arrays.asList("orders", "m2(8)"), AgentIntegrator.getAllObservedAgents(from, to));
        insertTicket("k1", "t1", "2020-01-01 00:00:00", 1, "b@example.com", null);
        insertTicket("k2", "t2", "2020-01-02 00:00:00", 2, "a@example.com", null);
        insertTicket("k3", "t2", "2020-01-03 00:00:00", 1, "b@example.com", null);
        // Three tickets from two reporters give two distinct entries in sorted order.
        assertEquals(Arrays.asList("a@example.com", "b@example.com"), AgentIntegrator.getAllObservedTicketReporters());
    }

    private static void insertTicket(String id, String transactionId, String created, int status, String reporter,
                                     byte[] screenshot) throws Exception
    {
        // Writes straight into TICKETS through PersistManager's connection with severity fixed at
        // 3 and title built from the id; try-with-resources closes statement and connection.
        try (Connection conn = PersistManager.getSafeConnection();
             PreparedStatement ps = conn.prepareStatement("INSERT INTO TICKETS (TICKET_ID, TRANSACTION_ID, CREATED,"
                 + " STATUS, SEVERITY, TITLE, REPORTER_EMAIL, SCREENSHOT) VALUES (?, ?, ?, ?, 3, ?, ?, ?)"))
        {
            ps.setString(1, id);
            ps.setString(2, transactionId);
            ps.setTimestamp(3, Timestamp.valueOf(created));
            ps.setInt(4, status);
            ps.setString(5, "title " + id);
            ps.setString(6, reporter);
            ps.setBytes(7, screenshot);
            ps.executeUpdate();
        }
    }

    /** Availability, client transactions, socket tracking and the environment check. */
    @Test
    public void addsClientTransactions()
    {
        // With no sink, availability and the environment check are false and addClientTransaction
        // stores nothing and returns null.
        PersistManager.setRuntimeDefinedSink(null);
        assertFalse(AgentIntegrator.isAvailable());
        assertFalse(AgentIntegrator.checkPathfinderEnvironment());
        assertNull(AgentIntegrator.addClientTransaction("lisa", "step", null, null, 0));
        newSink();
        assertTrue(AgentIntegrator.isAvailable());
        assertTrue(AgentIntegrator.checkPathfinderEnvironment());

        // The request array is stored as its text form, so { "a", 1 } reads back as [a, 1].
        TransactionFrame first = AgentIntegrator.addClientTransaction("lisa", "step 1", new Object[] { "a", 1 }, "ok",
            2 * AgentIntegrator.NANOS2MILLIS);
        Map<String, String> runInfo = new HashMap<String, String>();
        runInfo.put("session", "S7");
        // This overload takes run information; its session S7 is what the session filter below
        // finds.
        TransactionFrame second = AgentIntegrator.addClientTransaction("lisa", runInfo, "step 2", "server", null,
            null, 0);
        assertEquals(90, first.getCategory());
        // Both calls use the same name, so they share one agent guid, and the name map records
        // that name for it.
        assertEquals(first.getAgentGuid(), second.getAgentGuid());
        assertEquals("lisa", AgentIntegrator.getAgentNameMap().get(first.getAgentGuid()));
        Integrator stored = AgentIntegrator.getIntegratorFromParentFrame(first.getFrameId());
        assertEquals("[a, 1]", stored.getCurTrans().getRequest());
        assertEquals("ok", stored.getCurTrans().getResponse());
        List<Integrator> found = new ArrayList<Integrator>();
        assertEquals(1, AgentIntegrator.getMatchingIntegrators(found, null, null, null, 0, 10, null, null, "LISA",
            null, null, "S7", null, 0, 0, "lisa", true, 0));
        assertEquals(second.getFrameId(), found.get(0).getCurTrans().getUnqiueId());

        // Socket tracking is sent as commands; TransactionsClient.SENT_COMMANDS records them, so
        // the last two entries are checked.
        AgentIntegrator.installTrackingSocket(true);
        AgentIntegrator.uninstallTrackingSocket(false);
        List<String> sent = TransactionsClient.SENT_COMMANDS;
        assertEquals(Arrays.asList("installSocketTracker(true)", "uninstallSocketTracker(false)"),
            sent.subList(sent.size() - 2, sent.size()));
    }

    /** Tickets filled by SQL, listed, read, updated, with screenshot, address and statistics. */
    @Test
    public void handlesTickets() throws Exception
    {
        insertTicket("k1", "t1", "2020-01-01 00:00:00", 1, "b@example.com", new byte[] { 1, 2, 3 });
        insertTicket("k2", "t2", "2020-01-02 00:00:00", 2, "a@example.com", null);
        insertTicket("k3", "t2", "2020-01-03 00:00:00", 1, "b@example.com", null);
        List tickets = new ArrayList();
        // k1 and k3 have status 1 and the same reporter, so the count is 2; starting at 1 skips k1
        // and only k3 lands in the list, while the empty string does not restrict.
        assertEquals(2, AgentIntegrator.getTickets(tickets, 1, 5, Date.valueOf("2020-01-01"), Date.valueOf("2020-01-04"),
            1, "", null, null, null, null, "b@example.com"));
        assertEquals("k3", ((com.obvelor.lisa.remote.capture.Ticket) tickets.get(0)).getId());
        assertEquals(1, tickets.size());

        assertEquals("title k2", AgentIntegrator.getTicket("k2").getTitle());
        AgentIntegrator.updateTicket("k2", "billing", "D-9", "slow", "c@example.com", 5, 3, "new title");
        assertEquals("new title", AgentIntegrator.getTicket("k2").getTitle());
        // Updating an unknown ticket returns null.
        assertNull(AgentIntegrator.updateTicket("nope", null, null, null, null, 0, 0, null));

        assertArrayEquals(new byte[] { 1, 2, 3 }, AgentIntegrator.getScreenshotForTicket("k1"));
        // A ticket without a screenshot and an unknown ticket both give an empty array, not null.
        assertEquals(0, AgentIntegrator.getScreenshotForTicket("k2").length);
        assertEquals(0, AgentIntegrator.getScreenshotForTicket("nope").length);
        assertTrue(AgentIntegrator.getUrlForTicket("k1").endsWith("/tickets/k1"));
        List stats = AgentIntegrator.getStatisticsForTicket("k1");
        // Three entries for k1's transaction t1; the first matches the rmi frame: category 30, one
        // call, 3 ms in nanoseconds.
        assertEquals(3, stats.size());
        assertArrayEquals(new long[] { 30, 1, 3 * AgentIntegrator.NANOS2MILLIS }, (long[]) stats.get(0));
    }

    /** A page that starts past the last ticket is empty; the count stays that of all tickets. */
    @Test
    public void givesEmptyTicketPagePastTheEnd() throws Exception
    {
        insertTicket("k1", "t1", "2020-01-01 00:00:00", 1, "b@example.com", null);
        List tickets = new ArrayList();
        // Starting at 5 with one stored ticket yields an empty page while the return value still
        // counts all matching tickets.
        assertEquals(1, AgentIntegrator.getTickets(tickets, 5, 5, null, null, 0, null, null, null, null, null, null));
        assertEquals(0, tickets.size());
    }

    /** Agent names, agent statistics and class sources. */
    @Test
    public void describesAgents()
    {
        Map<Long, String> names = new HashMap<Long, String>();
        names.put(7L, "orders");
        names.put(8L, "m2(8)");
        assertEquals(names, AgentIntegrator.getAgentNameMap());

        // The window ends at 1000001, so agent 8's rmi frame counts and its sql frame at 1000002
        // does not; the end bound is inclusive.
        List stats = AgentIntegrator.getStatisticsForAgent(8, new Date(1000000), new Date(1000001));
        assertEquals(1, stats.size());
        assertArrayEquals(new long[] { 30, 1, 3 * AgentIntegrator.NANOS2MILLIS }, (long[]) stats.get(0));
        assertEquals(Collections.EMPTY_LIST, AgentIntegrator.getStatisticsForAgent(99, null, null));

        String src = AgentIntegrator.getSourceCodeForClass(7, "com.obvelor.lisaint.agent.data.Hello");
        assertTrue(src, src.contains("class Hello"));
        // An unknown class or an unknown agent gives null instead of source.
        assertNull(AgentIntegrator.getSourceCodeForClass(7, "com.obvelor.Missing"));
        assertNull(AgentIntegrator.getSourceCodeForClass(99, "com.obvelor.lisaint.agent.data.Hello"));
    }

    /** The result sets of a logged SQL statement of a stored frame. */
    @Test
    public void givesResultsOfLoggedSql()
    {
        // The SQL is asked for through the rmi frame, its parent; the trailing spaces match the
        // logged text, which joins query, parameters and URL with spaces, the latter two empty
        // here.
        String xml = AgentIntegrator.getResultsforLoggedSql("t1.rmi", "select id from orders  ");
        assertTrue(xml, xml.contains("<Row>42</Row>"));
        assertEquals("", AgentIntegrator.getResultsforLoggedSql("t1.rmi", "select 1"));
        assertEquals("", AgentIntegrator.getResultsforLoggedSql("nope", "select id from orders  "));
    }

    /** Export from one sink, import into another; a second import skips what is stored. */
    @Test
    public void exportsAndImports()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Exporting a nested frame id exports its whole transaction, and an unknown id adds
        // nothing.
        AgentIntegrator.exportTransactions(Arrays.asList("t1.sql", "t2", "nope"), out);
        newSink();
        for (int i = 0; i < 2; i++)
        {
            List<CompInfo> list = new ArrayList<CompInfo>();
            List<CompInfo> skipped = new ArrayList<CompInfo>();
            Map<Long, String> agents = new HashMap<Long, String>();
            // The first import stores both transactions; the second finds them stored and reports
            // them as skipped.
            AgentIntegrator.importTransactions(list, skipped, agents, new ByteArrayInputStream(out.toByteArray()), true);
            assertEquals(i == 0 ? Arrays.asList("t1", "t2") : Collections.emptyList(), ids(list));
            assertEquals(i == 0 ? Collections.emptyList() : Arrays.asList("t1", "t2"), ids(skipped));
            assertEquals("orders", agents.get(7L));
            // The map holds agent names as they appear in the document, so agent 8 stays empty
            // here while the stored name map below shows m2(8).
            assertEquals("", agents.get(8L));
        }
        assertNotNull(AgentIntegrator.getTransactionFrame("t1.rmi"));
        assertEquals("m2(8)", AgentIntegrator.getAgentNameMap().get(8L));
    }
}
