/*
 * Builds the property set that LisaJdbcDriver hands to p6spy on each connect. Settings come from
 * spy.properties on the classpath when that file is present, and from built-in defaults otherwise.
 * Any IOException from loading or closing propagates out of the constructor, and the driver
 * catches it.
 */
package com.obvelor.lisaint;

import com.p6spy.engine.common.P6SpyProperties;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class LisaP6SpyProperties extends P6SpyProperties
{
    public LisaP6SpyProperties() throws IOException
    {
        // Starts from an empty Properties, so only keys present in the file, or in the defaults
        // below, are set.
        properties = new Properties();

        InputStream is = null;

        try
        {
            is = getClass().getResourceAsStream("/spy.properties");

            if (is != null)
            {
                properties.load(is);
            }
            else
            {
                // built-in defaults when no spy.properties is on the classpath

                properties.setProperty("module.log", "com.p6spy.engine.logging.P6LogFactory");
                properties.setProperty("deregisterdrivers", "true");
                properties.setProperty("filter", "false");
                properties.setProperty("autoflush", " true");
                properties.setProperty("excludecategories", "info,debug,result,batch");
                // The appender setting routes p6spy's log calls to P6SpyLisaIntegrator, which
                // records them against the current thread's test context.
                properties.setProperty("appender", "com.obvelor.lisaint.P6SpyLisaIntegrator");
            }
        }
        finally
        {
            // Closing in finally releases the stream even when load fails.
            if (is != null)
                is.close();
        }
    }
}
