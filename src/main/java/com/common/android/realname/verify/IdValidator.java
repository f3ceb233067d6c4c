/*
 * Checks an 18-character resident ID number in stages: format, region prefix, a real birth date
 * that is not in the future, then the weighted check character. isValid also requires a non-blank
 * name and turns a date parse failure into false.
 */
package com.common.android.realname.verify;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// 18 位居民身份证号校验 (GB 11643)
public class IdValidator {

    private static final String PROVINCES = ",11,12,13,14,15,21,22,23,31,32,33,34,35,36,37,41,42,43,44,45,46,"
            + "50,51,52,53,54,61,62,63,64,65,71,81,82,91,";
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";

    public static boolean isValid(String realName, String personId) {
        if (realName == null || realName.trim().isEmpty()) {
            return false;
        }
        try {
            return isValidPersonId(personId);
        } catch (ParseException e) {
            return false;
        }
    }

    public static boolean isValidPersonId(String personId) throws ParseException {
        // Requires seventeen digits followed by a digit or an uppercase X; a lowercase x fails
        // here.
        if (personId == null || !personId.matches("\\d{17}[\\dX]")) {
            return false;
        }
        if (!PROVINCES.contains("," + personId.substring(0, 2) + ",")) {
            return false;
        }
        if (getBirthDate(personId).after(new Date())) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (personId.charAt(i) - '0') * WEIGHTS[i];
        }
        // Each of the first 17 digits is multiplied by its weight. The sum mod 11 picks the
        // expected last character: a remainder of 2 expects 'X', and a remainder of 0 expects '1'.
        return CHECK_CODES.charAt(sum % 11) == personId.charAt(17);
    }

    // 第 7-14 位出生日期 yyyyMMdd
    static Date getBirthDate(String personId) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Non-lenient parsing rejects impossible dates such as month 13 by throwing
        // ParseException, which reaches isValidPersonId's caller.
        format.setLenient(false);
        return format.parse(personId.substring(6, 14));
    }
}
