/*
 * Stand-in for the registry's client library class
 * com.obvelor.lisa.remote.plumbing.JMSMethodInvocation: the code a console asks the registry to run.
 */
package com.obvelor.lisa.remote.plumbing;

public class JMSMethodInvocation
{
    private final String code;

    public JMSMethodInvocation(String code)
    {
        this.code = code;
    }
}
