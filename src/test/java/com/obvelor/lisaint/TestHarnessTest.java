/*
 * Exercises the per-thread transaction kit TestHarness through its static calls: opening nested
 * levels, closing them to XML, attaching a capture logger for the life of a transaction, and
 * recording assert outcomes on the current TransInfo. Every test leaves state on the calling
 * thread, so the @After method closes all open levels before the next test runs. Closed XML is
 * read back through Integrator.fromXML or CompInfo.readXML to check what survives serialisation.
 * One test loads a second copy of the classes in an isolated class loader, because the off switch
 * is seen only when the class is initialised.
 */
package com.obvelor.lisaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvelor.lisaint.utils.DoNotUseThisXMLUtils;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Test;

public class TestHarnessTest {

    /**
     * Loops because opens nest and one close pops only the innermost level, so a single close
     * could leave an outer level open for the next test.
     */
    @After
    public void closeAll() {
        while (TestHarness.isActive()) TestHarness.closeOnCurrentThread();
    }

    /** -Dcom.obvelor.lisaint.off=true, read when the kit is loaded, turns integration off. */
    @Test
    public void offSwitchDisablesIntegration() throws Exception {
        // Rebuilds the test class path as URLs so the fresh loader can find every class itself.
        List<URL> urls = new ArrayList<URL>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        System.setProperty("com.obvelor.lisaint.off", "true");
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        try {
            // With a null parent the loader delegates only to the bootstrap loader, so TestHarness
            // and its dependencies are defined anew and initialised while the property is set.
            ClassLoader fresh = new URLClassLoader(urls.toArray(new URL[0]), null);
            Thread.currentThread().setContextClassLoader(fresh);
            // Reflection is needed because the freshly loaded class is a different type from the
            // TestHarness compiled into this test; initialize=true runs its static setup now.
            Class<?> harness = Class.forName(TestHarness.class.getName(), true, fresh);
            assertEquals(Boolean.FALSE, harness.getMethod("isEnabled").invoke(null));
        } finally {
            Thread.currentThread().setContextClassLoader(before);
            // Clearing the property keeps it from switching off any later class load in this JVM.
            System.clearProperty("com.obvelor.lisaint.off");
        }
        // The normally loaded copy was initialised before the property was set, so it stays
        // enabled.
        assertTrue(TestHarness.isEnabled());
    }

    /** A nested close gives that level's component XML and keeps the transaction open. */
    @Test
    public void nestedCloseReturnsItsOwnLevel() throws Exception {
        // Closing with nothing open gives null rather than failing.
        assertNull(TestHarness.closeOnCurrentThread());
        TestHarness.openOnCurrentThread("outer");
        TestHarness.openOnCurrentThread("inner");
        TestHarness.setLisaProp("where", "inner");
        String innerXml = TestHarness.closeOnCurrentThread();
        assertTrue(TestHarness.isActive());
        assertEquals("outer", TestHarness.getCompInfoForCurrentThread().getName());
        CompInfo inner = new CompInfo();
        inner.readXML(DoNotUseThisXMLUtils.openXMLDocFromStrBuffer(innerXml).getDocumentElement());
        assertEquals("inner", inner.getName());
        // The closed level carries build status S and only the one property set while it was
        // current.
        assertEquals("S", inner.getBuildStatus());
        assertEquals(1, inner.getLISAProps().size());
        // The outer close gives the whole transaction, in which the inner level is the single
        // child.
        assertEquals(1, Integrator.fromXML(TestHarness.closeOnCurrentThread()).getCurTrans().getChildren().size());
        assertFalse(TestHarness.isActive());
    }

    /** The capture logger gets its level and appender back when the transaction closes. */
    @Test
    public void closeRestoresTheCaptureLogger() {
        Logger logger = Logger.getLogger("com.obvelor.lisaint.restore");
        // Starting at ERROR lets the test see the open raise the level to DEBUG and the close put
        // ERROR back.
        logger.setLevel(Level.ERROR);
        TestHarness.openOnCurrentThread("me", false, true, logger.getName(), Level.DEBUG);
        assertEquals(Level.DEBUG, logger.getLevel());
        assertEquals("DEBUG", TestHarness.getIntegrationLogLevel());
        TestHarness.closeOnCurrentThread();
        assertEquals(Level.ERROR, logger.getLevel());
        assertFalse(logger.getAllAppenders().hasMoreElements());
        // With no transaction capturing logs, the level string is empty.
        assertEquals("", TestHarness.getIntegrationLogLevel());
    }

    /** TransInfo's asserts act only when their condition is false, and survive the XML round trip. */
    @Test
    public void transInfoAssertsActOnFalse() throws Exception {
        TestHarness.openOnCurrentThread("me");
        TransInfo ti = TestHarness.getJavaIntegratorForCurrentThread().getCurTrans();
        // With a true condition none of the three asserts changes the transaction, so the XML
        // still has failTest false and no nextNode element.
        ti.assertFailTest(true, "not failed");
        ti.assertEndTest(true, "not ended");
        ti.assertGotoNode(true, "not this node");
        String untouched = TestHarness.getJavaIntegratorForCurrentThread().toXML();
        assertTrue(untouched.contains("<failTest>false</failTest>"));
        assertFalse(untouched.contains("nextNode"));
        ti.assertEndTest(false, "stop here");
        ti.assertGotoNode(false, "node2");
        // Each false condition records its action; the failing one becomes build status F with its
        // message after the round trip.
        ti.assertFailTest(false, "bad");
        String xml = TestHarness.closeOnCurrentThread();
        assertTrue(xml.contains("<endTest>true</endTest>"));
        assertTrue(xml.contains("<endTestMsg>stop here</endTestMsg>"));
        assertTrue(xml.contains("<nextNode>node2</nextNode>"));
        TransInfo back = Integrator.fromXML(xml).getCurTrans();
        assertEquals("F", back.getBuildStatus());
        assertEquals("bad", back.getBuildStatusMsg());
        assertTrue(back.toXML().contains("<nextNode>node2</nextNode>"));
    }
}
