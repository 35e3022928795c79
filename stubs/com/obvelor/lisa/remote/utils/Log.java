/*
 * Stand-in for the registry's client library class com.obvelor.lisa.remote.utils.Log: the logger
 * that the registry client and its callers share.
 */
package com.obvelor.lisa.remote.utils;

import org.apache.log4j.Logger;

public class Log
{
    private static final Logger LOGGER = Logger.getLogger("com.obvelor.lisa.remote");

    public static Logger getLogger()
    {
        return LOGGER;
    }
}
