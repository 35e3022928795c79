/*
 * A Serializable value object holding an agent's server info, VM property map and statistics list.
 * The constructor and setters store the given references as they are, and the getters return those
 * same objects.
 */
package com.obvelor.lisaint.agent;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class AgentSummary implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String serverInfo;
	private Map	vmProps;
	private List stats;
	
	public AgentSummary(String serverInfo, Map vmProps, List stats) {
		super();
		this.serverInfo = serverInfo;
		this.vmProps = vmProps;
		this.stats = stats;
	}
	public String getServerInfo() {
		return serverInfo;
	}
	public void setServerInfo(String serverInfo) {
		this.serverInfo = serverInfo;
	}
	public Map getVmProps() {
		return vmProps;
	}
	public void setVmProps(Map vmProps) {
		this.vmProps = vmProps;
	}
	public List getStats() {
		return stats;
	}
	public void setStats(List stats) {
		this.stats = stats;
	}

	
	

}
