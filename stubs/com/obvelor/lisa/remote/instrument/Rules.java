/*
 * Stand-in for the registry's client library class com.obvelor.lisa.remote.instrument.Rules: only
 * the sink setting, "driver::url::user::password", which PersistManager keeps.
 */
package com.obvelor.lisa.remote.instrument;

import com.obvelor.lisa.remote.persist.PersistManager;

public class Rules
{
    public static void addSink(String sink)
    {
        PersistManager.setRuntimeDefinedSink(sink);
    }
}
