/*
 * Log4j appender that copies log events into the test harness record for the current thread. Each
 * appender is named after the thread that created it. It records only events raised on a thread of
 * that name, and only while the harness is enabled and active.
 */
package com.obvelor.lisaint;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class Log4JLisaAppender extends AppenderSkeleton implements Appender {

    public static final String LISA_APPENDER = "LisaAppender";

    /**
     * AppenderSkeleton drops events below the threshold before append is reached.
     */
    Log4JLisaAppender(Level level) {
        super();
        setThreshold(level);
        setName(Thread.currentThread().getName());
    }

    protected void append(LoggingEvent event) {
        if (TestHarness.isEnabled() && TestHarness.isActive() && this.getName().equals(Thread.currentThread().getName())) {
            String message = event.getRenderedMessage();

            TestHarness.getCompInfoForCurrentThread().addLogMessage(event.getLoggerName(), event.getLevel().toString(), message);

            ThrowableInformation ti = event.getThrowableInformation();
            // A logged throwable is also recorded as a separate exception event.
            if (ti != null) {
                TestHarness.addExceptionEvent(ti.getThrowable());
            }
        }
    }

    public void close() {
        this.closed = true;
    }

    public boolean requiresLayout() {
        return false;
    }
}
