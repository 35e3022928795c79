/*
 * Stand-in for the registry's client library discovery client (what AgentClient.getDiscoveryClient()
 * returns): what an agent tells about itself. Its statistics come from the frames stored in the sink;
 * the agent is taken to run in this JVM, so its class sources are those on this classpath.
 */
package com.obvelor.lisa.remote.client;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.persist.PersistManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DiscoveryClient
{
    /**
     * Per category of the agent's frames that start in the range (each end open when null), in
     * category order: long[] { category, count, mean clock time in ns }.
     */
    public List getStatistics(IAgentInfo agent, Date fromDate, Date toDate)
    {
        StringBuilder where = new StringBuilder("AGENT_ID = ?");
        List<Object> values = new ArrayList<Object>();
        values.add(agent.getGuid());
        TransactionsClient.range(where, values, fromDate, toDate);
        try (Connection conn = PersistManager.getSafeConnection())
        {
            return PersistManager.statistics(conn, where.toString(), values.toArray());
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Could not read the statistics of agent " + agent.getGuid() + ": "
                + e.getMessage(), e);
        }
    }

    /**
     * The source of the class (a .java resource on the classpath, read as UTF-8), null when absent.
     *
     * @param cached
     *            not used: there is no copy cached on the agent's side here.
     */
    public String getClassSrc(IAgentInfo agent, String className, boolean cached) throws IOException
    {
        InputStream in = Thread.currentThread().getContextClassLoader()
            .getResourceAsStream(className.replace('.', '/') + ".java");
        if (in == null)
        {
            return null;
        }
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
            {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }
}
