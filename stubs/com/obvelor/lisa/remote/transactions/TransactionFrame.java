/*
 * Stand-in for the registry's client library class com.obvelor.lisa.remote.transactions.TransactionFrame:
 * one frame of a transaction that an agent recorded (a call with its data), linked to its parent and
 * children. Written from its callers; holds only the data they get and set.
 *
 * XML form (read by fromXML, written by toXML; no XML header):
 *
 *   <TransactionFrame>
 *     <frameId>f1</frameId> <category>60</category> <state>&lt;JmsMessage .../&gt;</state> ...
 *     <children>
 *       <TransactionFrame>...</TransactionFrame>
 *     </children>
 *   </TransactionFrame>
 *
 * One child element per field, named like the field, holding its value as text (escaped or CDATA).
 * A missing element leaves the field at its default (null, 0, false); an empty element is "".
 * Fields: frameId, parentId, transactionId, agentGuid, category, className, method, state, request,
 * response, result, argumentsString, lekInfo, localIP, localPort, remoteIP, remotePort, threadName,
 * time (ms), clockDuration (ns), cpuDuration (ns), outgoing, incoming, annotatedRemote, implementor.
 * toXML leaves out null strings, zero numbers and false flags. Nested frames get their parent set;
 * a child without a parentId element gets the parent's frameId.
 */
package com.obvelor.lisa.remote.transactions;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class TransactionFrame
{
    private String frameId;
    private String parentId;
    private String transactionId;
    private long agentGuid;
    private int category;
    private String className;
    private String method;
    private String state;
    private String request;
    private String response;
    private String result;
    private String argumentsString;
    private String lekInfo;
    private String localIP;
    private int localPort;
    private String remoteIP;
    private int remotePort;
    private String threadName;
    private long time;
    private long clockDuration;
    private long cpuDuration;
    private boolean outgoing;
    private boolean incoming;
    private boolean annotatedRemote;
    private boolean implementor;

    private TransactionFrame parent;
    private List<TransactionFrame> children = new ArrayList<TransactionFrame>();

    /**
     * @param stampTime
     *            true sets the frame's time to the current time in ms.
     */
    public TransactionFrame(boolean stampTime)
    {
        if (stampTime)
        {
            time = System.currentTimeMillis();
        }
    }

    /**
     * Reads the frame tree of a document whose root element is a TransactionFrame.
     *
     * @throws IllegalArgumentException
     *             when the text is not well-formed XML.
     */
    public static TransactionFrame fromXML(String xml)
    {
        try
        {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            return fromXML(root);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Not a TransactionFrame document: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the frame tree of a TransactionFrame element.
     */
    public static TransactionFrame fromXML(Element e)
    {
        TransactionFrame f = new TransactionFrame(false);
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (!(n instanceof Element))
            {
                continue;
            }
            String name = n.getNodeName();
            if ("children".equals(name))
            {
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
                {
                    if (c instanceof Element)
                    {
                        TransactionFrame child = fromXML((Element) c);
                        child.setParent(f);
                        f.children.add(child);
                    }
                }
                continue;
            }
            String v = n.getTextContent();
            if ("frameId".equals(name)) f.frameId = v;
            else if ("parentId".equals(name)) f.parentId = v;
            else if ("transactionId".equals(name)) f.transactionId = v;
            else if ("agentGuid".equals(name)) f.agentGuid = Long.parseLong(v.trim());
            else if ("category".equals(name)) f.category = Integer.parseInt(v.trim());
            else if ("className".equals(name)) f.className = v;
            else if ("method".equals(name)) f.method = v;
            else if ("state".equals(name)) f.state = v;
            else if ("request".equals(name)) f.request = v;
            else if ("response".equals(name)) f.response = v;
            else if ("result".equals(name)) f.result = v;
            else if ("argumentsString".equals(name)) f.argumentsString = v;
            else if ("lekInfo".equals(name)) f.lekInfo = v;
            else if ("localIP".equals(name)) f.localIP = v;
            else if ("localPort".equals(name)) f.localPort = Integer.parseInt(v.trim());
            else if ("remoteIP".equals(name)) f.remoteIP = v;
            else if ("remotePort".equals(name)) f.remotePort = Integer.parseInt(v.trim());
            else if ("threadName".equals(name)) f.threadName = v;
            else if ("time".equals(name)) f.time = Long.parseLong(v.trim());
            else if ("clockDuration".equals(name)) f.clockDuration = Long.parseLong(v.trim());
            else if ("cpuDuration".equals(name)) f.cpuDuration = Long.parseLong(v.trim());
            else if ("outgoing".equals(name)) f.outgoing = Boolean.parseBoolean(v.trim());
            else if ("incoming".equals(name)) f.incoming = Boolean.parseBoolean(v.trim());
            else if ("annotatedRemote".equals(name)) f.annotatedRemote = Boolean.parseBoolean(v.trim());
            else if ("implementor".equals(name)) f.implementor = Boolean.parseBoolean(v.trim());
        }
        for (TransactionFrame child : f.children)
        {
            if (child.parentId == null)
            {
                child.parentId = f.frameId;
            }
        }
        return f;
    }

    /**
     * Writes this frame and its children as one TransactionFrame element, in the form fromXML reads.
     */
    public String toXML()
    {
        StringBuilder b = new StringBuilder(256);
        b.append("<TransactionFrame>");
        text(b, "frameId", frameId);
        text(b, "parentId", parentId);
        text(b, "transactionId", transactionId);
        number(b, "agentGuid", agentGuid);
        number(b, "category", category);
        text(b, "className", className);
        text(b, "method", method);
        text(b, "state", state);
        text(b, "request", request);
        text(b, "response", response);
        text(b, "result", result);
        text(b, "argumentsString", argumentsString);
        text(b, "lekInfo", lekInfo);
        text(b, "localIP", localIP);
        number(b, "localPort", localPort);
        text(b, "remoteIP", remoteIP);
        number(b, "remotePort", remotePort);
        text(b, "threadName", threadName);
        number(b, "time", time);
        number(b, "clockDuration", clockDuration);
        number(b, "cpuDuration", cpuDuration);
        flag(b, "outgoing", outgoing);
        flag(b, "incoming", incoming);
        flag(b, "annotatedRemote", annotatedRemote);
        flag(b, "implementor", implementor);
        if (!children.isEmpty())
        {
            b.append("<children>");
            for (TransactionFrame child : children)
            {
                b.append(child.toXML());
            }
            b.append("</children>");
        }
        b.append("</TransactionFrame>");
        return b.toString();
    }

    private static void text(StringBuilder b, String name, String value)
    {
        if (value == null)
        {
            return;
        }
        b.append('<').append(name).append('>');
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c == '&') b.append("&amp;");
            else if (c == '<') b.append("&lt;");
            else if (c == '>') b.append("&gt;");
            else if (c == '\r') b.append("&#13;");
            else b.append(c);
        }
        b.append("</").append(name).append('>');
    }

    private static void number(StringBuilder b, String name, long value)
    {
        if (value != 0)
        {
            text(b, name, String.valueOf(value));
        }
    }

    private static void flag(StringBuilder b, String name, boolean value)
    {
        if (value)
        {
            text(b, name, "true");
        }
    }

    public String getFrameId() { return frameId; }
    public void setFrameId(String frameId) { this.frameId = frameId; }

    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }

    public String getTransactionId() { return transactionId; }
    public void setTransactionId(String transactionId) { this.transactionId = transactionId; }

    public long getAgentGuid() { return agentGuid; }
    public void setAgentGuid(long agentGuid) { this.agentGuid = agentGuid; }

    public int getCategory() { return category; }
    public void setCategory(int category) { this.category = category; }

    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }

    public String getMethod() { return method; }
    public void setMethod(String method) { this.method = method; }

    public String getState() { return state; }
    public void setState(String state) { this.state = state; }

    public String getRequest() { return request; }
    public void setRequest(String request) { this.request = request; }

    public String getResponse() { return response; }
    public void setResponse(String response) { this.response = response; }

    public String getResult() { return result; }
    public void setResult(String result) { this.result = result; }

    public String getArgumentsString() { return argumentsString; }
    public void setArgumentsString(String argumentsString) { this.argumentsString = argumentsString; }

    public String getLekInfo() { return lekInfo; }
    public void setLekInfo(String lekInfo) { this.lekInfo = lekInfo; }

    public String getLocalIP() { return localIP; }
    public void setLocalIP(String localIP) { this.localIP = localIP; }

    public int getLocalPort() { return localPort; }
    public void setLocalPort(int localPort) { this.localPort = localPort; }

    public String getRemoteIP() { return remoteIP; }
    public void setRemoteIP(String remoteIP) { this.remoteIP = remoteIP; }

    public int getRemotePort() { return remotePort; }
    public void setRemotePort(int remotePort) { this.remotePort = remotePort; }

    public String getThreadName() { return threadName; }
    public void setThreadName(String threadName) { this.threadName = threadName; }

    /** Start time in ms. */
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }

    /** Wall clock duration in ns. */
    public long getClockDuration() { return clockDuration; }
    public void setClockDuration(long clockDuration) { this.clockDuration = clockDuration; }

    /** CPU duration in ns. */
    public long getCpuDuration() { return cpuDuration; }
    public void setCpuDuration(long cpuDuration) { this.cpuDuration = cpuDuration; }

    public boolean isOutgoing() { return outgoing; }
    public void setOutgoing(boolean outgoing) { this.outgoing = outgoing; }

    public boolean isIncoming() { return incoming; }
    public void setIncoming(boolean incoming) { this.incoming = incoming; }

    public boolean isAnnotatedRemote() { return annotatedRemote; }
    public void setAnnotatedRemote(boolean annotatedRemote) { this.annotatedRemote = annotatedRemote; }

    public boolean isImplementor() { return implementor; }
    public void setImplementor(boolean implementor) { this.implementor = implementor; }

    public TransactionFrame getParent() { return parent; }
    public void setParent(TransactionFrame parent) { this.parent = parent; }

    /** Never null; the list itself is changed by callers. */
    public List<TransactionFrame> getChildren() { return children; }
}
