package com.dc.libraries;

public class PasswordHelper {
    /**
     * Length bounds are inclusive. The flags require: alpha an uppercase letter, numericAlpha a
     * lowercase letter, numeric a digit, and symbol any character that is not a letter or digit,
     * spaces included.
     */
    public static Boolean CheckPasswordStrength(String string, int minLength, int maxLength, boolean alpha, boolean numericAlpha, boolean numeric, boolean symbol, boolean mustContainNumericAlphaOrSymbol) {
        if(string.length() < minLength || string.length() > maxLength) {
            return false;
        }

        boolean gotAlpha = false, gotNumericAlpha = false, gotNumeric = false, gotSymbol = false;
        for(int i = 0; i < string.length(); i++) {
            char ch = string.charAt(i);
            gotAlpha |= Character.isUpperCase(ch);
            gotNumericAlpha |= Character.isLowerCase(ch);
            gotNumeric |= Character.isDigit(ch);
            gotSymbol |= !Character.isLetterOrDigit(ch);
        }

        // The last flag is met by a digit or a symbol. Letters of either case do not count.
        if((alpha && !gotAlpha) || (numericAlpha && !gotNumericAlpha) || (numeric && !gotNumeric) || (symbol && !gotSymbol) || (mustContainNumericAlphaOrSymbol && !(gotNumeric || gotSymbol))) {
            return false;
        }

        return true;
    }
}
