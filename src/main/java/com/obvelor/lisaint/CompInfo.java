package com.obvelor.lisaint;

import com.obvelor.lisaint.utils.DoNotUseThisXMLUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Container for all LISA event details nested within a LisaMonitor.open..	close block.
 * Participants publish information into the current CompInfo.
 * This class should not be referenced directly by participant code.
 * <p/>
 * Supports: response, method, url, request, event, etc.
 */
public class CompInfo extends LisaCollector {

    /** single comp may have multiple (i.e. arrays of) children comps */
    private CompInfo currentComp;

    /** XML element name */
    public static final String COMP_INFO = "CompInfo";

    private static Logger LOGGER = Logger.getLogger("com.obvelor.lisaint.CompInfo");

    /** ctor */
    public CompInfo() {
    }

    /**
     * Ctor which sets component name.
     *
     * @param compName name.
     */
    CompInfo(String compName) {
        super(null, compName);
    }

    /**
     * Ctor which sets component name.
     *
     * @param compName   name.
     * @param parentComp parent, if any, else null
     */
    private CompInfo(CompInfo parentComp, String compName) {
        super(parentComp, compName);
    }

    /**
     * Creates (and adds) a child component to this component; sets it as current.
     *
     * @return newly created child component (which is also made current, if not already).
     */
    public CompInfo newChildComp(String name) {
        CompInfo child = new CompInfo(this, name);
        getChildren().add(child);
        this.setCurrentComp(child);
        return child;
    }

    /**
     * Returns the currently active Component (or this one, if nothing is descendant of this one).
     *
     * @return returns current comp info
     */
    public CompInfo getCurrentComp() {
        CompInfo ret = (currentComp == null ? this : currentComp);
        if (LOGGER.isDebugEnabled()) LOGGER.debug("getCurrentComp:" + ret);
        return ret;
    }

    /**
     * Sets the CompInfo descendant of this one which is currently active.
     *
     * @param currentComp requested comp
     */
    void setCurrentComp(CompInfo currentComp) {
        this.currentComp = currentComp;
        if (LOGGER.isDebugEnabled()) LOGGER.debug("setCurrentComp:" + currentComp);
    }

    /**
     * Returns a list of all responses from this comp, and nested comps.
     *
     * @return returns list.
     */
    public List<String> getAllChildResponses() {

        List<String> result = new LinkedList<String>();
        getChildResponsesDeeply(this, result);
        return result;

    }

    /**
     * Recursive private method.
     *
     * @param comp param to recurse
     * @param list list of responses
     */
    private static void getChildResponsesDeeply(CompInfo comp, List<String> list) {
        if (comp.getChildren() != null) {
            for (CompInfo child : comp.getChildren()) {
                list.add(child.getResponse());
                getChildResponsesDeeply(child, list);
            }
        }
    }

    /*  ************************************** marshaling (XML) **********************************************/

    /**
     * Streams XML of this component and its children.
     *
     * @param pw destination to write out XML
     */
    @Override
    public void writeXML(PrintWriter pw) {
        DoNotUseThisXMLUtils.streamOpenTag(pw, COMP_INFO);
        super.writeXML(pw);
        DoNotUseThisXMLUtils.streamCloseTag(pw, COMP_INFO);
    }

    /**
     * Initializes comp and children from XML.
     *
     * @param e element holding a CompInfo element (or the CompInfo element itself)
     */
    @Override
    public void readXML(Element e) {
        // localize into CompInfo element
        Element ci = DoNotUseThisXMLUtils.findChildElement(e, COMP_INFO);
        super.readXML(ci != null ? ci : e);
    }

    /**
     * Returns the XML of this component.
     *
     * @return verbose string for human consumption.
     */
    public String toXML() {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        this.writeXML(pw);
        return sw.toString();
    }

    /**
     * Gets a summary for text logging.
     *
     * @return brief string for human consumption.
     */
    @Override
    public String toString() {
        return "CompInfo [" + System.identityHashCode(this) + "]{" +
                "currentComp=" + System.identityHashCode(currentComp) +
                '}';
    }
}
