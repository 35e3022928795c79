/*
 * Stand-in for the registry's client library class com.obvelor.lisa.remote.utils.StringUtils:
 * string helpers the agent package calls.
 */
package com.obvelor.lisa.remote.utils;

public class StringUtils
{
    /**
     * @return true when s equals one of strings (ignoring case when asked); false for a null s.
     */
    public static boolean isStringInStrings(String s, String[] strings, boolean ignoreCase)
    {
        if (s == null || strings == null)
        {
            return false;
        }
        for (String candidate : strings)
        {
            if (ignoreCase ? s.equalsIgnoreCase(candidate) : s.equals(candidate))
            {
                return true;
            }
        }
        return false;
    }
}
