/*
 * Returns the MD5 digest of a string as 32 uppercase hexadecimal digits.
 */
package com.dc.libraries;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Checksum {

    public static String createChecksum(String string) {

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(string.getBytes());

            byte digest[] = md.digest();
            // A signum of 1 reads the digest as a positive number, so a first byte of 0x80 or more
            // never yields a minus sign.
            BigInteger bigInt = new BigInteger(1,digest);
            String result=String.format("%1$032X", bigInt);

            // Zero pad to the full 32 chars.
            while(result.length()<32){
                result="0"+result;
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
