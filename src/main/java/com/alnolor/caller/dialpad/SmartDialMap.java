/*
 * Dialpad character operations: normalizing characters, mapping them to dialpad keys and digits,
 * and checking whether they are valid.
 */
package com.alnolor.caller.dialpad;

public interface SmartDialMap {

    char normalizeCharacter(char ch);

    byte getDialpadIndex(char ch);

    char getDialpadNumericCharacter(char ch);

    boolean isValidDialpadCharacter(char ch);

    boolean isValidDialpadNumericChar(char ch);

    boolean isValidDialpadAlphabeticChar(char ch);
}
