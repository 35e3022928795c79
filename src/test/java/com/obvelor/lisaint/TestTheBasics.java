/*
 * Drives the thread-bound TestHarness end to end. Each test opens a transaction on the current
 * thread and records props, log messages, exceptions or nested transactions. It then closes the
 * transaction to get the report as XML and parses it with Integrator.fromXML to check what
 * survived. Nested opens on one thread are closed in reverse order, and only the outermost close's
 * XML is inspected. The integrator field holds just the latest parsed report, so every test
 * reassigns it before reading.
 */
package com.obvelor.lisaint;

import com.obvelor.lisaint.utils.DoNotUseThisXMLUtils;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.custommonkey.xmlunit.Diff;
import org.custommonkey.xmlunit.IgnoreTextAndAttributeValuesDifferenceListener;
import org.custommonkey.xmlunit.SimpleXpathEngine;
import org.w3c.dom.Document;

public class TestTheBasics extends AbstractIntegrationTestCase
{
    /**
     * Reference report used two ways: its element layout is the template for the structure-only
     * XML diff, and testRehydration parses it to check that its fixed processId of 1234 is kept.
     */
    private String basicXML = "<LisaInt ver=\"1.0\">\n" +
            "<Transaction>\n" +
            "<TransInfo>\n" +
            "<failTest>false</failTest>\n" +
            "<failTestMsg></failTestMsg>\n" +
            "<endTest>false</endTest>\n" +
            "<endTestMsg></endTestMsg>\n" +
            "<CompInfo>\n" +
            "<name>me</name>\n" +
            "<status>S</status>\n" +
            "<statusMsg></statusMsg>\n" +
            "<Request></Request>\n" +
            "<Response></Response>\n" +
            "<Type>http-in</Type>\n" +
            "<startTime>1189131552350</startTime>\n" +
            "<endTime>1189131552357</endTime>\n" +
            "<jvmInfo hostname=\"testhost.example\"  processId=\"1234\" threadName=\"main\" heapSizeAtStartMb=\"0.78\" heapSizeAtEndMb=\"0.79\" heapDeltaMb=\"0.01\" wallclockMillis=\"1\" threadCpuUtilizationPercent=\"100\" threadCpuTimeMillis=\"1\" />" +
            "<content></content>\n" +
            "</CompInfo>\n" +
            "</TransInfo>\n" +
            "</Transaction>\n" +
            "</LisaInt>";


    private Integrator integrator;

     /**
      * Its name does not start with test, so a JUnit 3 style runner that picks up test* methods
      * does not run it. It checks that setType rejects an unknown type with IllegalStateException
      * and that closing ends the harness. It also checks that start and end times fall within five
      * seconds of now, with end not before start.
      */
     public void DONT_BOTHERtestXML() throws Exception
    {
        TestHarness.openOnCurrentThread("me");
        try
        {
            TestHarness.getCompInfoForCurrentThread().setType("some random string");
            fail("SHould not have been able to set invalid type");
        }
        catch (IllegalStateException e) {/* expected */}
        TestHarness.getCompInfoForCurrentThread().setType("http-in");
        String xml = TestHarness.closeOnCurrentThread();
        assertFalse(TestHarness.isActive());
        assertXMLisReasonable(xml);
        // The listener makes differing text and attribute values count as similar, so the times,
        // host and ids in basicXML need not match the live report.
        Diff myDiff = new Diff(xml, basicXML);
        myDiff.overrideDifferenceListener(new IgnoreTextAndAttributeValuesDifferenceListener());
        assertTrue("xml is simliar to expected", myDiff.similar());
        assertXpathExistsAndEvaluatesTo("me", "//LisaInt/Transaction/TransInfo/CompInfo/name", xml);
        assertXpathExistsAndEvaluatesTo("http-in", "//LisaInt/Transaction/TransInfo/CompInfo/Type", xml);
        assertXpathExistsAndEvaluatesTo("false", "//LisaInt/Transaction/TransInfo/failTest", xml);
        assertXpathExistsAndEvaluatesTo("S", "//LisaInt/Transaction/TransInfo/CompInfo/status", xml);
        assertXpathExistsAndEvaluatesTo("", "//LisaInt/Transaction/TransInfo/CompInfo/Request", xml);
        assertXpathExistsAndEvaluatesTo("", "//LisaInt/Transaction/TransInfo/CompInfo/Response", xml);
        String hostName = InetAddress.getLocalHost().getHostName();
        assertXpathExistsAndEvaluatesTo(hostName, "//LisaInt/Transaction/TransInfo/CompInfo/jvmInfo/@hostname", xml);

        SimpleXpathEngine engine = new SimpleXpathEngine();
        Document doc = DoNotUseThisXMLUtils.openXMLDocFromStrBuffer(xml);
        long startTime = Long.parseLong(engine.evaluate(  "//LisaInt/Transaction/TransInfo/CompInfo/startTime", doc));
        long endTime = Long.parseLong(engine.evaluate(    "//LisaInt/Transaction/TransInfo/CompInfo/endTime", doc));
        long now = System.currentTimeMillis();
        assertTrue("Start time is reasonable", now - startTime < 5000);
        assertTrue("End time is reasonable", now - endTime < 5000);
        assertTrue("End time >= startTime", endTime >= startTime);
    }

    /**
     * Times the work itself, then lets the reported wallclock and thread CPU time exceed that by
     * less than 10000 ms. Wallclock must be at least 1 ms and CPU utilization must lie between 0
     * and 100.
     */
    public void testRehydration() throws Exception
    {
        TestHarness.openOnCurrentThread("me");
        long t0 = System.currentTimeMillis();
        doSomethingModeratelyExpensive();
        long expensiveTime = System.currentTimeMillis() - t0;
        String xml = TestHarness.closeOnCurrentThread();
        integrator = Integrator.fromXML(xml);
        assertEquals("one transaction", 1, integrator.getTransactionList().size());
        assertEquals("name", "me", integrator.getCurTrans().getName());
        assertEquals("numProps", 0, integrator.getCurTrans().getLISAProps().size());
        JvmInfo jvmInfo = integrator.getCurTrans().getJvmInfo();
        assertNotNull(jvmInfo);
        assertTrue("reasonable wallclock", jvmInfo.getWallclockMillis() >= 1);
        assertTrue("reasonable wallclock2", jvmInfo.getWallclockMillis() - expensiveTime < 10000);
        System.out.println(jvmInfo);
        // the process id read from another process's report stays with that report
        String ownProcessId = new JvmInfo().getProcessId();
        assertEquals("1234", Integrator.fromXML(basicXML).getCurTrans().getJvmInfo().getProcessId());
        // A report produced in this run carries this JVM's own id, the same value a fresh JvmInfo
        // reports.
        assertEquals(ownProcessId, jvmInfo.getProcessId());
        assertEquals(ownProcessId, new JvmInfo().getProcessId());
        assertTrue("reasonable threadTimeMs", jvmInfo.getThreadCpuTimeMillis() >= 0);
        assertTrue("reasonable threadTimeMs2", jvmInfo.getThreadCpuTimeMillis() - expensiveTime <= 10000);
        assertTrue("reasonable threadCpuUtil", jvmInfo.getThreadCpuUtilizationPercent() >= 0);
        assertTrue("reasonable threadCpuUtil", jvmInfo.getThreadCpuUtilizationPercent() <= 100);

    }

    /**
     * Plain setLisaProp appends rather than replaces, so setting prop1 twice yields five entries
     * in call order: the first prop1 is still val1 at index 0 and the later val2 is at index 2.
     */
    public void testLisaProps() throws Exception
    {
        TestHarness.openOnCurrentThread("me");
        TestHarness.setLisaProp("prop1", "val1");
        TestHarness.setLisaProp("prop2", "val2");
        TestHarness.setLisaProp("prop1", "val2");
        // The value does not implement Serializable, yet at index 3 it must come back as the same
        // class with its three fields intact.
        TestHarness.setLisaProp("FB7898_1", new NonSerializableTestClass());
        TestHarness.setLisaProp("FB7898_2", new Integer(1));
        integrator = Integrator.fromXML(TestHarness.closeOnCurrentThread());
        List props = integrator.getCurTrans().getLISAProps();
        assertEquals("numprops", 5, props.size());
        assertEquals("prop1", "val1", ((LisaProp)props.get(0)).getVal());
        assertEquals("prop2", "val2", ((LisaProp)props.get(1)).getVal());
        assertEquals("prop1", "val2", ((LisaProp)props.get(2)).getVal());
        assertEquals("FB7898_2", new Integer(1), ((LisaProp)props.get(4)).getVal());
        LisaProp p = (LisaProp)props.get(3);
        assertEquals("propName", "FB7898_1", p.getKey());
        NonSerializableTestClass fb7898 = (NonSerializableTestClass)p.getVal();
        assertEquals("foo", "foo", fb7898.foo);
        assertEquals("theAnswer", 42, fb7898.theAnswer);
        assertEquals("hashMap entries", 1, fb7898.hm.size());
        assertEquals("hashMap entry", "bacca", fb7898.hm.get("chew"));
    }

    public void testPropsOfOtherRuntimeClassesAreNotRebuilt() throws Exception
    {
        // XStream form: the value comes back as the could-not-deserialize message
        TestHarness.openOnCurrentThread("me");
        TestHarness.setLisaProp("color", new Color(1, 2, 3));
        integrator = Integrator.fromXML(TestHarness.closeOnCurrentThread());
        Object color = ((LisaProp) integrator.getCurTrans().getLISAProps().get(0)).getVal();
        // String.valueOf(color) is the assertion message, so a failure shows what actually came
        // back.
        assertTrue(String.valueOf(color), color instanceof String);
        // legacy form: a serialized Integer is read, a serialized Color is refused
        assertEquals(new Integer(7), readLegacyProp(new Integer(7)).getVal());
        try
        {
            readLegacyProp(new Color(1, 2, 3));
            fail("a Color was read back");
        }
        catch (RuntimeException expected) {/* expected */}
    }

    /**
     * Java-serializes value, hex-encodes the bytes into a valueO child under key k, and feeds the
     * parsed root element to readXML. Any exception readXML throws passes straight to the caller.
     */
    private static LisaProp readLegacyProp(Object value) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(value);
        out.close();
        LisaProp prop = new LisaProp();
        prop.readXML(DoNotUseThisXMLUtils.openXMLDocFromStrBuffer("<LisaProp><key>k</key><valueO>"
                + Hex.encodeHexString(bytes.toByteArray()) + "</valueO></LisaProp>").getDocumentElement());
        return prop;
    }

    /**
     * Deferred props keep one entry per key: the second prop1 call replaces its value but keeps
     * its first position. The result is prop1=val2 at index 0 and prop2 at index 1.
     */
    public void testDeferredLisaProps() throws Exception
    {
        TestHarness.openOnCurrentThread("me");
        TestHarness.setDeferredLisaProp("prop1", "val1");
        TestHarness.setDeferredLisaProp("prop2", "val2");
        TestHarness.setDeferredLisaProp("prop1", "val2");
        integrator = Integrator.fromXML(TestHarness.closeOnCurrentThread());
        List props = integrator.getCurTrans().getLISAProps();
        assertEquals("numprops", 2, props.size());
        assertEquals("prop1", "val2", ((LisaProp)props.get(0)).getVal());
        assertEquals("prop2", "val2", ((LisaProp)props.get(1)).getVal());
    }

    /**
     * failTest alone turns the closed transaction's build status to F and stores the given
     * message.
     */
    public void testFailLisaTest() throws Exception
    {
        TestHarness.openOnCurrentThread("me");
        TestHarness.failTest("reason");
        integrator = Integrator.fromXML( TestHarness.closeOnCurrentThread());
        assertEquals("lisa test failed", "F", integrator.getCurTrans().getBuildStatus());
        assertEquals("Fail reason", "reason", integrator.getCurTrans().getBuildStatusMsg());
    }

    /**
     * Both loggers are set to INFO, yet the harness is opened naming logger1 with DEBUG, and the
     * debug line is captured as the first of exactly four messages. The count of four also shows
     * that logger2's warning is not captured.
     */
    public void testLog4JIntegration() throws Exception
    {
        String loggerName1 = "my.very.own.logger1";
        String loggerName2 = "my.very.own.logger2";
        Logger logger1 = Logger.getLogger(loggerName1);
        Logger logger2 = Logger.getLogger(loggerName2);
        logger1.setLevel(Level.INFO);
        logger2.setLevel(Level.INFO);
        TestHarness.openOnCurrentThread("me", false, false, loggerName1, Level.DEBUG);
        logger1.debug("debug");
        logger1.info("info");
        logger1.warn("warn");
        logger1.error("error");
        logger2.warn("shouldn't see this in integration response");
        integrator = Integrator.fromXML(TestHarness.closeOnCurrentThread());
        List lms = integrator.getCurTrans().getLoggedMessages();
        assertEquals("num logged messages)", 4, lms.size());
        assertEquals("DEBUG", ((LoggedMessage)lms.get(0)).getLevel());
        assertEquals("debug", ((LoggedMessage)lms.get(0)).getMessage());
        assertEquals(loggerName1, ((LoggedMessage)lms.get(0)).getLogger());
        assertEquals("INFO", ((LoggedMessage)lms.get(1)).getLevel());
        assertEquals("info", ((LoggedMessage)lms.get(1)).getMessage());
        assertEquals(loggerName1, ((LoggedMessage)lms.get(1)).getLogger());
        assertEquals("WARN", ((LoggedMessage)lms.get(2)).getLevel());
        assertEquals("warn", ((LoggedMessage)lms.get(2)).getMessage());
        assertEquals(loggerName1, ((LoggedMessage)lms.get(2)).getLogger());
        assertEquals("ERROR", ((LoggedMessage)lms.get(3)).getLevel());
        assertEquals("error", ((LoggedMessage)lms.get(3)).getMessage());
        assertEquals(loggerName1, ((LoggedMessage)lms.get(3)).getLogger());
    }

    /**
     * Each open while one is active nests a child under it; the two inner closes return values the
     * test ignores. The third close returns the report rooted at pops, with dad and then kid each
     * a single child.
     */
    public void testChildTrans() throws Exception
    {
        TestHarness.openOnCurrentThread("pops");
        TestHarness.openOnCurrentThread("dad");
        TestHarness.openOnCurrentThread("kid");
        TestHarness.closeOnCurrentThread();
        TestHarness.closeOnCurrentThread();
        integrator = Integrator.fromXML(TestHarness.closeOnCurrentThread());
        assertEquals("name", "pops", integrator.getCurTrans().getName());
        assertEquals("numChildren", 1, integrator.getCurTrans().getChildren().size());
        CompInfo ci = integrator.getCurTrans().getChildren().get(0);
        assertEquals("name", "dad", ci.getName());
        assertEquals("numChildren", 1, ci.getChildren().size());
        ci = ci.getChildren().get(0);
        assertEquals("name", "kid", ci.getName());
    }

    /**
     * The one-argument addExceptionEvent fails the transaction, while passing false records the
     * same exception but leaves status S.
     */
    public void testExceptions() throws Exception
    {
        TestHarness.openOnCurrentThread("me");
        TestHarness.addExceptionEvent(new Exception("foo"));
        integrator = Integrator.fromXML(TestHarness.closeOnCurrentThread());
        assertEquals("failed test", "F", integrator.getCurTrans().getBuildStatus());
        assertEquals("failed test reason", "foo", integrator.getCurTrans().getException().getMsg());
        TestHarness.openOnCurrentThread("me");
        TestHarness.addExceptionEvent(new Exception("foo"), false);
        integrator = Integrator.fromXML(TestHarness.closeOnCurrentThread());
        assertEquals("successful test", "S", integrator.getCurTrans().getBuildStatus());
        assertEquals("failed test reason", "foo", integrator.getCurTrans().getException().getMsg());
    }

    /**
     * A warning logged with a throwable on this class's logger is picked up without naming that
     * logger. The default open marks the transaction F, while the five-argument open with false,
     * false, null, null keeps status S and still records the exception message.
     */
    public void testLoggedExceptions() throws Exception
    {
        TestHarness.openOnCurrentThread("mr");
        Logger.getLogger(TestTheBasics.class).warn(this, new Exception("foo"));
        integrator = Integrator.fromXML(TestHarness.closeOnCurrentThread());
        assertEquals("failed test", "F", integrator.getCurTrans().getBuildStatus());
        assertEquals("failed test reason", "foo", integrator.getCurTrans().getException().getMsg());
        TestHarness.openOnCurrentThread("mr", false, false, null, null);
        Logger.getLogger(TestTheBasics.class).warn(this, new Exception("foo"));
        integrator = Integrator.fromXML(TestHarness.closeOnCurrentThread());
        assertEquals("successful test", "S", integrator.getCurTrans().getBuildStatus());
        assertEquals("failed test reason", "foo", integrator.getCurTrans().getException().getMsg());
    }

    /**
     * Runs the check from TestHarnessPerformance through a fresh instance so it runs as part of
     * this suite.
     */
    public void testIsEnabledPerformanceWhenActiveLoggingInfo() throws Exception
    {
        TestHarnessPerformance thp = new TestHarnessPerformance();
        thp.testIsEnabledPerformanceWhenActiveLoggingInfo();
    }


    /**
     * Non-static inner class that does not implement Serializable; its constructor adds the single
     * chew entry that testLisaProps expects after the round trip.
     */
    class NonSerializableTestClass
    {
        public String foo = "foo";
        public HashMap hm = new HashMap();
        public int theAnswer = 42;
        public NonSerializableTestClass()
        {
            hm.put("chew", "bacca");
        }
    }
}
