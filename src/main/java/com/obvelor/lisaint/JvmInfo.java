package com.obvelor.lisaint;

import com.obvelor.lisaint.utils.DoNotUseThisXMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * JVM-specific properties.
 * <p/>
 *
 * <ul>
 * <li>JVM host name</li>
 * <li>JVM process id</li>
 * <li>JVM native thread name</li>
 * </ul>
 * <p/>
 * Support beginning and ending a measurement, with wall clock and thread CPU time statistics.
 */
public class JvmInfo implements IReport, Serializable {

    /** xml element */
    public static final String JVM_INFO = "jvmInfo";

    private static boolean isJVMVersion15Plus;
    private static String hostnameOfThisVM;
    private static String processIdOfThisVM;

    // static class - must be very safe about resource use in initializer
    static {
        processIdOfThisVM = "unknown";
        // we need this to play nicely in JVM < 1.5
        StringTokenizer st = new StringTokenizer(System.getProperty("java.version"), ".");
        int major = st.hasMoreTokens() ? Integer.parseInt(st.nextToken()) : 0;
        int minor = st.hasMoreTokens() ? Integer.parseInt(st.nextToken()) : 0;
        // "1.x" versions before 9, plain major numbers from 9 on
        isJVMVersion15Plus = major > 1 || (major == 1 && minor > 4);

        // safe way to deduce jvm hostname
        try {
            hostnameOfThisVM = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            hostnameOfThisVM = "unknown";
        }

        // hack to deduce jvm process id
        // RuntimeMXBean.getName() returns an implementation specific name for a JVM,
        // commonly "pid@host"; this is a hack to try to get the pid
        if (isJVMVersion15Plus) {
            String name = ManagementFactory.getRuntimeMXBean().getName();
            String[] split = name.split("@");
            if (split.length > 0) {
                try {
                    Integer.parseInt(split[0]);
                    processIdOfThisVM = split[0];
                } catch (NumberFormatException ignored) {
                    // couldn't get from JMX ... too bad
                }
            }
        }

    }

    private static Logger LOGGER = Logger.getLogger("com.obvelor.lisaint.JvmInfo");
    // infinitely fast? ok.
    private static final int MINIMUM_MILLIS = 1;

    // about the jvm
    private String hostname = "";
    //os process id
    private String processId = processIdOfThisVM;
    // thread unique name
    private String threadName = "";

    // measurements
    private long wallclockMillis = -1;
    private long threadCpuTimeMillis = -1;
    private int threadCpuUtilizationPercent = -1;

    // runstates
    private boolean dtoMode;
    private transient boolean finished = false;
    private transient boolean hasBeenReconstituted = false;

    // internals
    private transient long threadCpuTimeAtStartNanos;
    private transient long wallClockAtStartNanos;
    private transient long threadCpuTimeAtFinishNanos;
    private transient long wallClockAtFinishNanos;
    private transient long wallClockAtStartMs;

    /**
     * Ctor
     */
    public JvmInfo() {
    }

    /**
     * Ctor.
     * Set this to true if you want to use the part of this class limited to data and not implementation.
     *
     * @param dtoMode if true, no metrics will be taken.
     */
    public JvmInfo(boolean dtoMode) {
        this.dtoMode = dtoMode;
    }

    // marker methods
    /** Starts measuring on the current thread. */
    public void start() {
        if (dtoMode || finished || hasBeenReconstituted) throw new IllegalStateException("Cannot call start on " + this);
        this.threadName = Thread.currentThread().getName();
        hostname = hostnameOfThisVM;
        // hack to make sure we play nice in 1.4
        if (isJVMVersion15Plus) {
            wallClockAtStartNanos = System.nanoTime();
            this.threadCpuTimeAtStartNanos = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
        } else {
            wallClockAtStartMs = System.currentTimeMillis();
        }

        // started
        if (LOGGER.isDebugEnabled()) LOGGER.debug("start: " + this);

    }

    /**
     * Stops measuring and computes the results.
     */
    public void finished() {
        if (LOGGER.isDebugEnabled()) LOGGER.debug("finished: " + this);
        if (dtoMode) return;
        if (!finished) {
            if (hasBeenReconstituted) throw new IllegalStateException("Can't finish a reconstituted " + this);
            recalc();
            finished = true;
        }
    }

    /**
     * If the instance is finished, then it won't change.
     *
     * @return true if finished
     */
    public boolean isFinished() {
        return finished;
    }

    // calcs
    /**
     * Recalculate the result.
     */
    protected void recalc() {
        if (dtoMode) return;
        // calc CPU and wall time used
        // JVM specific : 1.5 vs < 1.5
        if (isJVMVersion15Plus) {
            this.threadCpuTimeAtFinishNanos = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
            wallClockAtFinishNanos = System.nanoTime();
            this.wallclockMillis = (wallClockAtFinishNanos - wallClockAtStartNanos) / 1000L / 1000L;
            this.threadCpuTimeMillis = (threadCpuTimeAtFinishNanos - threadCpuTimeAtStartNanos) / 1000L / 1000L;
            this.threadCpuUtilizationPercent = (int) (threadCpuTimeMillis * 1.0 / (wallclockMillis * 1.0) * 100);
            if (threadCpuUtilizationPercent > 100) threadCpuUtilizationPercent = 100;
        } else {
            threadCpuTimeMillis = -1;
            threadCpuUtilizationPercent = -1;
            this.wallclockMillis = System.currentTimeMillis() - wallClockAtStartMs;
        }
        if (wallclockMillis == 0) wallclockMillis = MINIMUM_MILLIS;

    }

    // serialization
    /**
     * Write stat/agent properties to a stream.
     *
     * @param pw destination
     */
    public void writeXML(PrintWriter pw) {

        Map<String, String> attrs = new LinkedHashMap<String, String>();
        attrs.put(HOSTNAME, hostname);
        attrs.put(PID, processId);
        attrs.put(THREAD_NAME, threadName);
        attrs.put(WALLCLOCK_MILLIS, String.valueOf(wallclockMillis));
        attrs.put(THREAD_CPU_UTILIZATION_PERCENT, String.valueOf(threadCpuUtilizationPercent));
        attrs.put(THREAD_CPU_TIME_MILLIS, String.valueOf(threadCpuTimeMillis));
        DoNotUseThisXMLUtils.streamOpenAndCloseTag(pw, JVM_INFO, attrs);
    }

    // de-serialization
    /**
     * Read from dom element.
     *
     * @param e element
     */
    public void readXML(Element e) {
        hostname = e.getAttribute(HOSTNAME);
        processId = e.getAttribute(PID);
        threadName = e.getAttribute(THREAD_NAME);
        wallclockMillis = Long.parseLong(e.getAttribute(WALLCLOCK_MILLIS));
        threadCpuUtilizationPercent = Integer.parseInt(e.getAttribute(THREAD_CPU_UTILIZATION_PERCENT));
        threadCpuTimeMillis = Long.parseLong(e.getAttribute(THREAD_CPU_TIME_MILLIS));
        finished = true;
        hasBeenReconstituted = true;
        dtoMode = true;
    }

    // attribute tokens
    private static final String HOSTNAME = "hostname";
    private static final String PID = "processId";
    private static final String WALLCLOCK_MILLIS = "wallclockMillis";
    private static final String THREAD_CPU_UTILIZATION_PERCENT = "threadCpuUtilizationPercent";
    private static final String THREAD_CPU_TIME_MILLIS = "threadCpuTimeMillis";
    private static final String THREAD_NAME = "threadName";

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public long getWallclockMillis() {
        return wallclockMillis;
    }

    public void setWallclockMillis(long wallclockMillis) {
        this.wallclockMillis = wallclockMillis;
    }

    public long getThreadCpuTimeMillis() {
        return threadCpuTimeMillis;
    }

    public void setThreadCpuTimeMillis(long threadCpuTimeMillis) {
        this.threadCpuTimeMillis = threadCpuTimeMillis;
    }

    public int getThreadCpuUtilizationPercent() {
        return threadCpuUtilizationPercent;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public String getProcessId() {
        return processId;
    }

    public void setThreadCpuUtilizationPercent(int threadCpuUtilizationPercent) {
        this.threadCpuUtilizationPercent = threadCpuUtilizationPercent;
    }

    public static void setProcessId(String processId) {
        JvmInfo.processIdOfThisVM = processId;
    }

    /** simple usable toString */
    @Override
    public String toString() {
        return (
                "JvmInfo" + System.identityHashCode(this) + "{" +
                        ", hostname='" + hostname + '\'' +
                        ", wallclockMillis=" + wallclockMillis +
                        ", threadCpuTimeMillis=" + threadCpuTimeMillis +
                        ", threadCpuUtilizationPercent=" + threadCpuUtilizationPercent +
                        ", threadName='" + threadName + '\'' +
                        ", processId='" + processId + '\'' +
                        ", threadCpuTimeAtStartNanos=" + threadCpuTimeAtStartNanos +
                        ", wallClockAtStartNanos=" + wallClockAtStartNanos +
                        ", threadCpuTimeAtFinishNanos=" + threadCpuTimeAtFinishNanos +
                        ", wallClockAtFinishNanos=" + wallClockAtFinishNanos +
                        ", wallClockAtStartMs=" + wallClockAtStartMs +
                        ", finished=" + finished +
                        ", hasBeenReconstituted=" + hasBeenReconstituted +
                        '}'
        );
    }

    // serial
    private static final long serialVersionUID = 5347854898820463551L;
}
