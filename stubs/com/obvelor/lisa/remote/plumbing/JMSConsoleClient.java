/*
 * Stand-in for the registry's client library class com.obvelor.lisa.remote.plumbing.JMSConsoleClient:
 * there is no registry to send an invocation to, so every invocation answers null.
 */
package com.obvelor.lisa.remote.plumbing;

public class JMSConsoleClient
{
    public static Object invoke(JMSMethodInvocation invocation) throws JMSInvocationException
    {
        return null;
    }
}
