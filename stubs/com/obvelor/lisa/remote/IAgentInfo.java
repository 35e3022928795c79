/*
 * Stand-in for the registry's client library interface com.obvelor.lisa.remote.IAgentInfo: what the
 * registry knows of an agent (its guid, name and machine). AgentInfo holds the agents the sink and
 * the export documents name.
 */
package com.obvelor.lisa.remote;

public interface IAgentInfo
{
    long getGuid();

    String getName();

    String getMachine();

    void setConsole(boolean console);

    class AgentInfo implements IAgentInfo
    {
        private final long guid;
        private final String name;
        private final String machine;
        private boolean console;

        public AgentInfo(long guid, String name, String machine)
        {
            this.guid = guid;
            this.name = name;
            this.machine = machine;
        }

        public long getGuid() { return guid; }

        public String getName() { return name; }

        public String getMachine() { return machine; }

        /** Only recorded: there is no agent to talk to as a console. */
        public void setConsole(boolean console) { this.console = console; }
    }
}
