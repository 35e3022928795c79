package com.obvelor.lisaint;

import com.obvelor.lisaint.utils.DoNotUseThisStrUtil;
import com.obvelor.lisaint.utils.DoNotUseThisXMLUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.BaseException;

import java.io.PrintWriter;
import java.io.Serializable;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Test property that can be serialized. Invisible to the user, he should see
 * the simple value.
 * If its a string, it is tagged and picked up as a "simple" string. If its
 * something else, it is streamed as XStream xml inside a CDATA section.
 * The legacy encoding (hex string of a serialized object) is still read.
 * Both are read back only for the types that XStream is allowed to read.
 */
public class LisaProp implements IReport, Serializable
{
    
    private String key;
    private Object val;
    private transient String xmlRep;
    private static Logger _logger = Logger.getLogger("com.obvelor.lisaint.LisaProp");
    private static XStream _xstream = new XStream();
    static
    {
        // XStream reads its standard value types; beyond them a value may be of the application's
        // own classes, never of the Java runtime's others
        _xstream.allowTypesByRegExp(new String[] {"(?!(java|javax|jdk|sun|com\\.sun|org\\.(w3c|xml|omg|ietf))\\.).*"});
    }
    
    private static final long serialVersionUID = 4242302688335766599L;

    private static final String LISAPROP="LisaProp";
    private static final String KEY="key";
    private static final String VALUES="valueS";
    private static final String VALUEO="valueO";
    private static final String VALUEX="valueX";
    
    
    public LisaProp() //ser
    {
    }

    private void init(String theKey, Object theVal)
    {
        key = theKey;
        val = theVal;
        xmlRep = _xstream.toXML(theVal);
    }
    
    public LisaProp(String theKey, Serializable theVal)
    {
        init(theKey,theVal);
    }

    public LisaProp(String theKey, Object theVal)
    {
        init(theKey,theVal);
    }
    /**
     * @return Returns the key.
     */
    public Object getKey()
    {
        return key;
    }
    /**
     * @param key The key to set.
     */
    public void setKey(String key)
    {
        this.key = key;
    }
    /**
     * @return Returns the val.
     */
    public Object getVal()
    {
        return val;
    }
    /**
     * @param val The val to set.
     */
    public synchronized void setVal(Serializable val)
    {
        this.val = val;
        xmlRep = null;
    }
    public synchronized String getXmlRep()
    {
        if ((xmlRep == null) && (val != null))
           xmlRep = _xstream.toXML(val);    
        return xmlRep;
    }    
    
    /**
     * @see IReport#writeXML(java.io.PrintWriter)
     */
    public void writeXML(PrintWriter pw)
    {
        if (val == null)
            val = "";
        
        DoNotUseThisXMLUtils.streamOpenTag(pw, LISAPROP);
        DoNotUseThisXMLUtils.streamTagAndChild(pw,KEY,DoNotUseThisStrUtil.safeString(key));
        if (val instanceof String) 
            DoNotUseThisXMLUtils.streamTagAndChild(pw,VALUES,(String)val);
        else
        {
            DoNotUseThisXMLUtils.streamCDATA(pw,VALUEX, getXmlRep());
        }
        DoNotUseThisXMLUtils.streamCloseTag(pw,LISAPROP);
    }

    /**
     * @see IReport#readXML(org.w3c.dom.Element)
     */
    public void readXML(Element e)
    {
        key = DoNotUseThisXMLUtils.findChildGetItsText(e,KEY);
        String ser;
        
        Element vel = DoNotUseThisXMLUtils.findChildElement(e,VALUES);
        if (vel != null)
        {
            val = DoNotUseThisXMLUtils.getChildText(vel);
            return;
        }
        
        ser =  DoNotUseThisXMLUtils.findChildGetItsText(e,VALUEO);
        
        if (ser != null) //legacy encoding of HexStr containing serialized object
        {
            try
            {
                val = (Serializable)DoNotUseThisStrUtil.decodeStringToObject(ser, _xstream.getMapper());
                xmlRep = _xstream.toXML(val);
            }
            catch (Throwable tw)
            {
                _logger.error("Couldn't deserialize object for property named " + key, tw);
                throw new RuntimeException(tw);
            }
        }
        else
        {
            xmlRep = DoNotUseThisXMLUtils.findChildGetItsFirstCDATAText(e,VALUEX);
            if (xmlRep == null)
                throw new RuntimeException("Streamed LisaProp did not contain a recognised value element");
            
            try
            {
                val = _xstream.fromXML(xmlRep);
            }
            catch (BaseException be)
            {
                String msg = "XStream could not deserialize a LISA property named '" + key + "' that was set on the server side.\nThis is usually because a server class is not available to LISA (not in hotDeploy or classpath) ";
                _logger.debug(msg, be);
                val = msg + "\n" + be.getMessage() + "\nCheck the '" + key + ".xml' property for the necessary classes";
            }
        }
    }
}
