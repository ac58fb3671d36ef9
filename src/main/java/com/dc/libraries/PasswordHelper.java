package com.dc.libraries;

public class PasswordHelper {
    /**
     * Length bounds are inclusive. The flags require: upperCase an uppercase letter, lowerCase a
     * lowercase letter, numeric a digit, and symbol any character that is not a letter or digit,
     * spaces included.
     */
    public static Boolean CheckPasswordStrength(String string, int minLength, int maxLength, boolean upperCase, boolean lowerCase, boolean numeric, boolean symbol, boolean mustContainNumericOrSymbol) {
        if(string.length() < minLength || string.length() > maxLength) {
            return false;
        }

        boolean gotUpperCase = false, gotLowerCase = false, gotNumeric = false, gotSymbol = false;
        for(int i = 0; i < string.length(); i++) {
            char ch = string.charAt(i);
            gotUpperCase |= Character.isUpperCase(ch);
            gotLowerCase |= Character.isLowerCase(ch);
            gotNumeric |= Character.isDigit(ch);
            gotSymbol |= !Character.isLetterOrDigit(ch);
        }

        // The last flag is met by a digit or a symbol. Letters of either case do not count.
        if((upperCase && !gotUpperCase) || (lowerCase && !gotLowerCase) || (numeric && !gotNumeric) || (symbol && !gotSymbol) || (mustContainNumericOrSymbol && !(gotNumeric || gotSymbol))) {
            return false;
        }

        return true;
    }
}
