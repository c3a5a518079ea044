/*
 * Holds authentication helpers: an MD5 hex digest used for passwords and device IDs, and
 * extraction of the token header from a response's header list.
 */
package com.priritix.deepspace.providers;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import retrofit.client.Header;

public class Authority {

    public static String encryptPassword(String data){
        String encryptedValue = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            byte[] messageDigest = md.digest(data.getBytes());

            // Signum 1 keeps the digest positive; toString(16) drops leading zero digits, so the
            // loop pads back to the full 32 hex characters.
            BigInteger bigInt = new BigInteger(1, messageDigest);

            encryptedValue = bigInt.toString(16);
            while (encryptedValue.length() < 32) {
                encryptedValue = "0" + encryptedValue;
            }
        } catch (NoSuchAlgorithmException ex) {
            // If MD5 is unavailable, the empty string is returned instead.
            ex.printStackTrace();
        }

        return encryptedValue;
    }

    public static  String getAuthenticationToken(List<Header> headerList){
        String authToken="";
        for (int i = 0; i < headerList.size(); i++) {
            // This name matches Global.AUTHENTICATION_TOKEN_VALUE; the first matching header wins,
            // and "" is returned if none matches.
            if ("X-Yufm-Authentication-Token".equals(headerList.get(i).getName())) {
                authToken= headerList.get(i).getValue();
                break;
            }
        }
        return authToken;
    }

    public static String getUdid(ContentResolver contentResolver) {
        // A null android_id concatenates as "null", so the hash still yields 32 hex characters.
        return encryptPassword(
                Build.FINGERPRINT + Settings.Secure.getString(contentResolver,"android_id"));
    }
}
