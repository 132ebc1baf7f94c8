package com.solmeza.nozerobalance.controllers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads values out of an operator's USSD or SMS reply with the operator's regexp. The result
 * holds the capture groups of the first match in group order (index 0 is group 1); a group that
 * took no part in the match is null. No match, or no regexp, gives an empty list.
 */
public class USSDParser {

    private Pattern mPattern;

    public USSDParser(String regexp) {
        if (regexp != null) {
            // DOTALL lets ".*" run over line breaks, so "(.*)" takes a multi-line reply whole.
            mPattern = Pattern.compile(regexp, Pattern.DOTALL);
        }
    }

    public List<String> parse(String message) {
        List<String> result = new ArrayList<>();
        if (mPattern != null) {
            Matcher matcher = mPattern.matcher(message);
            if (matcher.find()) {
                for (int i = 1; i <= matcher.groupCount(); i++) {
                    result.add(matcher.group(i));
                }
            }
        }
        return result;
    }
}
