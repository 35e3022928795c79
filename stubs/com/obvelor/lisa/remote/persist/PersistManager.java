/*
 * Stand-in for the registry's client library class com.obvelor.lisa.remote.persist.PersistManager:
 * the registry's store. Here it is the sink database that Rules.addSink or setRuntimeDefinedSink
 * names, holding the agents, the frames and the tickets in the tables of DDL, which the first
 * connection to a sink creates when they are missing. The clients of the stand-in read and write
 * through the helpers below.
 */
package com.obvelor.lisa.remote.persist;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PersistManager
{
    /**
     * The stand-in's tables. A frame row keeps every field of TransactionFrame; PARENT_ID is null
     * for the root of a stored transaction and SEQ is the frame's place among its siblings. TICKETS
     * is filled by SQL from outside: the registry takes tickets from browsers.
     */
    static final String[] DDL = {
        "CREATE TABLE AGENTS (GUID BIGINT NOT NULL PRIMARY KEY, NAME VARCHAR(256), MACHINE VARCHAR(256))",
        "CREATE TABLE FRAMES (FRAME_ID VARCHAR(128) NOT NULL PRIMARY KEY, PARENT_ID VARCHAR(128), SEQ INT,"
            + " TRANSACTION_ID VARCHAR(128), AGENT_ID BIGINT, CATEGORY INT, CLASSNAME VARCHAR(1024),"
            + " METHOD VARCHAR(1024), STATE CLOB, REQUEST CLOB, RESPONSE CLOB, RESULT CLOB, ARGUMENTS CLOB,"
            + " LEK_INFO CLOB, LOCAL_IP VARCHAR(64), LOCAL_PORT INT, REMOTE_IP VARCHAR(64), REMOTE_PORT INT,"
            + " THREAD_NAME VARCHAR(256), START_TIME BIGINT, CLOCK_DURATION BIGINT, CPU_DURATION BIGINT,"
            + " OUTGOING BOOLEAN, INCOMING BOOLEAN, ANNOTATED_REMOTE BOOLEAN, IMPLEMENTOR BOOLEAN)",
        "CREATE TABLE TICKETS (TICKET_ID VARCHAR(128) NOT NULL PRIMARY KEY, TRANSACTION_ID VARCHAR(128),"
            + " CREATED TIMESTAMP, STATUS INT, SEVERITY INT, DEFECT_ID VARCHAR(128), COMPONENT VARCHAR(256),"
            + " TITLE VARCHAR(1024), DESCRIPTION CLOB, CUSTOMER VARCHAR(256), REPORTER_EMAIL VARCHAR(256),"
            + " SCREENSHOT BLOB)"
    };

    private static final String FRAME_COLUMNS = "FRAME_ID, PARENT_ID, SEQ, TRANSACTION_ID, AGENT_ID, CATEGORY,"
        + " CLASSNAME, METHOD, STATE, REQUEST, RESPONSE, RESULT, ARGUMENTS, LEK_INFO, LOCAL_IP, LOCAL_PORT,"
        + " REMOTE_IP, REMOTE_PORT, THREAD_NAME, START_TIME, CLOCK_DURATION, CPU_DURATION, OUTGOING, INCOMING,"
        + " ANNOTATED_REMOTE, IMPLEMENTOR";

    private static Sink sink;
    private static boolean tablesChecked;
    private static boolean buildClassloader;

    /** Only recorded: the stand-in loads no agent classes. */
    public static void setBuildClassloader(boolean build)
    {
        buildClassloader = build;
    }

    /**
     * @param definition
     *            "driver::url::user::password"; null leaves the registry without a sink.
     */
    public static void setRuntimeDefinedSink(String definition)
    {
        sink = definition == null ? null : new Sink(definition);
        tablesChecked = false;
    }

    public static boolean hasSink()
    {
        return sink != null;
    }

    /**
     * Connects to the sink, creating the stand-in's tables when they are missing.
     */
    public static Connection getSafeConnection() throws SQLException
    {
        if (sink == null)
        {
            throw new SQLException("No sink is set");
        }
        Connection conn = sink.connect();
        if (!tablesChecked)
        {
            Statement st = conn.createStatement();
            for (String ddl : DDL)
            {
                try
                {
                    st.execute(ddl);
                }
                catch (SQLException e)
                {
                    if (!"X0Y32".equals(e.getSQLState())) // the table is there already
                    {
                        conn.close();
                        throw e;
                    }
                }
            }
            st.close();
            tablesChecked = true;
        }
        return conn;
    }

    /** Prepares sql with values as its parameters. */
    public static PreparedStatement prepare(Connection conn, String sql, Object... values) throws SQLException
    {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < values.length; i++)
        {
            if (values[i] == null)
            {
                ps.setNull(i + 1, ps.getParameterMetaData().getParameterType(i + 1));
            }
            else
            {
                ps.setObject(i + 1, values[i]);
            }
        }
        return ps;
    }

    /** The first column of the rows sql selects, at most maxRows of them (0: all). */
    public static List<String> strings(Connection conn, String sql, int maxRows, Object... values) throws SQLException
    {
        List<String> list = new ArrayList<String>();
        try (PreparedStatement ps = prepare(conn, sql, values))
        {
            ps.setMaxRows(Math.max(maxRows, 0));
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                list.add(rs.getString(1));
            }
        }
        return list;
    }

    /**
     * Adds " AND clause" to where and value to values, unless value is null, "" or 0 (which match all).
     */
    public static void filter(StringBuilder where, List<Object> values, String clause, Object value)
    {
        if (value == null || "".equals(value) || (value instanceof Number && ((Number) value).longValue() == 0))
        {
            return;
        }
        where.append(" AND ").append(clause);
        values.add(value);
    }

    /** Stores frame and its descendants. */
    public static void storeTree(Connection conn, TransactionFrame frame) throws SQLException
    {
        storeTree(conn, frame, frame.getParentId(), 0);
    }

    private static void storeTree(Connection conn, TransactionFrame f, String parentId, int seq) throws SQLException
    {
        try (PreparedStatement ps = prepare(conn, "INSERT INTO FRAMES (" + FRAME_COLUMNS + ") VALUES (?, ?, ?, ?, ?,"
            + " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", f.getFrameId(), parentId, seq,
            f.getTransactionId(), f.getAgentGuid(), f.getCategory(), f.getClassName(), f.getMethod(), f.getState(),
            f.getRequest(), f.getResponse(), f.getResult(), f.getArgumentsString(), f.getLekInfo(), f.getLocalIP(),
            f.getLocalPort(), f.getRemoteIP(), f.getRemotePort(), f.getThreadName(), f.getTime(),
            f.getClockDuration(), f.getCpuDuration(), f.isOutgoing(), f.isIncoming(), f.isAnnotatedRemote(),
            f.isImplementor()))
        {
            ps.executeUpdate();
        }
        for (int i = 0; i < f.getChildren().size(); i++)
        {
            storeTree(conn, f.getChildren().get(i), f.getFrameId(), i);
        }
    }

    /** True when frame or one of its descendants is stored. */
    public static boolean anyStored(Connection conn, TransactionFrame frame) throws SQLException
    {
        if (!strings(conn, "SELECT FRAME_ID FROM FRAMES WHERE FRAME_ID = ?", 0, frame.getFrameId()).isEmpty())
        {
            return true;
        }
        for (TransactionFrame child : frame.getChildren())
        {
            if (anyStored(conn, child))
            {
                return true;
            }
        }
        return false;
    }

    /** The stored frames that where selects, each with its descendants. */
    public static List<TransactionFrame> loadTrees(Connection conn, String where, Object... values) throws SQLException
    {
        List<TransactionFrame> list = new ArrayList<TransactionFrame>();
        try (PreparedStatement ps = prepare(conn, "SELECT " + FRAME_COLUMNS + " FROM FRAMES WHERE " + where
            + " ORDER BY SEQ, START_TIME", values))
        {
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                TransactionFrame f = new TransactionFrame(false);
                f.setFrameId(rs.getString(1));
                f.setParentId(rs.getString(2));
                f.setTransactionId(rs.getString(4));
                f.setAgentGuid(rs.getLong(5));
                f.setCategory(rs.getInt(6));
                f.setClassName(rs.getString(7));
                f.setMethod(rs.getString(8));
                f.setState(rs.getString(9));
                f.setRequest(rs.getString(10));
                f.setResponse(rs.getString(11));
                f.setResult(rs.getString(12));
                f.setArgumentsString(rs.getString(13));
                f.setLekInfo(rs.getString(14));
                f.setLocalIP(rs.getString(15));
                f.setLocalPort(rs.getInt(16));
                f.setRemoteIP(rs.getString(17));
                f.setRemotePort(rs.getInt(18));
                f.setThreadName(rs.getString(19));
                f.setTime(rs.getLong(20));
                f.setClockDuration(rs.getLong(21));
                f.setCpuDuration(rs.getLong(22));
                f.setOutgoing(rs.getBoolean(23));
                f.setIncoming(rs.getBoolean(24));
                f.setAnnotatedRemote(rs.getBoolean(25));
                f.setImplementor(rs.getBoolean(26));
                list.add(f);
            }
        }
        for (TransactionFrame f : list)
        {
            for (TransactionFrame child : loadTrees(conn, "PARENT_ID = ?", f.getFrameId()))
            {
                child.setParent(f);
                f.getChildren().add(child);
            }
        }
        return list;
    }

    /** The stored agents by guid; a column of AGENTS and its value select some, a null value all. */
    public static Map<Long, IAgentInfo> agents(Connection conn, String column, Object value) throws SQLException
    {
        Map<Long, IAgentInfo> map = new LinkedHashMap<Long, IAgentInfo>();
        try (PreparedStatement ps = value == null ? prepare(conn, "SELECT GUID, NAME, MACHINE FROM AGENTS ORDER BY GUID")
            : prepare(conn, "SELECT GUID, NAME, MACHINE FROM AGENTS WHERE " + column + " = ? ORDER BY GUID", value))
        {
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                map.put(rs.getLong(1), new IAgentInfo.AgentInfo(rs.getLong(1), rs.getString(2), rs.getString(3)));
            }
        }
        return map;
    }

    /** Stores the agent unless its guid is known. */
    public static void storeAgent(Connection conn, IAgentInfo agent) throws SQLException
    {
        if (agents(conn, "GUID", agent.getGuid()).isEmpty())
        {
            try (PreparedStatement ps = prepare(conn, "INSERT INTO AGENTS (GUID, NAME, MACHINE) VALUES (?, ?, ?)",
                agent.getGuid(), agent.getName(), agent.getMachine()))
            {
                ps.executeUpdate();
            }
        }
    }

    /** The guid of the agent of that name, registering the agent when unknown; 0 for no name. */
    public static long agentGuid(Connection conn, String name) throws SQLException
    {
        if (name == null || name.isEmpty())
        {
            return 0;
        }
        Map<Long, IAgentInfo> known = agents(conn, "NAME", name);
        if (!known.isEmpty())
        {
            return known.keySet().iterator().next();
        }
        long guid = Long.parseLong(strings(conn, "SELECT COALESCE(MAX(GUID), 0) + 1 FROM AGENTS", 0).get(0));
        storeAgent(conn, new IAgentInfo.AgentInfo(guid, name, null));
        return guid;
    }

    /**
     * Per category of the frames where selects, in category order: { category, count, mean clock
     * time in ns }.
     */
    public static List<long[]> statistics(Connection conn, String where, Object... values) throws SQLException
    {
        List<long[]> list = new ArrayList<long[]>();
        try (PreparedStatement ps = prepare(conn, "SELECT CATEGORY, COUNT(*), AVG(CLOCK_DURATION) FROM FRAMES WHERE "
            + where + " GROUP BY CATEGORY ORDER BY CATEGORY", values))
        {
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                list.add(new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3) });
            }
        }
        return list;
    }
}
