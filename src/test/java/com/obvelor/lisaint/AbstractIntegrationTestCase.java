package com.obvelor.lisaint;

import com.obvelor.lisaint.utils.DoNotUseThisXMLUtils;

import java.security.SecureRandom;
import java.util.Enumeration;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.custommonkey.xmlunit.XMLTestCase;

/**
 * Descendant of the standard XMLTestCase class.
 * Useful for injecting listeners, interceptors, etc into the test suite lifecycle.
 */
public abstract class AbstractIntegrationTestCase extends XMLTestCase {

    /**
     * Called before each test
     *
     * @throws Exception if anything goes wrong
     */
    @Override
    public void setUp() throws Exception {
        super.setUp();

        // if log4j not configured by default, configure with basic configurator
        Enumeration e = Logger.getRootLogger().getAllAppenders();
        if (!e.hasMoreElements()) {
            BasicConfigurator.configure();
            Logger.getRootLogger().setLevel(Level.OFF);
        }
    }

    /**
     * Called after each test
     *
     * @throws Exception if anything goes wrong
     */
    @Override
    public void tearDown() throws Exception {

        // need to make sure we throw out all thread locals before we go on...
        int tries = 0;
        while (TestHarness.isActive() && tries++ <= 100) {
            TestHarness.closeOnCurrentThread();
        }
        if (tries > 100) {
            throw new Exception("Couldn't throw out thread locals!");
        }

        super.tearDown();
    }

    public void assertXMLisReasonable(String xml) throws Exception {
        assertNotNull(xml);
        assertNotNull(DoNotUseThisXMLUtils.docToFormattedXML(DoNotUseThisXMLUtils.openXMLDocFromStrBuffer(xml)));
    }

    public void assertXpathExistsAndEvaluatesTo(String expected, String xpathExp, String xml) throws Exception {
        assertXpathExists(xpathExp, xml);
        assertXpathEvaluatesTo(expected, xpathExp, xml);
    }

    /** burns some CPU time (10 rounds) */
    public void doSomethingExpensive() {
        this.doSomething(10);
    }

    /** burns some CPU time (5 rounds) */
    public void doSomethingModeratelyExpensive() {
        this.doSomething(5);
    }

    /** burns CPU time by creating a SecureRandom and throwing an exception, n times */
    public void doSomething(int n) {
        for (int i = 0; i < n; ) {
            try {
                new SecureRandom().nextInt();
                throw new Exception("Yuck!");
            } catch (Exception e) {
                i++;
            }
        }
    }
}
