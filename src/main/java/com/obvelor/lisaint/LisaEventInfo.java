package com.obvelor.lisaint;

import com.obvelor.lisaint.utils.DoNotUseThisStrUtil;
import com.obvelor.lisaint.utils.DoNotUseThisXMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;

public class LisaEventInfo implements IReport
{
    static final String LISAEVENTTAG   =   "lisaEvent";
    static final String LISAEVENTID    =   "id";
    static final String LISAEVENTSHORT =   "short";
    static final String LISAEVENTLONG  =   "long";
   
    private int eventID;
    private String shortDesc;
    private String longDesc;
    
    private static final String  LISAEVENT = "LisaEvent";                      
    private static final String ID = "id";
    private static final String SHORT = "short";
    private static final String LONG = "long";
        
    /**
     * Bean constructor
     */
    LisaEventInfo(){}
    
    /**
     * @param eventID The eventID to set.
     */
    public void setEventID(int eventID)
    {
        this.eventID = eventID;
    }
    /**
     * Add a short description for the event
     * @param aShortDesc
     */
    public void setShortDesc(String aShortDesc)
    {
        shortDesc = aShortDesc;        
    }
    
    /**
     * Add a longer description for the situation
     * @param aLongDesc
     */
    public void setLongDesc(String aLongDesc)
    {
        longDesc = aLongDesc;
    }
    /**
     * Describe an event in a simple free-text way.
     * There is an id field so that the calling application can determine meaning
     * 
     * @param aEventID - id of the event
     * @param aShortDesc - one liner
     * @param aLongDesc - more detail
     */
    LisaEventInfo(int aEventID, String aShortDesc, String aLongDesc)
    {
        eventID = aEventID;
        shortDesc = aShortDesc;
        longDesc = aLongDesc;
    }
    /**
     * Get the event id
     * @return
     */
    public int getEventID()
    {
        return eventID;
    }
    public String getShortDesc()
    {
        return shortDesc;
    }
    public String getLongDesc()
    {
        return longDesc;
    }
    public void writeXML(PrintWriter pw)
    {
        DoNotUseThisXMLUtils.streamOpenTag(pw, LISAEVENT);
      
    
      DoNotUseThisXMLUtils.streamTagAndChild(pw,ID,String.valueOf(eventID));
      DoNotUseThisXMLUtils.streamTagAndChild(pw,SHORT,  DoNotUseThisStrUtil.safeString(shortDesc));
      DoNotUseThisXMLUtils.streamTagAndChild(pw,LONG, DoNotUseThisStrUtil.safeString(longDesc));
    
        DoNotUseThisXMLUtils.streamCloseTag(pw,LISAEVENT);
    }

    /* 
     * @see IReport#readXML(org.w3c.dom.Element)
     */
    public void readXML(Element e)
    {
        eventID = Integer.parseInt(DoNotUseThisXMLUtils.findChildGetItsText(e,ID));
        shortDesc =     DoNotUseThisXMLUtils.findChildGetItsText(e,SHORT);
        longDesc =      DoNotUseThisXMLUtils.findChildGetItsText(e,LONG);
    }
}
