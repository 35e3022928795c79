package com.obvelor.lisaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvelor.lisaint.utils.DoNotUseThisXMLUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.derby.jdbc.EmbeddedConnectionPoolDataSource;
import org.apache.derby.jdbc.EmbeddedXADataSource;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SQL run through LisaJdbcDriver and through the LISA data sources is recorded into the
 * transaction open on the thread (Derby embedded, in memory).
 */
public class JdbcCaptureTest
{
    @BeforeClass
    public static void derbyLogInTarget()
    {
        System.setProperty("derby.stream.error.file", "target/derby.log");
    }

    /** A <vendor driver>!<vendor url> connection; SQL outside a transaction is not recorded. */
    @Test
    public void testDriverUrlRecordsSqlOfOpenTransaction() throws Exception
    {
        Class.forName("com.obvelor.lisaint.LisaJdbcDriver");
        String url = "org.apache.derby.jdbc.EmbeddedDriver!jdbc:derby:memory:driverdb;create=true";
        Connection conn = DriverManager.getConnection(url);
        Statement st = conn.createStatement();
        st.executeUpdate("create table before_open (id int)");

        TestHarness.openOnCurrentThread("driver");
        st.executeUpdate("create table person (id int, name varchar(20))");
        PreparedStatement ps = conn.prepareStatement("insert into person values (?, ?)");
        ps.setInt(1, 1);
        ps.setString(2, "ann");
        ps.executeUpdate();
        ps.setInt(1, 2);
        ps.setString(2, "bob");
        ps.executeUpdate();
        ResultSet rs = st.executeQuery("select name from person order by id");
        assertTrue(rs.next());
        assertEquals("ann", rs.getString(1));
        rs.close();
        new P6SpyLisaIntegrator().logText("p6spy's text");
        TransInfo trans = Integrator.fromXML(TestHarness.closeOnCurrentThread()).getCurTrans();
        conn.close();
        int drivers = Drivers.count();
        DriverManager.getConnection(url).close();
        assertEquals("a second connect adds no driver", drivers, Drivers.count());

        LisaProp text = (LisaProp) trans.getLISAProps().get(0);
        assertEquals("SERVER_jdbc=p6spy's text", text.getKey() + "=" + text.getVal());
        List<String> sqls = sqlTexts(trans.getSqls());
        assertEquals(4, sqls.size());
        assertEquals("create table person (id int, name varchar(20))", sqls.get(0));
        assertTrue(sqls.get(1), sqls.get(1).contains("'ann'"));
        assertTrue(sqls.get(2), sqls.get(2).contains("'bob'"));
        assertEquals("select name from person order by id", sqls.get(3));

        Map uniques = trans.getUniqueSqls();
        assertEquals(3, uniques.size());
        UniqueSql insert = (UniqueSql) uniques.get("insert into person values (?, ?)");
        assertEquals(2, insert.getNumInvocations());
        assertTrue(insert.isPreparedStatement());
    }

    /** Pooled and XA connections from Derby's data sources wrapped by ours. */
    @Test
    public void testPooledAndXAConnectionsRecordSql() throws Exception
    {
        EmbeddedConnectionPoolDataSource cpds = new EmbeddedConnectionPoolDataSource();
        cpds.setDatabaseName("memory:pooleddb");
        cpds.setCreateDatabase("create");
        EmbeddedXADataSource xads = new EmbeddedXADataSource();
        xads.setDatabaseName("memory:pooleddb");

        TestHarness.openOnCurrentThread("pooled");
        Connection pooled = new LisaConnectionPoolDataSource(cpds).getPooledConnection().getConnection();
        pooled.createStatement().executeUpdate("create table pooled (id int)");
        pooled.close();
        Connection xa = new LisaXADataSource(xads).getXAConnection().getConnection();
        xa.createStatement().executeUpdate("insert into pooled values (7)");
        xa.close();
        TransInfo trans = Integrator.fromXML(TestHarness.closeOnCurrentThread()).getCurTrans();

        List<String> sqls = sqlTexts(trans.getSqls());
        assertEquals("[create table pooled (id int), insert into pooled values (7)]", sqls.toString());
    }

    /**
     * A row for a statement never logged is dropped; a transaction read back without SQL takes new
     * SQL; a read-back result set column holding &amp; and &lt; is written out again as XML.
     */
    @Test
    public void testReadBackTransactionTakesSqlAndRows() throws Exception
    {
        TestHarness.openOnCurrentThread("rows");
        TestHarness.getCompInfoForCurrentThread().resultSetNext(null, null, "<ID>1</ID>");
        TransInfo trans = Integrator.fromXML(TestHarness.closeOnCurrentThread()).getCurTrans();
        trans.addSql(null, null, "select 1 from t", 2);
        assertEquals(1, trans.getUniqueSqls().size());

        LoggedSql sql = new LoggedSql();
        sql.readXML(DoNotUseThisXMLUtils.openXMLDocFromStrBuffer("<sql sql=\"select\"><ResultSets><ResultSet>"
                + "<Row><NAME>a &amp; b &lt; c</NAME></Row></ResultSet></ResultSets></sql>").getDocumentElement());
        StringWriter xml = new StringWriter();
        sql.writeXML(new PrintWriter(xml));
        LoggedSql again = new LoggedSql();
        again.readXML(DoNotUseThisXMLUtils.openXMLDocFromStrBuffer(xml.toString()).getDocumentElement());
        LoggedResultSet rows = (LoggedResultSet) again.getLoggedResultSets().get(0);
        assertEquals("<Row><NAME>a &amp; b &lt; c</NAME></Row>", rows.getRows().get(0));
    }

    /** Reads p6spy's driver list, which only its subclasses can see. */
    static class Drivers extends LisaJdbcDriver
    {
        Drivers() throws Exception
        {
        }

        static int count()
        {
            return realDrivers.size();
        }
    }

    private static List<String> sqlTexts(List loggedSqls)
    {
        List<String> texts = new ArrayList<String>();
        for (Object o : loggedSqls)
            texts.add(((LoggedSql) o).getSQL());
        return texts;
    }
}
