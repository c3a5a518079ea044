/*
 * Static format checks for email addresses and phone numbers.
 */
package com.priritix.deepspace.utils;

import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Input checks for the sign-up, binding and feedback forms. A null value is never valid.
 */
public class Validation {
    /**
     * Mainland mobile number: 11 digits starting with 1, for example 13800138000.
     */
    private static final Pattern PHONE_NUMBER = Pattern.compile("^1\\d{10}$");

    /**
     * Uses the platform's email pattern against the whole string, so surrounding spaces make the
     * check fail.
     */
    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isPhoneNumberValid(String phoneNumber) {
        // matches() needs the whole string, so +8613800138000 fails, and so does a 10-digit
        // 1380013800.
        return phoneNumber != null && PHONE_NUMBER.matcher(phoneNumber).matches();
    }
}
