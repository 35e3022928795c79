/*
 * Stand-in for the registry's client library class
 * com.obvelor.lisa.remote.plumbing.JMSConnectionConstants: only records that this process is a console.
 */
package com.obvelor.lisa.remote.plumbing;

public class JMSConnectionConstants
{
    private static boolean consoleProcess;

    public static void setConsoleProcess()
    {
        consoleProcess = true;
    }
}
