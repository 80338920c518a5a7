package org.lsd.regex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the org.lsd.regex library, which no registry serves: a pattern builder on
 * java.util.regex with only the members NetflixSession calls. Each builder call adds one
 * capturing group, numbered from 1 in call order; a match stays within one line.
 */
public class RegEx {

    private final StringBuilder pattern = new StringBuilder();

    public static RegEx start() {
        return new RegEx();
    }

    /** Any text up to and including the given text. */
    public RegEx endsWith(String text) {
        return add(".*?" + Pattern.quote(text));
    }

    public RegEx eq(String text) {
        return add(Pattern.quote(text));
    }

    /** As much text as the rest of the pattern leaves on the line. */
    public RegEx eqAnything() {
        return add(".*");
    }

    private RegEx add(String group) {
        pattern.append('(').append(group).append(')');
        return this;
    }

    public String[] getAllOccurenceOfGroup(String text, int group) {
        List<String> occurences = new ArrayList<String>();
        for (Map<Integer, String> groups : getAllOccurencesOfGroups(text, new int[] {group})) {
            occurences.add(groups.get(group));
        }
        return occurences.toArray(new String[occurences.size()]);
    }

    public List<Map<Integer, String>> getAllOccurencesOfGroups(String text, int[] groups) {
        List<Map<Integer, String>> occurences = new ArrayList<Map<Integer, String>>();
        Matcher matcher = Pattern.compile(pattern.toString()).matcher(text);
        while (matcher.find()) {
            Map<Integer, String> found = new HashMap<Integer, String>();
            for (int group : groups) {
                found.put(group, matcher.group(group));
            }
            occurences.add(found);
        }
        return occurences;
    }
}
