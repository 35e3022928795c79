package com.obvelor.lisaint;

import com.obvelor.lisaint.utils.DoNotUseThisStrUtil;
import com.obvelor.lisaint.utils.DoNotUseThisXMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * The transaction: the outermost component of one integration, plus the directives for the test
 * (fail the test, end the test, go to a next node).
 */
public class TransInfo extends CompInfo {

    private boolean failTest;
    private String failTestMsg;
    private boolean endTest;
    private String endTestMsg;
    private String nextNode;

    /** XML element name */
    public static final String TRANS_INFO = "TransInfo";
    private static final String FAIL_TEST = "failTest";
    private static final String FAIL_TEST_MSG = "failTestMsg";
    private static final String END_TEST = "endTest";
    private static final String END_TEST_MSG = "endTestMsg";
    private static final String NEXT_NODE = "nextNode";

    /** ctor */
    public TransInfo() {
    }

    /**
     * Ctor used by Integrator.startTransaction (which is still running, so ig has no current transaction yet).
     *
     * @param ig      the integrator this transaction belongs to
     * @param transID name of the transaction
     */
    public TransInfo(Integrator ig, String transID) {
        super(transID);
    }

    /**
     * Fails the test: status F with msg.
     *
     * @param msg reason
     */
    public void failTest(String msg) {
        failTest = true;
        failTestMsg = msg;
        setBuildStatus(STATUS_FAILED, msg);
    }

    /** Fails the test with msg when b is false. */
    public void assertFailTest(boolean b, String msg) {
        if (!b) failTest(msg);
    }

    /** Ends the test with msg when b is false. */
    public void assertEndTest(boolean b, String msg) {
        if (!b) {
            endTest = true;
            endTestMsg = msg;
        }
    }

    /** Sends the test to node when b is false. */
    public void assertGotoNode(boolean b, String node) {
        if (!b) setNextNode(node);
    }

    public void setNextNode(String node) {
        nextNode = node;
    }

    public void setForcedNode(String node) {
        setNextNode(node);
    }

    @Override
    public void writeXML(PrintWriter pw) {
        DoNotUseThisXMLUtils.streamOpenTag(pw, TRANS_INFO);
        DoNotUseThisXMLUtils.streamTagAndChild(pw, FAIL_TEST, String.valueOf(failTest));
        DoNotUseThisXMLUtils.streamTagAndChild(pw, FAIL_TEST_MSG, DoNotUseThisStrUtil.safeString(failTestMsg));
        DoNotUseThisXMLUtils.streamTagAndChild(pw, END_TEST, String.valueOf(endTest));
        DoNotUseThisXMLUtils.streamTagAndChild(pw, END_TEST_MSG, DoNotUseThisStrUtil.safeString(endTestMsg));
        if (nextNode != null) DoNotUseThisXMLUtils.streamTagAndChild(pw, NEXT_NODE, nextNode);
        super.writeXML(pw);
        DoNotUseThisXMLUtils.streamCloseTag(pw, TRANS_INFO);
    }

    /**
     * @param e a Transaction element holding a TransInfo element, or the TransInfo element itself
     */
    @Override
    public void readXML(Element e) {
        Element ti = DoNotUseThisXMLUtils.findChildElement(e, TRANS_INFO);
        if (ti == null) ti = e;
        failTest = Boolean.valueOf(DoNotUseThisXMLUtils.findChildGetItsText(ti, FAIL_TEST)).booleanValue();
        failTestMsg = DoNotUseThisXMLUtils.findChildGetItsText(ti, FAIL_TEST_MSG);
        endTest = Boolean.valueOf(DoNotUseThisXMLUtils.findChildGetItsText(ti, END_TEST)).booleanValue();
        endTestMsg = DoNotUseThisXMLUtils.findChildGetItsText(ti, END_TEST_MSG);
        nextNode = DoNotUseThisXMLUtils.findChildGetItsText(ti, NEXT_NODE);
        super.readXML(ti);
    }
}
