package com.obvelor.lisaint;

import com.obvelor.lisaint.utils.DoNotUseThisXMLUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base for all classes which integrate with LISA.
 * A participant should use a specific implementation of Integrator which is designed for their particular implementation.
 * <p/>
 * This class (and its descendants) are transported as XML.
 */
public class Integrator {
    // in non-daemon mode, this contains the sequence of events from one logical integration
    protected TransInfo curTrans;
    // list of events
    protected List<TransInfo> transactions = new ArrayList<TransInfo>(4);
    // arbitrary string attributes, which are sent both ways
    private Map<String, String> attributes = new HashMap<String, String>();
    // various settable properties
    private boolean logTrace;
    private boolean logCompContent;
    private boolean debug;

    /** XML element name */
    public static final String INTEGRATOR_TAG = "LisaInt";
    /** XML element name */
    public static final String VERSION = "ver";
    /** XML element name */
    public static final String ATTRIBS_TAG = "Attributes";
    /** XML element name */
    public static final String TRANSACTION_TAG = "Transaction";

    private static Logger LOGGER = Logger.getLogger("com.obvelor.lisaint.Integrator");
    /** do not serialize me */
    protected transient boolean immutable = false;

    // statics
    /**
     * Returns an integrator object based on this xml string (assumed to be a LisaInt doc).
     *
     * @param xml string
     * @return new integrator
     * @throws Exception on failure to parse xml
     */
    public static Integrator fromXML(String xml) throws Exception {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Attempting to construct new Integrator from xml: " + xml);

            // just validating for log purposes
            LOGGER.debug("Validating XML...");
            try {
                LOGGER.debug(DoNotUseThisXMLUtils.docToFormattedXML(DoNotUseThisXMLUtils.openXMLDocFromStrBuffer(xml)));
            } catch (Exception e) {
                LOGGER.warn("Probable corrupt XML: " + xml);
            }
        }

        // xml -> dom
        Document doc = DoNotUseThisXMLUtils.openXMLDocFromStrBuffer(xml);
        Element iel = doc.getDocumentElement();

        return fromXML(iel);
    }

    /**
     * Create an integrator from xml.
     *
     * @param iel element
     * @return new integrator
     */
    @SuppressWarnings("unchecked")
    public static Integrator fromXML(Element iel) {
        Integrator i = new Integrator();
        Element attribs = DoNotUseThisXMLUtils.findChildElement(iel, ATTRIBS_TAG);
        if (attribs != null) {
            DoNotUseThisXMLUtils.readIntoMap(attribs, i.attributes);
        }

        // xml -> integrator
        List transactions = DoNotUseThisXMLUtils.getChildNodeList(iel, TRANSACTION_TAG);
        Iterator it = transactions.iterator();
        while (it.hasNext()) {
            Element trans = (Element) it.next();
            i.curTrans = new TransInfo();
            i.curTrans.readXML(trans);
            i.transactions.add(i.curTrans);
        }

        i.immutable = true;
        return i;
    }


    /**
     * Ctor
     */
    public Integrator() {
    }

    /**
     * Begins a new event boundary and returns its container object.
     *
     * @param transID unique id for this event
     * @return Container which will receive trace tokens, processing stats, etc
     */
    public TransInfo startTransaction(String transID) {
        curTrans = new TransInfo(this, transID);
        transactions.add(curTrans);
        return curTrans;
    }

    /**
     * Convenience method.
     * Returns the most apropriate "current active" event,  and lazily creates if necessary.
     *
     * @return transinfo event container
     */
    public TransInfo getCurTrans() {
        if (curTrans == null) {
            if (transactions != null && transactions.size() > 0) {
                // fall back to the first transaction
                curTrans = transactions.get(0);
            } else {
                startTransaction("Unnamed Transaction");
            }
        }
        return curTrans;
    }

    /** Resets all events in this integrator, and sets the "curTrans" pointer to null. */
    public void reset() {
        curTrans = null;
        if (transactions != null) transactions.clear();
    }

    /**
     * Returns the full list of all transactions handled thus far by this Integrator.
     *
     * @return list of all transinfo event containers
     */
    public List<TransInfo> getTransactionList() {
        return transactions;
    }

    // setters / getters
    /**
     * Returns true if trace logging is on.
     *
     * @return returns true if logging trace
     */
    public boolean isLogTrace() {
        return logTrace;
    }

    /**
     * Setting this to true causes TransInfo to acccumulate invocation-level trace events.
     *
     * @param logTrace true to log trace
     */
    public void setLogTrace(boolean logTrace) {
        this.logTrace = logTrace;
    }

    /**
     * Returns true if debug logging is enabled.
     *
     * @return debug logging.
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * Enables/disables debug logging.
     *
     * @param debug debug logging on/off
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Logging flag for component flag
     *
     * @return true if logging components contents
     */
    public boolean isLogCompContent() {
        return logCompContent;
    }

    /**
     * Setting this to true informs integration layer methods to "fatten" the content of comp.response, comp.request, etc,
     * with more verbose content.
     *
     * @param logCompContent log component content
     */
    public void setLogCompContent(boolean logCompContent) {
        this.logCompContent = logCompContent;
    }

    /**
     * Puts an attribute.
     *
     * @param key   the key
     * @param value the value
     */
    public void putAttribute(String key, String value) {
        attributes.put(key, value);
    }

    /**
     * Returns the value of the attribute referenced by key, or null if it isn't found/set.
     *
     * @param key attribute key
     * @return attribute if found, or null otherwise
     */
    public String getAttribute(String key) {
        return attributes.get(key);
    }

    /**
     * Gets a boolean.  Returns default value if val is null.
     *
     * @param val string starting with Y or T for true
     * @param def default value
     * @return parsed boolean
     */
    public static boolean getBool(String val, boolean def) {
        if (val == null) {
            return def;
        } else {
            val = val.toUpperCase();
            return (val.startsWith("Y") || val.startsWith("T"));
        }
    }

    // utils
    /** simple usable toString */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(100);
        sb.append("Integrator of type ").append(getClass().getName()).append("  ");
        if (curTrans == null) {
            sb.append("no curTrans");
        } else {
            sb.append(curTrans.toString());
        }
        return sb.toString();
    }

    /** Gets the lisa integrator. */
    public String getLisaIntegrator() {
        return this.toXML();
    }

    // serialization
    /** serialization interface */
    public String toXML() {
        return toXML(true);
    }

    /**
     * Renders this integrator as xml.
     *
     * @param fullXMLDoc true to produce entire XML doc.
     * @return xml string of this object.
     */
    public String toXML(boolean fullXMLDoc) {
        StringWriter sw = new StringWriter(2048);
        PrintWriter pw = new PrintWriter(sw);

        if (fullXMLDoc) DoNotUseThisXMLUtils.streamXMLHeader(pw);
        DoNotUseThisXMLUtils.streamOpenTag(pw, INTEGRATOR_TAG, VERSION + "=\"1.0\"");

        // attributes
        if (attributes != null && attributes.size() > 0) {
            DoNotUseThisXMLUtils.streamOpenTag(pw, ATTRIBS_TAG);
            DoNotUseThisXMLUtils.streamMap(pw, attributes);
            DoNotUseThisXMLUtils.streamCloseTag(pw, ATTRIBS_TAG);
        }

        // TransInfo's
        Iterator i = transactions.iterator();
        while (i.hasNext()) {
            TransInfo ti = (TransInfo) i.next();
            DoNotUseThisXMLUtils.streamOpenTag(pw, TRANSACTION_TAG);
            ti.writeXML(pw);
            DoNotUseThisXMLUtils.streamCloseTag(pw, TRANSACTION_TAG);
        }

        DoNotUseThisXMLUtils.streamCloseTag(pw, INTEGRATOR_TAG);
        pw.flush();
        return sw.toString();
    }

    /**
     * The nicest possible representation of this current integrator
     *
     * @return the content of this Integrator object, outputted as easily readable xml.
     */
    public String toPrettyXML() {
        String raw = this.toXML();
        try {
            Document doc = DoNotUseThisXMLUtils.openXMLDocFromStrBuffer(raw);
            return DoNotUseThisXMLUtils.docToFormattedXML(doc);
        } catch (Exception e) {
            LOGGER.warn("Could not prettyPrint " + raw, e);
            return null;
        }
    }

    /** Sets the immutable flag. */
    public void setImmutable(boolean b) {
        this.immutable = b;
    }

} // :~
