/*
 * Static text helpers: SIP URI and contact parsing, phone number normalising and validation, email
 * validation and MD5 hex hashing.
 */
package com.zaldatia.utils;

import android.text.TextUtils;

import com.zaldatia.log.Logger;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils {
    
    /**
     * Accepts a 00, + or 0 prefix, a non-zero digit, then 6 to 20 more digits: "+441234567"
     * matches, while "0012345" has too few digits.
     */
    private static Pattern phoneNumberPattern = Pattern.compile("^(00|\\+|0)[1-9]\\d{6,20}$", Pattern.CASE_INSENSITIVE);

    public static boolean isEmptyString(String pString) {
        return TextUtils.isEmpty(pString);
    }

    public static String extractNumberFromSipUri(String pString) {
        String result = "";
        if (!TextUtils.isEmpty(pString)) {
            // For "<sip:12345@host>" this yields "12345"; if "<sip:" is absent, indexOf gives -1,
            // startIndex becomes 4 and the check below returns the input unchanged.
            int startIndex = TextUtils.indexOf(pString, "<sip:") + "<sip:".length();
            int endIndex = TextUtils.indexOf(pString, "@", startIndex);
            if (startIndex >= "<sip:".length() && endIndex > 0) {
                result = TextUtils.substring(pString, startIndex, endIndex);
            } else {
                result = pString;
            }
        }
        return result;
    }

    public static String getPhoneNumberInZaldatiaFormat(String number, String countrycode) {
        // Checks run in this order so 00 and 011 are not taken for a single leading 0; only the 0
        // case adds the country code, e.g. "0612" with "31" gives "31612". number must be
        // non-null.
        if (number.startsWith("00")) {
            number = number.replaceFirst("00", "");
        } else if (number.startsWith("+")) {
            number = number.replaceFirst("[+]", "");
        } else if (number.startsWith("011")) {
            number = number.replaceFirst("011", "");
        } else if (number.startsWith("0")) {
            number = number.replaceFirst("0", "");
            number = countrycode + number;
        }

        return number;
    }

    public static boolean isValidEmailAddress(String emailAddress) {
        // The last part must be 2 to 4 letters, matched case-insensitively.
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = emailAddress;
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        return matcher.matches();
    }

    public static String getMd5hash(String pPassword) {
        String md5 = "";
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(pPassword.getBytes());
            md5 = new BigInteger(1, digester.digest()).toString(16);
            // BigInteger drops leading zeros, so the hex string is left-padded back to 32
            // characters.
            while (md5.length() < 32) {
                md5 = "0" + md5;
            }
        } catch (NoSuchAlgorithmException pEx) {            
            Logger.e(pEx.getMessage(), pEx);
        }
        return md5;
    }
    
    public static boolean isPhoneNumber(String pNumberToTest) {
        Matcher matcher = phoneNumberPattern.matcher(pNumberToTest);
        return matcher.matches();
    }
    
    public static String extractIpFromSipContact(String pContact) {
        String result = "";
        try {
            StringTokenizer st = new StringTokenizer(pContact);
            result = st.nextToken("@");
            st = new StringTokenizer(st.nextToken("@"));
            result = st.nextToken(":");
        } catch (Exception e) {
            Logger.e(e.getMessage(), e);
            result = "";
        }
        return result;
    }
}
