/*
 * Calls every annotated method of EntityListener by reflection, in the way a JPA provider calls
 * lifecycle callbacks, and builds the event line each call should record. The recorded ejb events
 * of the open harness transaction must match exactly. LazyItem's toString logs an error and
 * throws; the listener must show it as "<toString() failed>", keep the transaction unfailed and
 * record the message naming the class.
 */
package com.obvelor.lisaint.javaee;

import static org.junit.Assert.*;

import com.obvelor.lisaint.Integrator;
import com.obvelor.lisaint.TestHarness;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.Test;

public class EntityListenerTest {

    public static class Item {
        public String toString() {
            return "Item 7";
        }
    }

    /** An entity whose toString needs a closed session, as a lazy ORM proxy does. */
    public static class LazyItem {
        public String toString() {
            RuntimeException e = new RuntimeException("no session");
            Logger.getLogger("orm").error("could not initialize proxy", e);
            throw e;
        }
    }

    /** Calls each lifecycle callback as the JPA provider does; returns the events they should add. */
    private static List<String> lifecycle(Object entity, String shown) throws Exception {
        EntityListener listener = new EntityListener();
        List<String> expected = new ArrayList<String>();
        for (Method m : EntityListener.class.getDeclaredMethods()) {
            // Unannotated methods are skipped, and the first annotation's simple name becomes the
            // event word, such as a PrePersist callback giving "Invoke PrePersist ...".
            if (m.getDeclaredAnnotations().length == 0) continue;
            m.setAccessible(true);
            m.invoke(listener, entity);
            expected.add("Invoke " + m.getDeclaredAnnotations()[0].annotationType().getSimpleName() + " "
                    + entity.getClass().getName() + " [" + shown + "]");
        }
        return expected;
    }

    @Test
    public void lifecycleCallbacksBecomeEjbEvents() throws Exception {
        TestHarness.openOnCurrentThread("save");
        List<String> expected = lifecycle(new Item(), "Item 7");
        expected.addAll(lifecycle(new LazyItem(), "<toString() failed>"));
        // Two calls to lifecycle, one per entity, add one line per annotated method, so 14 means
        // seven callbacks.
        assertEquals(14, expected.size());
        assertEquals(expected, TestHarness.getCompInfoForCurrentThread().getEjbEvents());
        String xml = TestHarness.closeOnCurrentThread();
        assertFalse(Integrator.fromXML(xml).getTransactionList().get(0).isTransFailed());
        assertTrue(xml, xml.contains("While doing a toString() on an entity of class " + LazyItem.class.getName()));
    }
}
