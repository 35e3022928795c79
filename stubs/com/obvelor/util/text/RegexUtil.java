/*
 * Stand-in for the maker's utility class com.obvelor.util.text.RegexUtil: regular expression
 * helpers the agent package calls.
 */
package com.obvelor.util.text;

import java.util.regex.Matcher;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

public class RegexUtil
{
    /**
     * @return the first match of regex in input, or null when there is none or input is null.
     */
    public static MatchResult findMatchResult(String regex, String input)
    {
        if (input == null)
        {
            return null;
        }
        Matcher m = Pattern.compile(regex).matcher(input);
        return m.find() ? m.toMatchResult() : null;
    }
}
