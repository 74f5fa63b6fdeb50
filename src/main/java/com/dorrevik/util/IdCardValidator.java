/*
 * One static check run in a fixed order: length first, then the 17 digits and their weighted sum,
 * then the check character, then the birth date. Each step returns false at the first failure.
 */
package com.dorrevik.util;

/**
 * Checks a resident ID card number of the PRC: 18 characters, 17 digits and an ISO 7064 MOD 11-2 check
 * character (0-9 or X), with a plausible birth date in places 7-14.
 */
public final class IdCardValidator {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] CHECK = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    private IdCardValidator() {
    }

    public static boolean isValid(String id) {
        if (id == null || id.length() != 18) {
            return false;
        }
        // Upper-casing lets a lower-case check character x match the 'X' entry in CHECK.
        id = id.toUpperCase();
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            char c = id.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
            // Each digit is multiplied by the weight at its own position, and the products are
            // added into one sum.
            sum += (c - '0') * WEIGHTS[i];
        }
        // The sum modulo 11 indexes the expected check character. For example, a sum of 189 leaves
        // a remainder of 2, which requires 'X', and a remainder of 0 requires '1'.
        if (CHECK[sum % 11] != id.charAt(17)) {
            return false;
        }
        // parseInt cannot throw here, because places 7-14 lie within the first 17 characters,
        // which the loop has already checked to be digits.
        int year = Integer.parseInt(id.substring(6, 10));
        int month = Integer.parseInt(id.substring(10, 12));
        int day = Integer.parseInt(id.substring(12, 14));
        if (year < 1900 || month < 1 || month > 12 || day < 1) {
            return false;
        }
        // The table is indexed by month - 1 and lists 29 for February; non-leap years are cut to
        // 28 below.
        int[] days = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        // This is the Gregorian leap rule: year 2000 accepts 29 February, while 1900 accepts at
        // most 28.
        boolean leap = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
        return day <= (month == 2 && !leap ? 28 : days[month - 1]);
    }
}
