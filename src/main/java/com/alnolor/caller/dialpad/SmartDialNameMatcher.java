package com.alnolor.caller.dialpad;

import java.util.ArrayList;

/**
 * Matches typed dialpad digits against contact names: a name matches when the keys of its letters,
 * from the start of the name or of one of its words, begin with the digits.
 */
public class SmartDialNameMatcher {

    /** The query, as digits */
    private final String mQuery;

    private final SmartDialMap mMap;

    public SmartDialNameMatcher(String query, SmartDialMap map) {
        mQuery = query;
        mMap = map;
    }

    /**
     * Keeps only the characters on the dialpad keys, each as the digit of its key: "+86 138-0000"
     * becomes "861380000" and "John" becomes "5646".
     */
    public static String normalizeNumber(String number, SmartDialMap map) {
        final StringBuilder s = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char ch = map.normalizeCharacter(number.charAt(i));
            if (map.isValidDialpadCharacter(ch)) {
                s.append(map.getDialpadNumericCharacter(ch));
            }
        }
        return s.toString();
    }

    /**
     * @return True if the name's keys, from the start of the name or of one of its words, begin
     * with the query; the match may run on into the next words. An empty query matches no name.
     */
    public boolean matches(String displayName) {
        if (displayName == null || mQuery.isEmpty()) {
            return false;
        }
        final StringBuilder digits = new StringBuilder();
        final ArrayList<Integer> wordStarts = new ArrayList<Integer>();
        boolean wordStart = true;
        for (int i = 0; i < displayName.length(); i++) {
            char ch = mMap.normalizeCharacter(displayName.charAt(i));
            if (!mMap.isValidDialpadCharacter(ch)) {
                // A separator starts a new word.
                wordStart = true;
                continue;
            }
            if (wordStart) {
                wordStart = false;
                wordStarts.add(digits.length());
            }
            digits.append(mMap.getDialpadNumericCharacter(ch));
        }
        for (int start : wordStarts) {
            if (digits.toString().startsWith(mQuery, start)) {
                return true;
            }
        }
        return false;
    }
}
