/*
 * Stand-in for the registry's client library class com.obvelor.lisa.remote.lek.LEKEncoder: decodes
 * the events an agent attached to a frame.
 *
 * Plain form of a frame's lekInfo: one event per line, each line a URL-encoded (UTF-8) query string
 * with the fields id, key, value, msg and next, any of them left out, e.g.
 *
 *   id=14&key=color&value=dark+red
 *   id=21&msg=Step+failed
 *   next=Check+order
 *
 * A missing id is 0; other missing fields are null. Blank lines are skipped.
 */
package com.obvelor.lisa.remote.lek;

import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LEKEncoder
{
    /**
     * @return the events of the frame's lekInfo in their order; empty when it holds none.
     */
    public static List<LEKEvent> decode(TransactionFrame frame)
    {
        List<LEKEvent> events = new ArrayList<LEKEvent>();
        String lek = frame.getLekInfo();
        if (lek == null)
        {
            return events;
        }
        for (String line : lek.split("\r?\n"))
        {
            line = line.trim();
            if (line.length() == 0)
            {
                continue;
            }
            Map<String, String> fields = new HashMap<String, String>();
            for (String pair : line.split("&"))
            {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                fields.put(name, eq < 0 ? "" : decodePart(pair.substring(eq + 1)));
            }
            String id = fields.get("id");
            events.add(new LEKEvent(id == null ? 0 : Integer.parseInt(id.trim()), fields.get("key"),
                    fields.get("value"), fields.get("msg"), fields.get("next")));
        }
        return events;
    }

    private static String decodePart(String s)
    {
        try
        {
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
