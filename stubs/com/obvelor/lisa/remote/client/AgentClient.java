/*
 * Stand-in for the registry's client library class com.obvelor.lisa.remote.client.AgentClient: the
 * console's way to the registry. There is one as soon as a sink is set (PersistManager); the agents it
 * knows are those stored in the sink by imports and client transactions.
 */
package com.obvelor.lisa.remote.client;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class AgentClient
{
    private static final AgentClient INSTANCE = new AgentClient();

    /** Null while no sink is set. */
    public static AgentClient getInstance()
    {
        return PersistManager.hasSink() ? INSTANCE : null;
    }

    public TransactionsClient getTransactionClient()
    {
        return new TransactionsClient();
    }

    public DiscoveryClient getDiscoveryClient()
    {
        return new DiscoveryClient();
    }

    /** The stored agent of that name, null when there is none or no name is given. */
    public IAgentInfo getPersistedAgentInfo(String name) throws SQLException
    {
        if (name == null || name.isEmpty())
        {
            return null;
        }
        try (Connection conn = PersistManager.getSafeConnection())
        {
            Map<Long, IAgentInfo> agents = PersistManager.agents(conn, "NAME", name);
            return agents.isEmpty() ? null : agents.values().iterator().next();
        }
    }

    /** The stored agents by guid, those of that machine when it is given. */
    public Map<Long, IAgentInfo> getPersistedAgentInfos(String machine) throws SQLException
    {
        try (Connection conn = PersistManager.getSafeConnection())
        {
            return PersistManager.agents(conn, "MACHINE", machine);
        }
    }

    /** The agent of that guid as the registry knows it, null when unknown. */
    public IAgentInfo getRemoteAgentInfo(long guid) throws JMSInvocationException
    {
        try (Connection conn = PersistManager.getSafeConnection())
        {
            return PersistManager.agents(conn, "GUID", guid).get(guid);
        }
        catch (SQLException e)
        {
            throw new JMSInvocationException("Could not read agent " + guid + ": " + e.getMessage(), e);
        }
    }
}
