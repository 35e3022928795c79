/*
 * Stand-in for the maker's utility class com.obvelor.util.StrUtil: string helpers the agent
 * package calls.
 */
package com.obvelor.util;

public class StrUtil
{
    /**
     * @return s, or def when s is null.
     */
    public static String safeString(String s, String def)
    {
        return s == null ? def : s;
    }
}
