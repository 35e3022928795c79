package com.obvelor.lisaint;

import java.util.List;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Many isEnabled() checks and debug lines inside an open transaction whose parent logger sits at
 * INFO: integration stays on and no debug line is recorded.
 */
public class TestHarnessPerformance {

    public void testIsEnabledPerformanceWhenActiveLoggingInfo() throws Exception {
        String loggerName = "com.obvelor.lisaint.perf";
        Logger logger = Logger.getLogger(loggerName + ".child");
        TestHarness.openOnCurrentThread("perf", false, true, loggerName, Level.INFO);
        for (int i = 0; i < 100000; i++) {
            Assert.assertTrue(TestHarness.isEnabled());
            logger.debug("debug line " + i);
        }
        logger.info("the only line");
        List lms = Integrator.fromXML(TestHarness.closeOnCurrentThread()).getCurTrans().getLoggedMessages();
        Assert.assertEquals(1, lms.size());
        Assert.assertEquals("the only line", ((LoggedMessage) lms.get(0)).getMessage());
    }
}
