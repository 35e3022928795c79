/*
 * Receives p6spy's log callbacks and forwards them to the test harness for the current thread. SQL
 * statements, batches, commits and rollbacks become SQL records, exceptions become exception
 * events, and free text becomes a property. Nothing is recorded unless the harness is enabled and
 * active on the calling thread, so SQL flushed on another thread is dropped.
 */
package com.obvelor.lisaint;

import com.p6spy.engine.logging.appender.FormattedLogger;
import com.p6spy.engine.logging.appender.P6Logger;

import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * P6Spy logger that supports recording and history for the LISA test engine.
 * The SQL collected via P6Spy is added to the LISA test context of the current thread.
 */
public class P6SpyLisaIntegrator extends FormattedLogger implements P6Logger
{
    private static Logger LOGGER = Logger.getLogger("com.obvelor.lisaint.P6SpyLisaIntegrator");

  public P6SpyLisaIntegrator()
  {
  }
  
  /**
   * Called by p6spy with details of the JDBC operation
   */
  public void logSQL(final int connectionId, final String now, final long elapsed, final String category, final String prepared, final String sql)
  {
    // p6spy's callback supplies no Statement, so every record gets a null statement.
    final Statement statement = null;
    if ( !TestHarness.isEnabled() )
    {
      LOGGER.debug("LISA integration is not enabled");
      return;
    }
    
    if ( !TestHarness.isActive() )
    {
       if (LOGGER.isDebugEnabled())
       {
           LOGGER.debug("LISA integration is enabled but there is no active LISA context on this thread (" + Thread.currentThread().getName() + ")");
           LOGGER.debug("Would have added event for: "  + prepared + sql);
           LOGGER.debug("This usually happens in calls to EJBs when the transaction has been opened by the container. The webservice or ejb call has probably finished and the LISA thread context been closed and THEN the container is commiting the transaction (flushing the SQLs). ");
           LOGGER.debug("This can also happen if the lisa context has been opened with a classloader different to the current classloader (" + getClass().getClassLoader() + "). ");
       }
       return;
    }

    if (LOGGER.isDebugEnabled())
        LOGGER.debug("logSQL cat:" +category+ " prepared:" + prepared+" sql:"+sql);
     
    // The numeric connection id is passed on as text. For commit and rollback, the category name
    // itself is passed as both the prepared and the sql text.
    String connectionInfo = String.valueOf(connectionId);
    
    //the resultset category is not recorded here
    if ("resultset".equals(category));
    else if ("statement".equals(category))
        TestHarness.getCompInfoForCurrentThread().addSql(connectionInfo, statement, prepared, sql, elapsed);
    else if ("batch".equals(category))
        TestHarness.getCompInfoForCurrentThread().addBatch(connectionInfo, statement, prepared, sql, elapsed);
    else if ("commit".equals(category) || "rollback".equals(category))
       TestHarness.getCompInfoForCurrentThread().addSql(connectionInfo, statement, category, category, elapsed);
    else if ("result".equals(category))
    {}
    else
    {
        // Any category not matched above is only debug-logged.
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("UNKNOWN P6 category: " +category+ " prepared: " + prepared +" sql " + sql);
    }
  }
  
  public void logException(final Exception e)
  {
    // Debug-logged whatever the harness state; recorded as an exception event only when the
    // harness is enabled and active.
    LOGGER.debug("Logging exception",e);
    if (TestHarness.isEnabled() && TestHarness.isActive())
        TestHarness.addExceptionEvent(e);
  }

  /**
   * Stores the text as the SERVER_jdbc property.
   */
  public void logText(final String text)
  {
    if (TestHarness.isEnabled() && TestHarness.isActive())
    {
        TestHarness.setLisaProp("SERVER_jdbc",text);
    }
  }
}
