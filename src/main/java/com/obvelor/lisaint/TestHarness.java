package com.obvelor.lisaint;

import com.obvelor.lisaint.java.JavaIntegrator;
import com.obvelor.lisaint.utils.DoNotUseThisStrUtil;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.zip.Deflater;

import javax.xml.ws.handler.MessageContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The integration context of the current thread. The first open on a thread starts a transaction
 * in a new JavaIntegrator; an open while one is active adds a child component under the current
 * one. Each close finishes one level; the outermost close returns the whole integrator as XML.
 */
public class TestHarness {

    private static Logger LOGGER = Logger.getLogger("com.obvelor.lisaint.TestHarness");

    /** everything one thread's open transaction holds */
    private static class Context {
        JavaIntegrator integrator = new JavaIntegrator();
        /** open collectors, innermost first */
        LinkedList<CompInfo> open = new LinkedList<CompInfo>();
        Map<String, Object> deferredProps = new LinkedHashMap<String, Object>();
        boolean forceGC;
        boolean failOnLoggedException;
        String parentLoggerName;
        Level level;
        Logger logger;
        Level loggerLevelBefore;
        Log4JLisaAppender appender;
    }

    private static final ThreadLocal<Context> CONTEXT = new ThreadLocal<Context>();
    private static final ThreadLocal<MessageContext> JAXWS_CONTEXT = new ThreadLocal<MessageContext>();

    private TestHarness() {
    }

    /** @return true unless integration is switched off for this JVM */
    public static boolean isEnabled() {
        return JavaIntegrator.isLisaOn();
    }

    /** @return true while a transaction is open on this thread */
    public static boolean isActive() {
        Context c = CONTEXT.get();
        return c != null && !c.open.isEmpty();
    }

    /** Opens a transaction (or a child of the open one): no forced GC, logged exceptions fail it, root logger as is. */
    public static void openOnCurrentThread(String name) {
        openOnCurrentThread(name, false, true, null, null);
    }

    /**
     * Opens a transaction on this thread, or a child component of the open one.
     *
     * @param name                  transaction or component name
     * @param forceGC               run the garbage collector when the transaction opens
     * @param failOnLoggedException an exception logged through log4j fails the transaction
     * @param parentLoggerName      the logger whose messages are captured (root when null or empty)
     * @param level                 the level to capture at, set on that logger until the close; null leaves it
     */
    public static void openOnCurrentThread(String name, boolean forceGC, boolean failOnLoggedException, String parentLoggerName, Level level) {
        Context c = CONTEXT.get();
        if (c != null && !c.open.isEmpty()) {
            c.open.addFirst(c.open.getFirst().newChildComp(name));
            return;
        }
        c = new Context();
        c.forceGC = forceGC;
        c.failOnLoggedException = failOnLoggedException;
        c.parentLoggerName = parentLoggerName;
        c.level = level;
        c.logger = DoNotUseThisStrUtil.isEmpty(parentLoggerName) ? Logger.getRootLogger() : Logger.getLogger(parentLoggerName);
        c.loggerLevelBefore = c.logger.getLevel();
        if (level != null) c.logger.setLevel(level);
        c.appender = new Log4JLisaAppender(level);
        c.logger.addAppender(c.appender);
        CONTEXT.set(c);
        if (forceGC) System.gc();
        c.open.addFirst(c.integrator.startTransaction(name));
    }

    /**
     * Finishes the innermost open level.
     *
     * @return the whole integrator's XML when the transaction closes, else that level's XML; null when nothing is open
     */
    public static String closeOnCurrentThread() {
        Context c = CONTEXT.get();
        if (c == null || c.open.isEmpty()) return null;
        CompInfo ci = c.open.removeFirst();
        if (!c.open.isEmpty()) {
            ci.finished();
            return ci.toXML();
        }
        try {
            for (Map.Entry<String, Object> prop : c.deferredProps.entrySet()) {
                ci.setLISAProp(prop.getKey(), prop.getValue());
            }
            ci.finished();
            return c.integrator.toXML();
        } finally {
            c.logger.removeAppender(c.appender);
            if (c.level != null) c.logger.setLevel(c.loggerLevelBefore);
            CONTEXT.remove();
            if (LOGGER.isDebugEnabled()) LOGGER.debug("Closed the transaction on " + Thread.currentThread().getName());
        }
    }

    /** @return the innermost open component, or null */
    public static CompInfo getCompInfoForCurrentThread() {
        Context c = CONTEXT.get();
        return c == null ? null : c.open.peekFirst();
    }

    /** @return the integrator of this thread's open transaction, or null */
    public static JavaIntegrator getJavaIntegratorForCurrentThread() {
        Context c = CONTEXT.get();
        return c == null ? null : c.integrator;
    }

    public static void setLisaProp(String key, Object value) {
        getCompInfoForCurrentThread().setLISAProp(key, value);
    }

    /** Sets the property when the transaction closes; setting a key again replaces its value. */
    public static void setDeferredLisaProp(String key, Object value) {
        CONTEXT.get().deferredProps.put(key, value);
    }

    /** Fails this thread's transaction with msg. */
    public static void failTest(String msg) {
        CONTEXT.get().integrator.getCurTrans().failTest(msg);
    }

    public static void log(String msg) {
        getCompInfoForCurrentThread().log(msg);
    }

    public static void addExceptionEvent(Throwable t) {
        addExceptionEvent(t, getFailOnLoggedException());
    }

    /** Records t on the current component, failing it with t's message when fail is true. */
    public static void addExceptionEvent(Throwable t, boolean fail) {
        CompInfo ci = getCompInfoForCurrentThread();
        ci.setException(t);
        if (fail) ci.setBuildStatus(LisaCollector.STATUS_FAILED, t.getMessage());
    }

    public static boolean getFailOnLoggedException() {
        Context c = CONTEXT.get();
        return c == null || c.failOnLoggedException;
    }

    public static void setFailOnLoggedException(boolean failOnLoggedException) {
        CONTEXT.get().failOnLoggedException = failOnLoggedException;
    }

    public static boolean getForceGC() {
        Context c = CONTEXT.get();
        return c != null && c.forceGC;
    }

    /** @return the captured logger's name, "" when unset */
    public static String getParentLoggerName() {
        Context c = CONTEXT.get();
        return c == null ? "" : DoNotUseThisStrUtil.safeString(c.parentLoggerName);
    }

    /** @return the level the transaction captures at (the captured logger's effective level), "" when none is open */
    public static String getIntegrationLogLevel() {
        Context c = CONTEXT.get();
        return c == null ? "" : c.logger.getEffectiveLevel().toString();
    }

    public static void setJaxWsMessageContext(MessageContext messageContext) {
        JAXWS_CONTEXT.set(messageContext);
    }

    /**
     * @param xml integrator XML
     * @return the XML deflated and Base64 encoded on one line, as it travels in a LISAINT2 tag
     */
    public static String base64EncodedLisaTag(String xml) {
        Deflater deflater = new Deflater();
        deflater.setInput(xml.getBytes());
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        return Base64.encodeBase64String(out.toByteArray());
    }
}
