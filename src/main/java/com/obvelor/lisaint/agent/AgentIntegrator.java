/*
 * Static facade over the agent client that looks up recorded transactions, tickets, agent details
 * and statistics, and turns stored transaction frames into Integrator trees. Most methods get a
 * transactions, tickets or agent client per call. They return null, zero or an empty value when no
 * agent client exists, and they log rather than throw SQL and remote-call failures;
 * exportTransactions instead rethrows SQL errors. The static initializer runs once, when the class
 * loads and before any method here, to mark this process as the console and adopt the network
 * sink. Frames become Integrators only through makeIntegrator, which the lookup, search and import
 * methods share.
 */
package com.obvelor.lisaint.agent;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.capture.Ticket;
import com.obvelor.lisa.remote.capture.TicketNotifier;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.TicketsClient;
import com.obvelor.lisa.remote.client.TransactionsClient;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.persist.Sink;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.plumbing.JMSConsoleClient;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.plumbing.JMSMethodInvocation;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.ImportExport;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisaint.CompInfo;
import com.obvelor.lisaint.Integrator;
import com.obvelor.lisaint.LoggedResultSet;
import com.obvelor.lisaint.LoggedSql;
import com.obvelor.lisaint.utils.DoNotUseThisStrUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AgentIntegrator
{
	/**
	 * Despite the name, this is the number of nanoseconds in one millisecond (1,000,000), used to
	 * turn a millisecond filter into nanoseconds.
	 */
	public static final int NANOS2MILLIS = 1000*1000;

	/**
	 * Only static members are used, so no instance is ever created.
	 */
	private AgentIntegrator() {};

	static {
		// set our process as the console no matter what if we are running in
		// our LISA process.
		setConsoleProcess();

	}

	/**
	 * The build-classloader flag and the console-process marker are set before the remote call.
	 * The network sink is then fetched by evaluating a script on the console side, and its string
	 * form is installed as the runtime sink. A failed invocation is only printed, so the class
	 * still loads, with no runtime sink set.
	 */
	private static void setConsoleProcess()
	{
		PersistManager.setBuildClassloader(false);
		JMSConnectionConstants.setConsoleProcess();

		try
		{
			JMSMethodInvocation jmi = new JMSMethodInvocation("return PersistManager.getNetworkSink();");
			Sink sink = (Sink) JMSConsoleClient.invoke(jmi);
			if (sink != null)
			{
				PersistManager.setRuntimeDefinedSink(sink.toString());
			}
		}
		catch (JMSInvocationException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * True when an agent client instance exists; a missing client is also logged at info level by
	 * getAgentClient.
	 */
	public static boolean isAvailable() {
		return getAgentClient() != null;
	}
	
	/**
	 * Does nothing when no agent client exists, so callers need no availability check first.
	 */
	public static void installTrackingSocket(boolean autoDetectSockets) {
		TransactionsClient client = getTransactionsClient();
		if (client == null)
		{
			return;
		}
		client.installSocketTracker(autoDetectSockets);
	}
	
	public static void uninstallTrackingSocket(boolean autoDetectSockets) {
		TransactionsClient client = getTransactionsClient();
		if (client == null)
		{
			return;
		}
		client.uninstallSocketTracker(autoDetectSockets);
	}
	
	/**
	 * Returns null both when no agent client exists and when the remote call fails; the failure is
	 * logged with its message.
	 */
	public static TransactionFrame addClientTransaction(String agentName, String clientInfo, Object[] parms, Object results, 
														long elapsedTimeNS)
	{
		TransactionsClient client = getTransactionsClient();
		if (client == null)
		{
			return null;
		}
		
		TransactionFrame frm = null;
		try
		{
			frm = client.addClientTransaction(agentName, clientInfo, parms, results, elapsedTimeNS);
		}
		catch (JMSInvocationException e)
		{
			Log.getLogger().error("Could not create Client Transaction in Pathfinder: " + e.getMessage(), e);
		}
		return frm;
	}

	
	/**
	 * Same as the shorter overload, but it also passes run information and server info through to
	 * the client.
	 */
	public static TransactionFrame addClientTransaction(String agentName, Map runInfo, String clientInfo, String serverInfo, Object[] parms, 
														Object results, long elapsedTimeNS)
	{
		TransactionsClient client = getTransactionsClient();
		if (client == null)
		{
			return null;
		}
		
		TransactionFrame frm = null;
		try
		{
			frm = client.addClientTransaction(agentName, runInfo, clientInfo, serverInfo, parms, results, elapsedTimeNS);
		}
		catch (JMSInvocationException e)
		{
			Log.getLogger().error("Could not create Client Transaction in Pathfinder: " + e.getMessage(), e);
		}
		return frm;
	}
	
	/**
	 * Loads the transaction tree for one request id and converts its first frame. Null means there
	 * was no client, a SQL error occurred or no frame was found. If several frames come back, an
	 * error is logged and only the first is used.
	 */
	public static Integrator getIntegratorFromParentFrame(String requestId)
	{
		TransactionsClient client = getTransactionsClient();
		if (client == null)
		{
			return null;
		}

		List ret;
		try
		{
			ret = client.getTransactionsTree(new String[] { requestId });
		}
		catch (SQLException e)
		{
			Log.getLogger().error("Error getting transactions from Pathfinder DB: " + e.getMessage(), e);
			return null;
		}
		if (ret == null || ret.size() == 0)
		{
			Log.getLogger().debug("Found no transaction for the frame: " + requestId);
			return null;
		}
		if (ret.size() > 1)
		{
			Log.getLogger().error("We should never see > 1 transaction from a getIntegratorForFrame( " + requestId + " ) but we did!");
		}
		return makeIntegrator((TransactionFrame) ret.get(0));
	}
	
	/**
	 * The whole tree holding frameId is converted, and then the node whose unique id equals
	 * frameId is searched for. This returns a child component, not just the root. The result is
	 * null when there is no client, no frame, a SQL error, or no node in the tree with that id.
	 */
	public static CompInfo getTransactionFrame(String frameId)
	{
		
		CompInfo result = null;
		TransactionsClient client = getTransactionsClient();
		if (client == null)
		{
			return result;
		}
		
		try
		{
			TransactionFrame frame = client.getTransactionTree2(frameId);
			if(frame!=null)
			{
				Integrator integrator = makeIntegrator(frame);
				result = findMatchingFromList(integrator.getCurTrans(), frameId);
			}
			else
			{
				Log.getLogger().error("Could not read Pathfinder transaction for frameId " + frameId);
			}
		} catch (SQLException e)
		{
			Log.getLogger().error("Could not read Pathfinder transaction: " + e.getMessage(), e);
		}

		return result;
	}
	
	
	/**
	 * Depth-first, preorder search that returns the first node whose unique id equals
	 * frameIdToFind. It checks the node itself before its children, in list order. The recursion
	 * is as deep as the tree.
	 */
	private static CompInfo findMatchingFromList(CompInfo mainFrame, String frameIdToFind)
	{
		CompInfo result = null;
		
		if(!mainFrame.getUnqiueId().equals(frameIdToFind))
		{
			for(int i=0; i<mainFrame.getChildren().size(); i++)
			{
				CompInfo child = mainFrame.getChildren().get(i);
				result = findMatchingFromList(child, frameIdToFind);
				if(result!=null)
				{
					return result;
				}
			}
			
			return result;
		}
		else
		{
			result = mainFrame;
		}
		
		return result;
	}

	

	
	/**
	 * Returns null, not an empty list, when no agent client exists; callers must check for null.
	 */
	public static List<String> getAllObservedStartingIps(java.sql.Date fromDate, java.sql.Date toDate)
	{
		TransactionsClient client = getTransactionsClient();
		if (client == null)
		{
			return null;
		}

		return client.getAllObservedStartingIps(fromDate, toDate);
	}
	
	public static List<String> getAllObservedServiceIPs(java.sql.Date fromDate, java.sql.Date toDate)
	{
		TransactionsClient client = getTransactionsClient();
		if (client == null)
		{
			return null;
		}

		return client.getAllObservedServiceIPs(fromDate, toDate);
	}

	/**
	 * likeClause is passed through as the filter on the CLASSNAME column.
	 */
	public static List<String> getAllObservedClassNames(java.sql.Date fromDate, java.sql.Date toDate, String likeClause)
	{
		TransactionsClient client = getTransactionsClient();
		if (client == null)
		{
			return null;
		}

		return client.getAllObservedValuesForColumn(fromDate, toDate, "CLASSNAME", likeClause, null);
	}

	public static List<String> getAllObservedOperations(java.sql.Date fromDate, java.sql.Date toDate, String likeClause)
	{
		TransactionsClient client = getTransactionsClient();
		if (client == null) {
			return null;
		}

		return client.getAllObservedValuesForColumn(fromDate, toDate, "METHOD", likeClause, null);
	}

	/**
	 * Stored agent ids are replaced by display names where the name map has them. Otherwise the
	 * plain id text is kept, so id 42 with no persisted info stays "42". Each stored value must
	 * parse as a long, or Long.parseLong throws NumberFormatException.
	 */
	public static List<String> getAllObservedAgents(java.sql.Date fromDate, java.sql.Date toDate)
	{
		TransactionsClient client = getTransactionsClient();
		if (client == null)
		{
			return null;
		}

		List<String> agentList = client.getAllObservedValuesForColumn(fromDate, toDate, "AGENT_ID", null, null);
		Map<Long,String> nameMap = getAgentNameMap();
		ArrayList<String> list = new ArrayList<String>();
		for(int i=0; i<agentList.size(); i++)
		{
			long agentId = Long.parseLong(agentList.get(i));
			if(nameMap.containsKey(agentId))
			{
				list.add(nameMap.get(agentId));
			}else
			{
				list.add(String.valueOf(agentId));
			}
		}
		
		return list;
	}
	
		
	/**
	 * Unlike the other lookups, this returns an empty list on a SQL failure instead of null.
	 */
	public static List<String> getAllObservedTicketReporters()
	{
		TicketsClient client = getTicketsClient();
		if (client == null)
		{
			return Collections.EMPTY_LIST;
		}

		List<String> result;
		try
		{
			result = client.getAllReporters();
		} catch (SQLException e)
		{
			Log.getLogger().error("Failed retrieving reporters for tickets", e);
			return Collections.EMPTY_LIST;
		}

		return result;
	}

	/**
	 * Fills integrators and/or calls cb once per matching transaction and returns the total match
	 * count the client reports, which can exceed the number loaded for this page. A non-null
	 * transactionId skips every other filter and counts as 1 without checking that it exists. A
	 * SQL error stops the loop, but integrators already added stay in the list.
	 */
	public static int getMatchingIntegrators(List integrators, IntegratorCallback cb, java.sql.Date fromDate, 
											java.sql.Date toDate, int startRow, int entryCount, String startingIp, String serviceIp, 
											String type, String classname, String method, String sessionId,  
											String transactionId, int minDurationMs, int minComponentCount, String agentName, 
											boolean ascending, int maxRowRead)
	{
		int totalCount = 0;
		TransactionsClient client = getTransactionsClient();
		if (client == null)
		{
			return totalCount;
		}

		try
		{
			List transactionIds = new ArrayList();

			if (transactionId != null)
			{
				totalCount = 1;
				transactionIds.add(transactionId);
			} else
			{
				// Get the agent Id from the agent Name.
				long agentId = 0;
				// The agent client is not null here, because the transactions client above could
				// only be obtained from it. An unknown agent name leaves agentId at 0.
				IAgentInfo ainfo = getAgentClient().getPersistedAgentInfo(agentName);
				if (ainfo != null)
				{
					agentId = ainfo.getGuid();
				}

				int categoryId = typeToCatId(type);
				// The cast to long comes before the multiply, so large limits do not overflow int.
				// For example, 3000 ms gives 3,000,000,000 ns, which is above Integer.MAX_VALUE.
				long minDurationNs = (long) minDurationMs * NANOS2MILLIS;
				totalCount = client.getTransactionIds(transactionIds, startRow, entryCount, 
													  fromDate, toDate, agentId, categoryId,
													  classname, method, sessionId, minDurationNs,
													  null,
													  startingIp, serviceIp, ascending, maxRowRead);
			}

			for (int i = 0; i < transactionIds.size(); i++)
			{
				// The parameter is reused as the loop variable, so from here on it holds each
				// fetched id in turn.
				transactionId = (String) transactionIds.get(i);
				TransactionFrame parent = client.getRootFrameWithChildren(transactionId);
				Integrator integrator = makeIntegrator(parent);
				if (integrators != null)
				{
					integrators.add(integrator);
				}
				if (cb != null)
				{
					cb.process(integrator);
				}
			}
		}
		catch (SQLException e)
		{
			Log.getLogger().error("Could not read Pathfinder transactions: " + e.getMessage(), e);
		}
		
		return totalCount;
	}

	/**
	 * A new transformer is made on each call, so no state is carried between conversions.
	 */
	public static Integrator makeIntegrator(TransactionFrame transaction)
	{
		TransFrame2Integrator engine = new TransFrame2Integrator();
		return engine.transform(transaction);
	}
	

	
	/**
	 * Converts a human readable transaction type string (web, jdbc, ...) to an agent category id.
	 * 
	 * @param type
	 *            the string to convert to category id.
	 * @return the agent category id, or 0 if the type is empty or unknown.
	 */
	private static int typeToCatId(String type)
	{
		// The match is exact and case-sensitive, so "JDBC" logs an error and gives 0 while "jdbc"
		// gives 50. Both "mq" and "ibmmq" give 61.
		if (DoNotUseThisStrUtil.isEmpty(type))
		{
			return 0;
		}

		if("throwable".equals(type))
		{
			return 10;
		}		
		if("logging".equals(type))
		{
			return 15;
		}
		if ("web (http)".equals(type))
		{
			return 20;
		}
		if ("web (https)".equals(type))
		{
			return 21;
		}
		if ("ws (http)".equals(type))
		{
			return 22;
		}
		if ("ws (https)".equals(type))
		{
			return 23;
		}
		
		if ("rmi".equals(type))
		{
			return 30;
		}
		if ("rmi (http)".equals(type))
		{
			return 31;
		}
		if ("rmi (https)".equals(type))
		{
			return 32;
		}
		if ("ejb".equals(type))
		{
			return 40;
		}
		if ("jdbc".equals(type))
		{
			return 50;
		}
		if ("jms".equals(type))
		{
			return 60;
		}
		if ("mq".equals(type))
		{
			return 61;
		}
		if ("wps".equals(type))
		{
			return 120;
		}		
		if ("wm".equals(type))
		{
			return 62;
		}
		if ("bw".equals(type))
		{
			return 64;
		}
		if ("bw ws".equals(type))
		{
			return 65;
		}
		if ("bw ws (http)".equals(type))
		{
			return 66;
		}
		if ("bw ws (https)".equals(type))
		{
			return 67;
		}		
		if ("rest".equals(type))
		{
			return 24;
		}
		if ("LISA".equals(type))
		{
			return 90;
		}
		if("ibmmq".equals(type)){
			return 61;
		}

		Log.getLogger().error("Could not convert '" + type + "' to an agent category type");
		return 0;
	}

	/**
	 * A new instance is made on every call, so it is never null, and ticket methods do not depend
	 * on an agent client.
	 */
	private static TicketsClient getTicketsClient() {
		//TODO cache this instance somehow ?
		return new TicketsClient();
	}
	
	/**
	 * May return null; the absence is logged at info level on every call.
	 */
	private static AgentClient getAgentClient()
	{
		//TODO cache this instance somehow ?
		AgentClient client = AgentClient.getInstance();
		if (client == null)
		{
			Log.getLogger().info("There is no LISA Agent Client avaailable.  Pathfinder is disabled.");
		}
		return client;
	}
	
	/**
	 * Returns null when there is no agent client, and logs that at info level on every call.
	 */
	private static TransactionsClient getTransactionsClient()
	{
		AgentClient client = AgentClient.getInstance();
		if (client == null)
		{
			Log.getLogger().info("There is no LISA Agent Client avaailable.  Pathfinder is disabled.");
			return null;
		}
		
		return client.getTransactionClient();
	}
	
	/**
	 * Returns an empty list if the lookup throws.
	 */
	public static List getStatisticsForTicket(String ticketId)
	{
		List statistics = new ArrayList();
		try
		{
			statistics = getTicketsClient().getStatistics(ticketId);
		} catch (SQLException e)
		{
			Log.getLogger().error("Failed to retrieve statistics for ticket.", e);
		}
		return statistics;
	}

	/**
	 * Builds an agent id to display name map. A null or empty name falls back to machine plus id,
	 * so machine "host1" with id 42 becomes "host1(42)". The map is empty when no agent client
	 * exists or the lookup fails.
	 */
	public static Map<Long,String> getAgentNameMap()
	{
		Map<Long,String> result = new HashMap<Long,String>();
		Map agentMap = getPersistedAgents();
		Iterator itr = agentMap.keySet().iterator();
		while(itr.hasNext())
		{
			Long agentId = (Long)itr.next();
			IAgentInfo agentInfo = (IAgentInfo)agentMap.get(agentId);
			String name = agentInfo.getName();	
			if(	name==null || name.equals("") )
			{
				name = agentInfo.getMachine() + "(" + String.valueOf(agentId) + ")" ;
			}
			result.put(agentId, name);
		}
		
		return result;
	}
		
	/**
	 * Stays as the immutable empty map when there is no client or the SQL lookup fails; otherwise
	 * it holds the client's map keyed by Long agent id.
	 */
	private static Map getPersistedAgents()
	{
		Map agentMap = Collections.EMPTY_MAP;
		AgentClient client = getAgentClient();
		if (client == null)
		{
			return agentMap;
		}
		try
		{
			agentMap = client.getPersistedAgentInfos(null);
		} catch (SQLException e)
		{
			Log.getLogger().error("Failed to retrieve agent map.", e);
		}
		return agentMap;
	}
	
	/**
	 * The long id is boxed to Long for the map lookup. An agent is found only when a client
	 * existed, so the direct getInstance call below has a client to use. The console flag is
	 * cleared on the info before statistics are requested.
	 */
	public static List getStatisticsForAgent(long agentId, java.util.Date fromDate, java.util.Date toDate)
	{
		List statistics = Collections.EMPTY_LIST;
		IAgentInfo agentInfo = (IAgentInfo)getPersistedAgents().get(agentId);
		if (agentInfo != null)
		{
			agentInfo.setConsole(false);
			statistics = AgentClient.getInstance().getDiscoveryClient().getStatistics(agentInfo, fromDate, toDate);
		} else
		{
			Log.getLogger().warn("Could not find agent info for agent id = " + agentId);
		}
		return statistics;
	}

	/**
	 * Every listed field is overwritten, including with null arguments, and then saved. Null is
	 * returned when no ticket has that id. If the save throws, the ticket is still returned with
	 * the new values set.
	 */
	public static Ticket updateTicket(String ticketId, String component, String defectId, String description, String reporterEmail,
			int severity, int status, String title)
	{
		TicketsClient tc = new TicketsClient();
		Ticket ticket = null;
		try
		{
			ticket = tc.findTicketById(ticketId);
			if (ticket != null)
			{
				ticket.setComponent(component);
				ticket.setDefectId(defectId);
				ticket.setDescription(description);
				ticket.setReporterEmail(reporterEmail);
				ticket.setSeverity(severity);
				ticket.setStatus(status);
				ticket.setTitle(title);
				tc.updateTicket(ticket);
			}
		} catch (SQLException e)
		{
			Log.getLogger().error("Failed to update ticket.", e);
		}
		return ticket;
	}

	/**
	 * Returns null when the ticket is not found or the lookup throws; the thrown exception is not
	 * passed to the log.
	 */
	public static Ticket getTicket(String ticketId)
	{
		Ticket ticket = null;
		try
		{
			ticket = getTicketsClient().findTicketById(ticketId);
		} catch (SQLException e)
		{
			Log.getLogger().error("Failed to retrieve ticket for ticket_id = " + ticketId);
		}
		return ticket;
	}

	/**
	 * Never returns null: a missing screenshot or any SQL or IO failure yields an empty array.
	 */
	public static byte[] getScreenshotForTicket(String ticketId)
	{
		byte[] imageBytes = null;
		
		try
		{
			TicketsClient tc = new TicketsClient();
			Ticket ticket = tc.findTicketById(ticketId);
			imageBytes = tc.extractScreenshot(ticket);
		} catch (SQLException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
		if (imageBytes == null)
		{
			imageBytes = new byte[0];
		}

		return imageBytes;
	}

	public static String getUrlForTicket(String selectedId)
	{
		return TicketNotifier.getUrlForTicket(selectedId);
	}

	/**
	 * With no ticketId, the returned count is the size of the client's result list, and the
	 * requested page is cut from that list here. For example, 25 results with start 20 and
	 * entryCount 10 copy items 20 to 24, and start 30 copies nothing. With a ticketId, the count
	 * is 1 only if the ticket exists.
	 */
	public static int getTickets(List tickets, int start, int entryCount, java.sql.Date fromDate, java.sql.Date toDate, 
									int status, String ticketId,
						    		String defectId, String component, 
						    		String title, String customer, String reporter)
	{
		int totalCount = 0;
		try
		{
			if (ticketId == null || ticketId.equals(""))
			{
				List ts = getTicketsClient().getTickets(start, entryCount, fromDate, toDate, 
						status, ticketId, defectId, component, title, customer, reporter);
				totalCount = ts.size();
				if (tickets != null)
				{
					int lastIndex = Math.min(ts.size(), start + entryCount);
					tickets.addAll(ts.subList(Math.min(start, lastIndex), lastIndex));
				}
			} else
			{
				Ticket ticket = getTicketsClient().findTicketById(ticketId);
				if (ticket != null)
				{
					totalCount = 1;
					if (tickets != null)
					{
						tickets.add(ticket);
					}
				}
			}

		} catch (SQLException e)
		{
			Log.getLogger().error("Failed to retrieve tickets from TicketsClient", e);
		}
		return totalCount;
	}

	/**
	 * Concatenates the XML of every logged result set whose SQL text equals sqlStr exactly, within
	 * the component found for transactionId. The result is an empty string when no component or
	 * SQL matches.
	 */
	public static String getResultsforLoggedSql(String transactionId, String sqlStr)
	{
		StringWriter result = new StringWriter(1024);

		CompInfo compInfo = getTransactionFrame(transactionId);
		if(compInfo!=null)
		{
			Iterator itr = compInfo.getLoggedSqls().iterator();
			while(itr.hasNext())
			{
				LoggedSql ls = (LoggedSql)itr.next();
				if(ls.getSQL().equals(sqlStr))
				{
					Iterator itr2 = ls.getLoggedResultSets().iterator();
					while(itr2.hasNext())
					{
						LoggedResultSet lrs=(LoggedResultSet)itr2.next();
						lrs.writeXML(new PrintWriter(result));
					}
				}
			}
		}
		
		return result.toString();
	}
		
	
	/**
	 * True only when an agent client exists, pending server transactions flush without error and a
	 * JDBC connection opens. The connection is closed at once, and errors from closing are
	 * ignored.
	 */
	public static boolean checkPathfinderEnvironment()
	{
		boolean iAmOk=true;
		
		TransactionsClient client =  getTransactionsClient();
		if(client==null)
		{
			iAmOk=false;
		}
		else
		{
			Connection conn = null;
			try
			{
				// flush any extra transactions from the Bridge to the DB and then
				// make sure we can open a JDBC connection..
				client.flushServerTransactions();
				conn = PersistManager.getSafeConnection();
			}
			catch(JMSInvocationException e)
			{
				iAmOk=false;
			}
			catch(SQLException e)
			{
				iAmOk=false;
			}
			finally
			{
				if (conn != null)
				{
					try
					{
						conn.close();
					} catch (SQLException ignore) {}
				}
			}
		}
		
		return iAmOk;
	}
	
	
	/**
	 * Returns without writing anything when no agent client exists.
	 */
	public static void exportTransactions(List<String> transIds, OutputStream outputStream)
	{
		TransactionsClient client = getTransactionsClient();
		if (client == null)
		{
			return;
		}
		try
		{
			// Ids with no stored frame are skipped. An SQLException on any id aborts the whole
			// export before anything is written to the stream, as an IllegalStateException.
			List<TransactionFrame> list = new ArrayList<TransactionFrame>(transIds.size());
			for(Iterator<String> itr=transIds.iterator(); itr.hasNext();)
			{

				String id = itr.next();
				TransactionFrame frame = client.getTransactionTree2(id);
				if(frame!=null)
				{
					list.add(frame);
				}
			}
			
			ImportExport.doTransactionsExport(list, outputStream);
		} catch (SQLException e)
		{
			throw new IllegalStateException("Could not export transactions: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Appends converted imported transactions to list and rejected ones to skipped, both supplied
	 * by the caller. Each imported agent's guid is mapped to its name in agentMap, replacing any
	 * entry already there for that guid. persist is passed straight to the import.
	 */
	public static void importTransactions(List<CompInfo> list, List<CompInfo> skipped, Map<Long,String> agentMap, InputStream in, boolean persist)
	{
		List<TransactionFrame> result = new ArrayList<TransactionFrame>();
		List<TransactionFrame> ignored = new ArrayList<TransactionFrame>();
		
		Set<IAgentInfo> agents = new HashSet<IAgentInfo>();
		
		ImportExport.doTransactionsImport(result, ignored, agents, in, persist);
		
		for(Iterator<TransactionFrame> itr = result.iterator(); itr.hasNext();)
		{
			list.add(makeIntegrator(itr.next()).getCurTrans());
		}
		for(Iterator<TransactionFrame> itr = ignored.iterator(); itr.hasNext();)
		{
			skipped.add(makeIntegrator(itr.next()).getCurTrans());
		}
		for(Iterator<IAgentInfo> itr = agents.iterator(); itr.hasNext(); )
		{
			IAgentInfo ainfo = itr.next();
			agentMap.put(ainfo.getGuid(), ainfo.getName());
		}
	}

	public static String getSourceCodeForClass(long agentId, String className)
	{
		String sourceCode = null;
		try
		{
			AgentClient client = getAgentClient();
			IAgentInfo agentInfo = client == null ? null : client.getRemoteAgentInfo(agentId);
			// Returns null with no agent client, when the agent is unknown or the remote call fails.
			if(agentInfo!=null)
			{
				sourceCode =  client.getDiscoveryClient().getClassSrc(agentInfo, className, false);
			}
		} catch (JMSInvocationException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return sourceCode;
	}
	
	
}
