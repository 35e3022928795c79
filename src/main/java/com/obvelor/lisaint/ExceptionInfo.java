package com.obvelor.lisaint;

import com.obvelor.lisaint.utils.DoNotUseThisStrUtil;
import com.obvelor.lisaint.utils.DoNotUseThisXMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * Exception recorder.
 */
public class ExceptionInfo implements IReport, Serializable {
    /** dataholder */
    private String classname;
    private String msg;
    private String stack;

    // ctors
    /** ctor */
    public ExceptionInfo() {
    }

    /**
     * Ctor which sets excpetion.
     *
     * @param tw throwable
     */
    public ExceptionInfo(Throwable tw) {
        classname = tw.getClass().getName();
        msg = tw.getMessage();
        stack = readStack(tw);
    }

    // getters/setters
    /**
     * Sets classname.
     *
     * @param classname name
     */
    public void setClassName(String classname) {
        this.classname = classname;
    }

    /**
     * Sets message.
     *
     * @param msg msg
     */
    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Sets stack.
     *
     * @param stack item
     */
    public void setStack(String stack) {
        this.stack = stack;
    }

    /**
     * Gets classname.
     *
     * @return class name
     */
    public String getClassName() {
        return classname;
    }

    /**
     * Gets message.
     *
     * @return message
     */
    public String getMsg() {
        return msg;
    }

    /**
     * Gets stack.
     *
     * @return stack
     */
    public String getStack() {
        return stack;
    }

    // methods
    /**
     * Reads stack from throwable.
     *
     * @param tw throwable
     * @return stack
     */
    private String readStack(Throwable tw) {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(s);
        tw.printStackTrace(ps);
        ps.flush();
        return s.toString();
    }

    /** simple usable toString */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append("Exception: ").append(classname);
        sb.append("  Class: ").append(msg);
        sb.append("  Stack trace: ").append(stack);
        return sb.toString();
    }

    // serialization
    /**
     * Stream this document as xml to a print writer.
     *
     * @param pw writer
     */
    public void writeXML(PrintWriter pw) {
        // example
        // <ExInfo>
        //  <classname>...</classname>
        //  <message>...</message>
        //  <stack>...</stack>
        // </ExInfo>

        DoNotUseThisXMLUtils.streamOpenTag(pw, EXINFO);
        DoNotUseThisXMLUtils.streamTagAndChild(pw, CLASSNAME, DoNotUseThisStrUtil.safeString(classname));
        DoNotUseThisXMLUtils.streamTagAndChild(pw, MESSAGE, DoNotUseThisStrUtil.safeString(msg));
        DoNotUseThisXMLUtils.streamTagAndChild(pw, STACK, DoNotUseThisStrUtil.safeString(stack));
        DoNotUseThisXMLUtils.streamCloseTag(pw, EXINFO);
    }

    /**
     * Read xml into the object.
     *
     * @param e element
     */
    public void readXML(Element e) {
        Element ex = DoNotUseThisXMLUtils.findChildElement(e, EXINFO);
        classname = DoNotUseThisXMLUtils.findChildGetItsText(ex, CLASSNAME);
        msg = DoNotUseThisXMLUtils.findChildGetItsText(ex, MESSAGE);
        stack = DoNotUseThisXMLUtils.findChildGetItsText(ex, STACK);
    }

    // xml tokens
    private static final String EXINFO = "ExInfo";
    private static final String CLASSNAME = "classname";
    private static final String MESSAGE = "message";
    private static final String STACK = "stack";

    private static final long serialVersionUID = -6536339230744235848L;

} // end ExceptionInfo class
