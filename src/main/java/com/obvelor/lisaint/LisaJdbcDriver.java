package com.obvelor.lisaint;

import com.p6spy.engine.common.P6SpyOptions;
import com.p6spy.engine.common.P6Util;
import com.p6spy.engine.spy.P6CoreFactory;
import com.p6spy.engine.spy.P6SpyDriverCore;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * JDBC driver that wraps a vendor driver with p6spy.
 * <p>
 * Urls of the form &lt;vendor driver class&gt;!&lt;vendor url&gt; are accepted. On connect p6spy is
 * configured with the vendor driver and the connection is made with the vendor url.
 */
public class LisaJdbcDriver extends P6SpyDriverCore implements Driver
{
    private static Logger LOGGER = Logger.getLogger("com.obvelor.lisaint.LisaJdbcDriver");

    static
    {
        initMethod();
    }

    //this is the standard method that p6spy wants to be called to set up its delegator
     public static void initMethod() 
     {
         LOGGER.info("Initializing");
         P6SpyDriverCore.initMethod(LisaJdbcDriver.class.getName());
            
         try 
         {
             DriverManager.registerDriver(new LisaJdbcDriver());
         }
         catch (Exception e) 
         {
             LOGGER.error("Failed to register LisaJdbcDriver", e);
         }
     } 
     
     public LisaJdbcDriver() throws ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException
     {
         super(LisaJdbcDriver.class.getName(), new P6CoreFactory());
     }
     
     /**
      * Only lisa-enabled urls (containing '!') are accepted.
      * 
      * @see java.sql.Driver#acceptsURL(java.lang.String)
      */
     public boolean acceptsURL(String url)
     {
         LOGGER.info("acceptsURL " + url + " " + isLisafiedUrl(url));
         return isLisafiedUrl(url);
     }
     
     private boolean isLisafiedUrl(String url)
     {
         return url.indexOf("!") > 0;
     }
     
     /**
      * if its a url we recognize, set the P6Spy driver as normal, but morph the url back to vendor form.
      * This component does its own p6spy configuration each time it connects.
      * 
      * @see java.sql.Driver#connect(java.lang.String, java.util.Properties)
      */
     public Connection connect(String url, Properties props) throws SQLException
     {
         if (LOGGER.isDebugEnabled()) LOGGER.debug("CONNECT " + url);

         if (!isLisafiedUrl(url))
             return super.connect(url, props);
         
         //url has the form <driver class>!<vendor url>
         StringTokenizer st = new StringTokenizer(url, "!");
         String realDriver = st.nextToken();
         String realUrl = st.nextToken();
         if (LOGGER.isDebugEnabled()) LOGGER.debug("Reconfiguring p6spy for "+ realDriver + " and " + realUrl);
         
         LisaP6SpyProperties p6props = null;
         
         try
        {
            p6props = new LisaP6SpyProperties();
            p6props.properties.setProperty("realdriver", realDriver);
            configure(p6props);
           
        }
         catch (IOException e)
        {
            //properties could not be loaded; connect with the current configuration
        }
         
       if (TestHarness.isActive())
           TestHarness.log("SQL connect " + realUrl);
       
        return super.connect(realUrl, props);
     }

     /**
      * Applies the properties to p6spy: the vendor driver named by realdriver joins p6spy's
      * driver list once and becomes the driver this one passes connections through.
      */
     private void configure(LisaP6SpyProperties p6props) throws SQLException
     {
         new P6SpyOptions().reload(p6props);
         String realDriver = p6props.properties.getProperty("realdriver");
         synchronized (realDrivers)
         {
             for (Object d : realDrivers)
                 if (d.getClass().getName().equals(realDriver))
                 {
                     setPassthru((Driver) d);
                     return;
                 }
             try
             {
                 Driver d = (Driver) P6Util.forName(realDriver).newInstance();
                 realDrivers.add(d);
                 setPassthru(d);
             }
             catch (Exception e)
             {
                 throw new SQLException("Cannot load driver " + realDriver, e);
             }
         }
     }

     public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException
     {
         throw new SQLFeatureNotSupportedException();
     }
}
