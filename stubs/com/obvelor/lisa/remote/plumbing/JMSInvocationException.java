/*
 * Stand-in for the registry's client library class
 * com.obvelor.lisa.remote.plumbing.JMSInvocationException: a call to the registry or an agent failed.
 */
package com.obvelor.lisa.remote.plumbing;

public class JMSInvocationException extends Exception
{
    public JMSInvocationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
