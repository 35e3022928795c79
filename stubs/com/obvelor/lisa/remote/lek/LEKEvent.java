/*
 * Stand-in for the registry's client library class com.obvelor.lisa.remote.lek.LEKEvent: one event
 * that an agent attached to a frame (its lekInfo), as LEKEncoder.decode reads it.
 */
package com.obvelor.lisa.remote.lek;

public class LEKEvent
{
    private final int evtId;
    private final String key;
    private final String value;
    private final String msg;
    private final String next;

    LEKEvent(int evtId, String key, String value, String msg, String next)
    {
        this.evtId = evtId;
        this.key = key;
        this.value = value;
        this.msg = msg;
        this.next = next;
    }

    /** Event id, 0 when the event has none. */
    public int getEvtId()
    {
        return evtId;
    }

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }

    public String getMsg()
    {
        return msg;
    }

    /** Name of the next node to run, or null. */
    public String getNext()
    {
        return next;
    }
}
