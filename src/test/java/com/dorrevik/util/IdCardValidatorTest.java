/*
 * Checks IdCardValidator.isValid on fixed numbers. One number passes with its check letter in
 * either case, and so does a 29 February birth date in a leap year. Each of these is refused: a
 * changed check character, one character too few or too many, a letter among the digits, null,
 * month 13, and 29 February in a common year.
 */
package com.dorrevik.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The ID-card rule of the real-name page: 18 characters, MOD 11-2 check character, a real birth date. */
public class IdCardValidatorTest {

    @Test
    public void acceptsNumbersWhoseCheckCharacterMatches() {
        assertTrue(IdCardValidator.isValid("11010519491231002X"));
        assertTrue(IdCardValidator.isValid("11010519491231002x"));
        // 29 February of a leap year
        assertTrue(IdCardValidator.isValid("440304200002291236"));
    }

    @Test
    public void refusesWrongCheckLengthCharactersOrDate() {
        assertFalse(IdCardValidator.isValid("110105194912310021"));
        assertFalse(IdCardValidator.isValid("11010519491231002"));
        assertFalse(IdCardValidator.isValid("11010519491231002X1"));
        assertFalse(IdCardValidator.isValid("1101051949123100AX"));
        assertFalse(IdCardValidator.isValid(null));
        // month 13; 29 February of a common year
        assertFalse(IdCardValidator.isValid("110105194913310021"));
        assertFalse(IdCardValidator.isValid("440304199902291236"));
    }
}
