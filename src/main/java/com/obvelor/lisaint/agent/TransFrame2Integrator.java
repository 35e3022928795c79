/*
 * Converts a TransactionFrame tree into an Integrator holding one TransInfo, whose CompInfo
 * children mirror the frame's children. The public transform first runs a
 * TransactionFrameCompressor over the frame. A private recursive transform then copies shared
 * fields into each node and fills name, type, request and response in a handler chosen by the
 * frame's numeric category. It also attaches logs, exceptions and SQL held by the compressor, then
 * recurses into the children. The compressor is instance state set per public call, and host names
 * for IP addresses are cached in a static map shared by all instances.
 */
package com.obvelor.lisaint.agent;

import com.obvelor.lisa.remote.lek.LEKEncoder;
import com.obvelor.lisa.remote.lek.LEKEvent;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisaint.CompInfo;
import com.obvelor.lisaint.Integrator;
import com.obvelor.lisaint.JvmInfo;
import com.obvelor.lisaint.LoggedMessage;
import com.obvelor.lisaint.LoggedSql;
import com.obvelor.lisaint.TransInfo;
import com.obvelor.lisaint.utils.DoNotUseThisStrUtil;
import com.obvelor.lisaint.utils.DoNotUseThisXMLUtils;
import com.obvelor.util.text.RegexUtil;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.regex.MatchResult;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Transforms a TransactionFrame into an Integrator.
 */
public class TransFrame2Integrator {

    private static Logger LOGGER = Logger.getLogger("com.obvelor.lisaint.agent.TransFrame2Integrator");

    /**
     * Divisor applied to frame durations: 2,500,000 becomes 2, since integer division truncates.
     */
    public static final int NANOS2MILLIS = 1000000;

    /**
     * Created anew by each public transform call and read by the private transform and
     * processRemoteJava, so those must not run before it is set.
     */
    private TransactionFrameCompressor compressor;


    /**
     * Conversion factory.
     *
     * @param frame to convert
     * @return Integrator
     */
    public Integrator transform(TransactionFrame frame) {
        // A fresh compressor per call keeps extra frame info from an earlier frame out of this
        // one, and it processes the whole tree before the recursive transform asks it for
        // per-frame data.
        compressor = new TransactionFrameCompressor();
        compressor.compressTransactionFrame(frame);

        // A null parent makes the recursive transform build a TransInfo rather than a plain
        // CompInfo, which is what makes this cast valid.
        TransInfo transInfo = (TransInfo) transform(frame, null);
        Integrator integrator = new Integrator();
        integrator.getTransactionList().add(transInfo);
        integrator.setImmutable(true);
        integrator.getCurTrans(); // fix up curTrans
        return integrator;
    }


    /**
     * Copy in items that are like for like. Then:
     * <ul>
     * <li>process per category</li>
     * <li>process log messages</li>
     * <li>process exceptions</li>
     * <li>process sql</li>
     * <li>process children comp infos</li>
     * </ul>
     *
     * @param frame    to convert
     * @param parent = parent comp info
     * @return CompInfo
     */
    private CompInfo transform(TransactionFrame frame, CompInfo parent) {
        CompInfo cInfo;
        // Only the root node, called with no parent, becomes a TransInfo and has LEK events
        // interpreted; every descendant is a plain CompInfo.
        if (parent != null)
            cInfo = new CompInfo();
        else
            cInfo = new TransInfo();

        cInfo.setUnqiueId(frame.getFrameId());
        cInfo.setTransactionid(frame.getTransactionId());
        cInfo.setMethod(frame.getMethod());
        cInfo.setAgentId(frame.getAgentGuid()); // whose jvm was it on?
        cInfo.setClassName(frame.getClassName());
        cInfo.setState(frame.getState());

        // Addresses are normalised to sender and receiver: for an outgoing frame the local host
        // sends, for an incoming one the remote host does, and a frame that is neither leaves both
        // unset.
        if (frame.isOutgoing()) {
            cInfo.setOutboundAddress(getHostName(frame.getLocalIP()));
            cInfo.setReceivingAddress(getHostName(frame.getRemoteIP()));
        } else if (frame.isIncoming()) {
            cInfo.setOutboundAddress(getHostName(frame.getRemoteIP()));
            cInfo.setReceivingAddress(getHostName(frame.getLocalIP()));
        }

        cInfo.setStartTime(frame.getTime());
        // End time is start plus the scaled clock duration, so time 1000 with duration 2,500,000
        // gives 1002.
        cInfo.setEndTime(frame.getTime() + (frame.getClockDuration()/ NANOS2MILLIS));

        cInfo.setJvmInfo(getJvmProps(frame));

        if (cInfo instanceof TransInfo)
            interpretLEKInfo((TransInfo) cInfo, frame);

        // Several categories share a handler: 30 to 32 and 40 use the same one with an ejb flag
        // that is true only for 40, and every unlisted category goes to processUnknownType, which
        // sets no type.
        switch (frame.getCategory()) {
            case 20:
            case 21:
                processWebTrans(cInfo, frame);
                break;
            case 22:
            case 23:
                processWSTrans(cInfo, frame);
                break;
            case 24:
                processRestTrans(cInfo, frame);
                break;
            case 30:
            case 31:
            case 32:
            case 40:
                processRemoteJava(cInfo, frame, (frame.getCategory() == 40));
                break;
            case 60:
                processJms(cInfo, frame);
                break;
            case 62:
                processWebMethods(cInfo, frame);
                break;
            case 61:
                processMQ(cInfo, frame);
                break;
            case 65:
            case 66:
            case 67:
                processBusinessWorksWebService(cInfo, frame);
                break;
            case 90: // LISA Client
                processClient(cInfo, frame);
                break;
            case 120:
                processWebsphereProcessServer(cInfo, frame);
                break;
            default: //OTHER
                processUnknownType(cInfo, frame);
                break;
        }

        // When no extra info exists for this frame id, the log, exception and SQL steps are
        // skipped.
        ExtraFrameInfo efi = compressor.getExtraInfo(frame.getFrameId(), true);
        if (efi != null) {
            processLogMessages(cInfo, efi);
            processException(cInfo, efi);
            processSql(cInfo, efi);
        }

        cInfo.setParent(parent); // might be null!
        // Children are converted depth first with this node as their parent, so each child's
        // subtree is complete before it is added here.
        List<TransactionFrame> children = frame.getChildren();
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                TransactionFrame tf = children.get(i);
                CompInfo ci = transform(tf, cInfo);
                cInfo.addChild(ci);
            }
        }
        // Runs after the children are attached because it writes into the whole subtree.
        calculateTotalExecutionTime(cInfo);
        cInfo.finished();


        return cInfo;
    }

    /**
     * Gives this node and every descendant this node's own end minus start. Each recursive
     * transform call does this for its subtree and its parent runs later, so the root's value
     * overwrites all others: a root spanning 0 to 500 with a child spanning 100 to 200 leaves both
     * at 500.
     */
    private void calculateTotalExecutionTime(CompInfo compInfo) {
        long pathExecutionTime =0;
        pathExecutionTime+= compInfo.getEndTime() - compInfo.getStartTime();
        compInfo.setTotalExecutionTime(pathExecutionTime);
        setTotalExecutionTimeForChildren(compInfo.getChildren(), pathExecutionTime);

    }

    /**
     * Recursion relies on getChildren returning a list, possibly empty, at every level.
     */
    private void setTotalExecutionTimeForChildren(List<CompInfo> list, long pathExecutionTime) {
        for (int i = 0; i < list.size(); i++) {
            CompInfo ci = list.get(i);
            ci.setTotalExecutionTime(pathExecutionTime);
            setTotalExecutionTimeForChildren(ci.getChildren(), pathExecutionTime);
        }
    }


    private void processUnknownType(CompInfo cInfo, TransactionFrame frame) {
        LOGGER.info("Got a category we didn't expect: " + frame.getCategory() + ", we won't know request/response...");
        cInfo.setName(frame.getFrameId()); // as good as any mash up?
        cInfo.setRequest(frame.getRequest());
        cInfo.setResponse(frame.getResponse());
    }

    /**
     * Reuses the HTTP handling and then overwrites its type, so these two calls must stay in this
     * order.
     */
    private void processRestTrans(CompInfo cInfo, TransactionFrame frame) {
        processWebTrans(cInfo, frame);
        cInfo.setType("rest");
    }

    private void processWebTrans(CompInfo cInfo, TransactionFrame frame) {
        String url = extractURLFromHTTP(frame);
        cInfo.setName(url);
        cInfo.setType("http");
        // For HTTP nodes the request field holds the frame state, passed through
        // DoNotUseThisStrUtil.safeString, while the frame's raw request goes into compContent.
        cInfo.setRequest(DoNotUseThisStrUtil.safeString(frame.getState()));
        cInfo.setResponse(frame.getResponse()); //  don't compress here!
        cInfo.setCompContent(frame.getRequest());
    }

    static String extractURLFromHTTP(TransactionFrame frame) {
        String url = "Unknown URL";

        try {
            if (frame == null || frame.getState() == null ||
                    frame.getState().length() == 0) {
                return url;
            }

            Document document = DoNotUseThisXMLUtils.openXMLDocFromStrBuffer(frame.getState());
            Element element = document.getDocumentElement();
            url = DoNotUseThisStrUtil.safeString(DoNotUseThisXMLUtils.findChildGetItsText(element, "Url"));

            int idx = url.indexOf("://");
            if (idx != -1) {
                idx = url.indexOf("/", idx + 3);
                if (idx != -1) {
                    url = url.substring(idx, url.length());
                }
            }
            idx = url.indexOf("?");
            if (idx != -1) {
                url = url.substring(0, idx);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to retrieve URL value from transactionFrame.state.", e);
        }

        return url;
    }

    private void processWSTrans(CompInfo cInfo, TransactionFrame frame) {
        setName(cInfo, frame);
        cInfo.setType("ws");
        cInfo.setRequest(frame.getRequest());
        cInfo.setResponse(frame.getResponse());
    }

    /**
     * Prefers the text of the first ProcessName element anywhere in the state XML, then the
     * extracted URL plus method, such as /svc/Orders.invoke. An empty state or a parse failure
     * falls back to the transaction id.
     */
    private void setName(CompInfo info, TransactionFrame frame) {
        String service = null;
        try {
            String state = frame.getState();
            if (state != null && state.length() > 0) {
                Document document = DoNotUseThisXMLUtils.openXMLDocFromStrBuffer(state);
                Element element = document.getDocumentElement();
                NodeList nodes = element.getElementsByTagName("ProcessName");
                if (nodes != null && nodes.getLength() > 0) {
                    Element nameElement = (Element) nodes.item(0);
                    service = DoNotUseThisXMLUtils.getChildText(nameElement);
                } else {
                    service = extractURLFromHTTP(frame) + "." + frame.getMethod();
                }
            } else {
                service = frame.getTransactionId(); // best we can do!		
            }
        } catch (IOException e) {
            service = frame.getTransactionId(); // best we can do!		
        } catch (SAXException e) {
            service = frame.getTransactionId(); // best we can do!		
        } catch (ParserConfigurationException e) {
            service = frame.getTransactionId(); // best we can do!		
        }
        info.setName(service);
    }


    /**
     * For EJB and RMI calls the name is the short class name plus method, and an empty response is
     * replaced by the frame's result.
     */
    private void processRemoteJava(CompInfo cInfo, TransactionFrame frame, boolean ejb) {

        cInfo.setName(makeJavaName(frame));

        cInfo.setType(ejb ? "ejb" : "rmi");
        cInfo.setCompContent(frame.getRequest()); // might be null!
        cInfo.setRequest(compressor.makeJavaCall(frame)); // wraps the request with the method call
        cInfo.setResponse(DoNotUseThisStrUtil.isEmpty(frame.getResponse()) ? frame.getResult() : frame.getResponse());
    }


    /**
     * Drops the package, so a.b.OrderBean with method place gives OrderBean.place; null parts
     * become the placeholders Class and method.
     */
    private String makeJavaName(TransactionFrame frame) {
        String cls = frame.getClassName() == null ? "Class" : frame.getClassName(); // safeString(null) makes "null"
        String method = frame.getMethod() == null ? "method" : frame.getMethod(); // safeString(null) makes "null"
        int idx = cls.lastIndexOf(".");
        if (idx != -1)
            cls = cls.substring(idx + 1, cls.length());
        return cls + "." + method;

    }

    /**
     * Looks for a name attribute on a JmsMessage root, then on a JMS root. The transaction id is
     * used when both are empty, when the state is empty, or when evaluation throws. An empty
     * request is replaced by the response.
     */
    private void processJms(CompInfo cInfo, TransactionFrame frame) {
        cInfo.setType("jms");
        try {
            XPathFactory xPathFactory = XPathFactory.newInstance();
            XPath xPath = xPathFactory.newXPath();
            String name = null;
            if ((frame.getState() != null) && (frame.getState().length() > 0)) {
                name = xPath.evaluate("/JmsMessage/@name", new InputSource(new StringReader(frame.getState())));
                if (name == null || name.equals("")) {
                    // "history" node
                    name = xPath.evaluate("/JMS/@name", new InputSource(new StringReader(frame.getState())));
                }
            }
            if (name == null || name.equals(""))
                // best estimate
                name = frame.getTransactionId();
            cInfo.setName(name);
        } catch (Exception e) {
            cInfo.setName(frame.getTransactionId()); // last resort
        }
        cInfo.setRequest(DoNotUseThisStrUtil.isEmpty(frame.getRequest()) ? frame.getResponse() : frame.getRequest());
    }

    /**
     * The service name read from the root's child text also keys two LISA properties, so service
     * orders.submit yields is-pipeline-in-orders.submit holding the request. If parsing throws,
     * the transaction id is used.
     */
    private void processWebMethods(CompInfo cInfo, TransactionFrame frame) {
        cInfo.setType("wmis");
        String service;
        try {
            Document document = DoNotUseThisXMLUtils.openXMLDocFromStrBuffer(frame.getState());
            Element element = document.getDocumentElement();
            service = DoNotUseThisXMLUtils.getChildText(element);
        } catch (Exception e) {
            service = frame.getTransactionId(); // best we can do!		
        }

        cInfo.setName(service);
        cInfo.setRequest(frame.getRequest());
        cInfo.setResponse(frame.getResponse());
        // adds LISA properties like this: is-pipeline-in-<service>
        cInfo.setLISAProp("is-pipeline-in-" + service, frame.getRequest());
        cInfo.setLISAProp("is-pipeline-out-" + service, frame.getResponse());
    }


    private void processBusinessWorksWebService(CompInfo cInfo, TransactionFrame frame) {
        cInfo.setType("bw ws");
        setName(cInfo, frame);
        cInfo.setRequest(frame.getRequest());
        cInfo.setResponse(frame.getResponse());
    }

    /**
     * Builds the name as operation-host-queueManager-queue, such as PUT-mqhost-QM1-ORDERS, and a
     * missing XML element gives an empty segment because XPath string() yields an empty string. A
     * null state makes StringReader throw inside the try, so the transaction id is used.
     */
    private void processMQ(CompInfo cInfo, TransactionFrame frame) {
        cInfo.setType("ibmmq");
        try {
            XPathFactory xPathFactory = XPathFactory.newInstance();
            XPath xPath = xPathFactory.newXPath();

            String hostName = xPath.evaluate("string(/MQMessage/QueueConnection/Host)", new InputSource(new StringReader(frame.getState())));
            String queueManagerName = xPath.evaluate("string(/MQMessage/QueueConnection/QueueManager)", new InputSource(new StringReader(frame.getState())));
            String queueName = xPath.evaluate("string(/MQMessage/QueueConnection/Queue)", new InputSource(new StringReader(frame.getState())));
            String operation = frame.getMethod() == null ? "" : frame.getMethod().trim();
            cInfo.setName(operation + "-" + hostName + "-" + queueManagerName + "-" + queueName);
        } catch (Exception e) {
            cInfo.setName(frame.getTransactionId()); // last resort
        }

        cInfo.setRequest(frame.getRequest());
        cInfo.setResponse(frame.getResponse());
    }

    private void processWebsphereProcessServer(CompInfo cInfo, TransactionFrame frame) {
        cInfo.setType("ibmwps");

        try {
            // Reads the state already copied into cInfo at the start of transform and takes the
            // first name attribute of any tag; with no match the name is left as it was.
            MatchResult mr = RegexUtil.findMatchResult("<[^>]* name=\"([^\"]*)\"", cInfo.getState());

            if ((mr != null) && (mr.group(1)  != null)) {
                cInfo.setName(mr.group(1));
            }
        } catch (Exception e) {
            cInfo.setName(frame.getTransactionId()); // last resort
        }

        cInfo.setRequest(frame.getRequest());
        cInfo.setResponse(frame.getResponse());
    }

    private void processClient(CompInfo cInfo, TransactionFrame frame) {
        cInfo.setType("LISA");
        cInfo.setName("LISA");
        cInfo.setRequest(frame.getRequest()); // LISA probably wouldn't be the action,
        cInfo.setResponse(frame.getResponse()); // but for reporting sakes, listen while we can
    }


    /*
     * Decode lek string into events and run the event code
     * 
     * @param cInfo
     * @param frame
     */
    private static void interpretLEKInfo(TransInfo cInfo, TransactionFrame frame) {
        // Only frames carrying LEK info are decoded. Each event's non-empty next value overrides
        // the forced node, so the last such event wins. Event id 14 stores a key and value as a
        // LISA property, ids 21 and 41 are sent on as test events, and the rest are ignored.
        String lek = frame.getLekInfo();
        if (DoNotUseThisStrUtil.isEmpty(lek)) return;
        List<LEKEvent> events = LEKEncoder.decode(frame);
        for (int i = 0; i < events.size(); i++) {
            LEKEvent event = events.get(i);
            if (!DoNotUseThisStrUtil.isEmpty(event.getNext())) cInfo.setForcedNode(event.getNext());
            switch (event.getEvtId()) {
                case 14: {
                    cInfo.setLISAProp(event.getKey(), event.getValue());
                    break;
                }
                case 21:
                case 41: // fall through
                {
                    cInfo.sendLISATestEvent(event.getEvtId(), event.getMsg(), "");
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    private void processException(CompInfo ci, ExtraFrameInfo efi) {
        ci.getExceptionList().addAll(efi.getExceptions());
    }

    private void processSql(CompInfo ci, ExtraFrameInfo efi) {
        List<LoggedSql> sqls = efi.getSqls();
        if (sqls == null || sqls.size() == 0) return;
        for (LoggedSql sql : sqls) {
            ci.addLoggedSql(sql);
        }
    }

    private void processLogMessages(CompInfo cInfo, final ExtraFrameInfo efi) {
        List<LoggedMessage> logs = efi.getLogs();
        if (logs == null || logs.size() == 0) return;
        for (LoggedMessage log : logs) {
            cInfo.addLogMessage(log.getLogger(), log.getLevel(), log.getMessage());
        }
    }

    private JvmInfo getJvmProps(TransactionFrame frame) {
        JvmInfo jvmInfo = new JvmInfo(true);
        jvmInfo.setThreadName(frame.getThreadName());
        jvmInfo.setHostname(getHostName(frame.getLocalIP()));
        jvmInfo.setThreadCpuTimeMillis(frame.getCpuDuration() / NANOS2MILLIS);
        jvmInfo.setWallclockMillis(frame.getClockDuration() / NANOS2MILLIS);
        if (frame.getClockDuration() == 0) {
            jvmInfo.setThreadCpuUtilizationPercent(0); // div by zero
        } else {
            // CPU share is CPU time over clock time as a whole percent, so 3,000,000 over
            // 4,000,000 gives 75. It is capped at 100, and the branch above sets 0 when the clock
            // duration is zero.
            double cpuPercent = ((double) frame.getCpuDuration() / frame.getClockDuration()) * 100;
            int threadCpuPercent = Math.min((int) cpuPercent, 100); // cap it!
            jvmInfo.setThreadCpuUtilizationPercent(threadCpuPercent);
        }
        return jvmInfo;
    }

    /**
     * Shared by all instances and filled only by successful reverse lookups.
     */
    private static HashMap<String, String> ip2nameCache = new HashMap<String, String>();

    /**
     * Only dotted four-part addresses are looked up; anything else, including null, is returned
     * unchanged. Each part is cast to a byte, so 200 becomes -56, which InetAddress reads as the
     * unsigned octet 200. A failed lookup returns "unknown" and is not cached, so it is retried on
     * the next call.
     */
    private static String getHostName(String addr) {
        String host = ip2nameCache.get(addr);
        if (host != null)
            return host;
        try {
            String[] byteStrings = DoNotUseThisStrUtil.safeString(addr).split("\\.");
            if (byteStrings.length != 4)
                return addr; // bad
            byte[] bytes = new byte[4];
            for (int i = 0; i < 4; i++) {
                bytes[i] = (byte) (Integer.parseInt(byteStrings[i]));
            }
            host = InetAddress.getByAddress(bytes).getHostName();
            ip2nameCache.put(addr, host);
        } catch (UnknownHostException ex) {
            host = "unknown";
        }
        return host;
    }
}
