package com.obvelor.lisaint.javaee;

import com.obvelor.lisaint.TestHarness;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.apache.log4j.Logger;

/**
 * Used to signal LISA that events have occurred.
 *
 */
public class LisaInterceptor {

	private static Logger LOGGER = Logger.getLogger("com.obvelor.lisaint.LisaInterceptor");
	private static ConcurrentHashMap<Class,Boolean> _hasLisaIntegratorCache = new ConcurrentHashMap<Class,Boolean>();

    /**
     * Records the intercepted call in a LISA context and, if the return object supports it,
     * passes the integration data back on it.
     */
    @AroundInvoke
    public Object lisaIntegration(InvocationContext ctx) throws Exception {

    	if (LOGGER.isDebugEnabled()) {
    		LOGGER.debug("intercepted method call "+ctx.getMethod());
    	}

    	if (! TestHarness.isEnabled()) {
    		LOGGER.debug("LISA integration is not enabled");
    		return ctx.proceed();
    	}

        /**
         * If we detect that the return object class has a setLisaIntegrator method, we
         * then know that this integrated method may need to send lisa integration data back to the client
         * and thereby start our own context.
         */
		boolean returnedObjIsIntegrated = classHasLisaIntegrator(ctx.getMethod().getReturnType());
		if (! returnedObjIsIntegrated) {
			LOGGER.debug("return object is not integrated, maybe we have a parent lisa context");
		}

		/**
		 * If there is no active lisa context nor a way to send lisa data back,
		 * just proceed with the call normally.
		 */
		if ( (! returnedObjIsIntegrated) && (! TestHarness.isActive()) ) {
			LOGGER.debug("There is no existing context and no way to return LISA data so go ahead without LISA");
			return ctx.proceed();
		}

		// start a lisa context and record the parameters
		String txName = ctx.getTarget().getClass().getName()+"#"+ctx.getMethod().getName();
    	TestHarness.openOnCurrentThread(txName);
    	TestHarness.getCompInfoForCurrentThread().setType("ejb-in");

		// a Lisa context is started; record the ejb event
		List params = ctx.getParameters() == null ? Collections.EMPTY_LIST : Arrays.asList(ctx.getParameters());
		StringBuilder sb = new StringBuilder();
		sb.append(ctx.getMethod().getDeclaringClass().getName()).append(".");
		sb.append(ctx.getMethod().getName()).append("(");
		if (params.size() > 0) {
			sb.append(params);
		}
		sb.append(")");
		String event = sb.toString();
		TestHarness.getCompInfoForCurrentThread().setName(txName); // add this first so it is top of list
		TestHarness.getCompInfoForCurrentThread().setRequest(event);
		TestHarness.getCompInfoForCurrentThread().addEjbEvent(event);
		
		// make the call and record the exception, if any. This will
		// close the current lisa context, no matter what
		Object retVal = null;
		String lisaIntegrationXML = "";
		try {
			retVal = ctx.proceed();
			TestHarness.getCompInfoForCurrentThread().setResponse(retVal == null ? "<null>" : retVal.toString());
			lisaIntegrationXML = TestHarness.closeOnCurrentThread();
		} catch (Exception e) {
			TestHarness.addExceptionEvent(e);
			TestHarness.failTest(e.getMessage()); // need to record that the test failed
			TestHarness.getCompInfoForCurrentThread().setResponse(retVal == null ? "<null>" : retVal.toString());
			lisaIntegrationXML = TestHarness.closeOnCurrentThread();
			throw e;
		} 
		finally {
			// pass the integration data back on the return value
			if (returnedObjIsIntegrated) {
				if(retVal !=null){
				Method m = retVal.getClass().getMethod("setLisaIntegrator", String.class);
				m.invoke(retVal, lisaIntegrationXML);
				}
			}
		}
		return retVal;
    }

	/**
	 * Determines if a class has a public setLisaIntegrator(String) method
	 */
    private boolean classHasLisaIntegrator(Class clazz) {
    	Boolean cachedValue = _hasLisaIntegratorCache.get(clazz);
    	if (cachedValue == null) {
    		try {
    			clazz.getMethod("setLisaIntegrator", String.class);
    			cachedValue = true;
    		} catch (NoSuchMethodException e) {
    			cachedValue = false;
    		}
    		_hasLisaIntegratorCache.put(clazz, cachedValue);
    	}
    	return cachedValue.booleanValue();
    }
}
