/*
 * Stand-in for the registry's client library class com.obvelor.lisa.remote.utils.ImportExport: moves
 * stored transactions between registries as one plain XML document,
 *
 *   <Transactions>
 *     <Agent guid="1" name="agent" machine="host"/>   (the agents of the frames, as the sink knows them)
 *     <TransactionFrame>...</TransactionFrame>         (a frame tree, TransactionFrame.toXML)
 *   </Transactions>
 */
package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ImportExport
{
    /** Writes the frame trees and their agents to out (UTF-8), which stays open. */
    public static void doTransactionsExport(List<TransactionFrame> frames, OutputStream out)
    {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Transactions>\n");
        Set<Long> guids = new HashSet<Long>();
        for (TransactionFrame frame : frames)
        {
            collectAgents(frame, guids);
        }
        try (Connection conn = PersistManager.getSafeConnection())
        {
            for (IAgentInfo agent : PersistManager.agents(conn, null, null).values())
            {
                if (guids.contains(agent.getGuid()))
                {
                    xml.append("<Agent guid=\"").append(agent.getGuid()).append("\" name=\"").append(escape(agent.getName()))
                        .append("\" machine=\"").append(escape(agent.getMachine())).append("\"/>\n");
                }
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Could not read the agents: " + e.getMessage(), e);
        }
        for (TransactionFrame frame : frames)
        {
            xml.append(frame.toXML()).append('\n');
        }
        xml.append("</Transactions>\n");
        try
        {
            out.write(xml.toString().getBytes("UTF-8"));
            out.flush();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private static void collectAgents(TransactionFrame frame, Set<Long> guids)
    {
        guids.add(frame.getAgentGuid());
        for (TransactionFrame child : frame.getChildren())
        {
            collectAgents(child, guids);
        }
    }

    private static String escape(String s)
    {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /**
     * Reads a document of doTransactionsExport into result and agents. With persist, it stores the
     * agents it does not know and each tree none of whose frames is stored; the other trees go to
     * ignored.
     */
    public static void doTransactionsImport(List<TransactionFrame> result, List<TransactionFrame> ignored,
                                            Set<IAgentInfo> agents, InputStream in, boolean persist)
    {
        try
        {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            List<IAgentInfo> docAgents = new ArrayList<IAgentInfo>();
            List<TransactionFrame> frames = new ArrayList<TransactionFrame>();
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
            {
                if ("Agent".equals(n.getNodeName()))
                {
                    Element e = (Element) n;
                    docAgents.add(new IAgentInfo.AgentInfo(Long.parseLong(e.getAttribute("guid")),
                        e.getAttribute("name"), e.getAttribute("machine")));
                }
                else if ("TransactionFrame".equals(n.getNodeName()))
                {
                    frames.add(TransactionFrame.fromXML((Element) n));
                }
            }
            agents.addAll(docAgents);
            if (!persist)
            {
                result.addAll(frames);
                return;
            }
            try (Connection conn = PersistManager.getSafeConnection())
            {
                for (IAgentInfo agent : docAgents)
                {
                    PersistManager.storeAgent(conn, agent);
                }
                for (TransactionFrame frame : frames)
                {
                    if (PersistManager.anyStored(conn, frame))
                    {
                        ignored.add(frame);
                    }
                    else
                    {
                        PersistManager.storeTree(conn, frame);
                        result.add(frame);
                    }
                }
            }
        }
        catch (ParserConfigurationException | SAXException | IOException | SQLException e)
        {
            throw new IllegalStateException("Could not import transactions: " + e.getMessage(), e);
        }
    }
}
