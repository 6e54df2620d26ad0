package com.alnolor.caller.dialpad;

/**
 * The character map of the phone keypad that smart dial matches typed digits with.
 */
public class SmartDialPrefix {

    /** Letters of the keys 2 to 9, in key order */
    private static final String[] KEY_LETTERS = new String[] {
            "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};

    private static final SmartDialMap mMap = new LatinSmartDialMap();

    public static SmartDialMap getMap() {
        return mMap;
    }

    /**
     * Latin letters a-z on the keys 2 to 9, digits on their own key.
     */
    private static class LatinSmartDialMap implements SmartDialMap {

        @Override
        public char normalizeCharacter(char ch) {
            return Character.toLowerCase(ch);
        }

        /** The key of the character: 0-9, or -1 for a character on no key. */
        @Override
        public byte getDialpadIndex(char ch) {
            if (isValidDialpadNumericChar(ch)) {
                return (byte) (ch - '0');
            }
            if (isValidDialpadAlphabeticChar(ch)) {
                for (int i = 0; i < KEY_LETTERS.length; i++) {
                    if (KEY_LETTERS[i].indexOf(ch) >= 0) {
                        return (byte) (i + 2);
                    }
                }
            }
            return -1;
        }

        /** The digit of the key that holds the character; other characters stay as they are. */
        @Override
        public char getDialpadNumericCharacter(char ch) {
            byte index = getDialpadIndex(ch);
            return index >= 0 ? (char) ('0' + index) : ch;
        }

        @Override
        public boolean isValidDialpadCharacter(char ch) {
            return isValidDialpadAlphabeticChar(ch) || isValidDialpadNumericChar(ch);
        }

        @Override
        public boolean isValidDialpadNumericChar(char ch) {
            return ch >= '0' && ch <= '9';
        }

        @Override
        public boolean isValidDialpadAlphabeticChar(char ch) {
            return ch >= 'a' && ch <= 'z';
        }
    }
}
