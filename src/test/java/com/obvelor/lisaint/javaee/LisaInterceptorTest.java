/*
 * Drives LisaInterceptor with a mocked InvocationContext whose proceed reflectively calls the
 * target method. With no transaction open, a ResultObject result carries the recorded transaction
 * XML back. Inside an open transaction, a throwing method marks its child failed and the exception
 * still reaches the caller. A return type without setLisaIntegrator, with no transaction open,
 * leaves the call unrecorded.
 */
package com.obvelor.lisaint.javaee;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.obvelor.lisaint.Integrator;
import com.obvelor.lisaint.TestHarness;
import com.obvelor.lisaint.TransInfo;
import com.obvelor.lisaint.java.example.ResultObject;
import com.obvelor.lisaint.java.example.TestMe;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.interceptor.InvocationContext;

import org.junit.Test;

public class LisaInterceptorTest {

    public static class Shop {
        public ResultObject order() {
            throw new IllegalStateException("sold out");
        }
    }

    /** The invocation the container hands an around-invoke method. */
    private static InvocationContext call(Object target, String method) throws Exception {
        Method m = target.getClass().getMethod(method);
        InvocationContext c = mock(InvocationContext.class);
        when(c.getTarget()).thenReturn(target);
        when(c.getMethod()).thenReturn(m);
        // Unwrapping InvocationTargetException hands the interceptor the method's own exception,
        // as a container's proceed would.
        when(c.proceed()).thenAnswer(i -> {
            try {
                return m.invoke(target);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
        return c;
    }

    @Test
    public void callIsRecordedAndHandedBackOnItsResult() throws Exception {
        LisaInterceptor li = new LisaInterceptor();
        // No transaction is open here, so the interceptor records one itself and puts its XML on
        // the result.
        ResultObject r = (ResultObject) li.lisaIntegration(call(new TestMe(), "goodWork"));
        TransInfo t = Integrator.fromXML(r.getLisaIntegrator()).getTransactionList().get(0);
        assertEquals("com.obvelor.lisaint.java.example.TestMe#goodWork", t.getName());
        assertEquals("ejb-in", t.getType());
        // a method that throws fails the transaction, and the exception goes on
        TestHarness.openOnCurrentThread("caller");
        try {
            li.lisaIntegration(call(new Shop(), "order"));
            fail();
        } catch (IllegalStateException e) {
            assertEquals("sold out", e.getMessage());
        }
        String xml = TestHarness.closeOnCurrentThread();
        assertTrue(xml, xml.contains("<failTest>true</failTest>"));
        // The failing call is the first child of the caller's transaction, with build status F.
        assertEquals("F", Integrator.fromXML(xml).getTransactionList().get(0).getChildren().get(0).getBuildStatus());
        // no setLisaIntegrator on the return type and no open transaction: the call runs untouched
        InvocationContext works = call(new TestMe(), "goodWorks");
        // The answer returns null if any transaction is active during proceed, so a non-null
        // result proves none was opened.
        when(works.proceed()).thenAnswer(i -> TestHarness.isActive() ? null : new ResultObject[0]);
        assertNotNull(li.lisaIntegration(works));
    }
}
