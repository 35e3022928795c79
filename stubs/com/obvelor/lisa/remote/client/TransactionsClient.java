/*
 * Stand-in for the registry's client library class com.obvelor.lisa.remote.client.TransactionsClient:
 * the transactions the registry stores, answered from the sink (PersistManager). Root frames are the
 * stored frames without a parent; 0, null or "" in a filter matches all.
 */
package com.obvelor.lisa.remote.client;

import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TransactionsClient
{
    /** The commands sent to the agents, oldest first; there are no agents here to carry them out. */
    public static final List<String> SENT_COMMANDS = Collections.synchronizedList(new ArrayList<String>());

    /** The columns getAllObservedValuesForColumn takes. */
    private static final List<String> OBSERVED_COLUMNS = Arrays.asList("CLASSNAME", "METHOD", "AGENT_ID");

    public void installSocketTracker(boolean autoDetectSockets)
    {
        SENT_COMMANDS.add("installSocketTracker(" + autoDetectSockets + ")");
    }

    public void uninstallSocketTracker(boolean autoDetectSockets)
    {
        SENT_COMMANDS.add("uninstallSocketTracker(" + autoDetectSockets + ")");
    }

    /** Nothing is buffered between agents and the sink here. */
    public void flushServerTransactions() throws JMSInvocationException
    {
    }

    public TransactionFrame addClientTransaction(String agentName, String clientInfo, Object[] parms, Object results,
                                                 long elapsedTimeNS) throws JMSInvocationException
    {
        return addClientTransaction(agentName, null, clientInfo, null, parms, results, elapsedTimeNS);
    }

    /**
     * Stores and returns a root frame of category 90 (a client): the client info as its class, the
     * server info as its method, the run info as its state, the parameters as its request and the
     * results as its response. It ends now and lasted elapsedTimeNS.
     */
    public TransactionFrame addClientTransaction(String agentName, Map runInfo, String clientInfo, String serverInfo,
                                                 Object[] parms, Object results, long elapsedTimeNS)
        throws JMSInvocationException
    {
        TransactionFrame frame = new TransactionFrame(false);
        frame.setFrameId(UUID.randomUUID().toString());
        frame.setTransactionId(frame.getFrameId());
        frame.setCategory(90);
        frame.setClassName(clientInfo);
        frame.setMethod(serverInfo);
        frame.setState(runInfo == null ? null : runInfo.toString());
        frame.setRequest(parms == null ? null : Arrays.toString(parms));
        frame.setResponse(results == null ? null : results.toString());
        frame.setClockDuration(elapsedTimeNS);
        frame.setTime(System.currentTimeMillis() - elapsedTimeNS / 1000000L);
        try (Connection conn = PersistManager.getSafeConnection())
        {
            frame.setAgentGuid(PersistManager.agentGuid(conn, agentName));
            PersistManager.storeTree(conn, frame);
        }
        catch (SQLException e)
        {
            throw new JMSInvocationException("Could not store the client transaction: " + e.getMessage(), e);
        }
        return frame;
    }

    /** Each stored frame of ids with its descendants; unknown ids are left out. */
    public List getTransactionsTree(String[] ids) throws SQLException
    {
        List<TransactionFrame> list = new ArrayList<TransactionFrame>();
        try (Connection conn = PersistManager.getSafeConnection())
        {
            for (String id : ids)
            {
                list.addAll(PersistManager.loadTrees(conn, "FRAME_ID = ?", id));
            }
        }
        return list;
    }

    /** The stored tree that holds the frame, from its topmost stored ancestor; null when not stored. */
    public TransactionFrame getTransactionTree2(String frameId) throws SQLException
    {
        try (Connection conn = PersistManager.getSafeConnection())
        {
            String rootId = null;
            for (String id = frameId; id != null; )
            {
                List<String> parent = PersistManager.strings(conn, "SELECT PARENT_ID FROM FRAMES WHERE FRAME_ID = ?", 0, id);
                if (parent.isEmpty())
                {
                    break;
                }
                rootId = id;
                id = parent.get(0);
            }
            return rootId == null ? null : PersistManager.loadTrees(conn, "FRAME_ID = ?", rootId).get(0);
        }
    }

    /** The root frame of the transaction with its descendants; null when not stored. */
    public TransactionFrame getRootFrameWithChildren(String transactionId) throws SQLException
    {
        try (Connection conn = PersistManager.getSafeConnection())
        {
            List<TransactionFrame> roots = PersistManager.loadTrees(conn, "TRANSACTION_ID = ? AND PARENT_ID IS NULL",
                transactionId);
            return roots.isEmpty() ? null : roots.get(0);
        }
    }

    /**
     * Reads the ids of the transactions whose root frames match, by start time, at most maxRowRead of
     * them (0: all), and puts those from startRow to startRow + entryCount into ids.
     *
     * @return the number of ids read.
     */
    public int getTransactionIds(List ids, int startRow, int entryCount, Date fromDate, Date toDate, long agentId,
                                 int categoryId, String className, String method, String sessionId,
                                 long minDurationNs, String threadName, String startingIp, String serviceIp,
                                 boolean ascending, int maxRowRead) throws SQLException
    {
        StringBuilder where = new StringBuilder("PARENT_ID IS NULL");
        List<Object> values = new ArrayList<Object>();
        range(where, values, fromDate, toDate);
        PersistManager.filter(where, values, "AGENT_ID = ?", agentId);
        PersistManager.filter(where, values, "CATEGORY = ?", categoryId);
        PersistManager.filter(where, values, "CLASSNAME = ?", className);
        PersistManager.filter(where, values, "METHOD = ?", method);
        PersistManager.filter(where, values, "STATE LIKE ?", sessionId == null || sessionId.isEmpty() ? null
            : "%" + sessionId + "%");
        PersistManager.filter(where, values, "CLOCK_DURATION >= ?", minDurationNs);
        PersistManager.filter(where, values, "THREAD_NAME = ?", threadName);
        PersistManager.filter(where, values, "REMOTE_IP = ?", startingIp);
        PersistManager.filter(where, values, "LOCAL_IP = ?", serviceIp);
        List<String> all;
        try (Connection conn = PersistManager.getSafeConnection())
        {
            all = PersistManager.strings(conn, "SELECT TRANSACTION_ID FROM FRAMES WHERE " + where
                + " ORDER BY START_TIME " + (ascending ? "ASC" : "DESC"), maxRowRead, values.toArray());
        }
        for (int i = startRow; i < Math.min(all.size(), startRow + entryCount); i++)
        {
            ids.add(all.get(i));
        }
        return all.size();
    }

    /** The distinct remote IPs of the root frames in the range. */
    public List<String> getAllObservedStartingIps(Date fromDate, Date toDate)
    {
        return observed("REMOTE_IP", "PARENT_ID IS NULL", fromDate, toDate, null, null);
    }

    /** The distinct local IPs of the root frames in the range. */
    public List<String> getAllObservedServiceIPs(Date fromDate, Date toDate)
    {
        return observed("LOCAL_IP", "PARENT_ID IS NULL", fromDate, toDate, null, null);
    }

    /**
     * The distinct values of column (CLASSNAME, METHOD or AGENT_ID) of the frames in the range, those
     * LIKE likeClause when it is given, of the agent when it is given.
     */
    public List<String> getAllObservedValuesForColumn(Date fromDate, Date toDate, String column, String likeClause,
                                                      Long agentId)
    {
        if (!OBSERVED_COLUMNS.contains(column))
        {
            throw new IllegalArgumentException("Not a column of observed values: " + column);
        }
        return observed(column, "1 = 1", fromDate, toDate, likeClause, agentId);
    }

    private static List<String> observed(String column, String where, Date fromDate, Date toDate, String like,
                                         Long agentId)
    {
        StringBuilder w = new StringBuilder(where).append(" AND ").append(column).append(" IS NOT NULL");
        List<Object> values = new ArrayList<Object>();
        range(w, values, fromDate, toDate);
        PersistManager.filter(w, values, column + " LIKE ?", like);
        PersistManager.filter(w, values, "AGENT_ID = ?", agentId);
        try (Connection conn = PersistManager.getSafeConnection())
        {
            return PersistManager.strings(conn, "SELECT DISTINCT " + column + " FROM FRAMES WHERE " + w
                + " ORDER BY " + column, 0, values.toArray());
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Could not read the observed " + column + ": " + e.getMessage(), e);
        }
    }

    /** Frames that start from fromDate to toDate (ms), each end open when null. */
    static void range(StringBuilder where, List<Object> values, java.util.Date fromDate, java.util.Date toDate)
    {
        PersistManager.filter(where, values, "START_TIME >= ?", fromDate == null ? null : fromDate.getTime());
        PersistManager.filter(where, values, "START_TIME <= ?", toDate == null ? null : toDate.getTime());
    }
}
