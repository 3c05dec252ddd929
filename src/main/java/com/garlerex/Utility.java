package com.garlerex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks on form input used by the sign-in and registration screens.
 */
public class Utility {

    private static final String EMAIL_PATTERN =
            "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    private static final Pattern pattern = Pattern.compile(EMAIL_PATTERN);

    /**
     * True when the text looks like an email address; null is not valid.
     */
    public static boolean validate(String email) {
        if (email == null) {
            return false;
        }
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * True when the text is not null and holds something other than spaces.
     */
    public static boolean isNotNull(String txt) {
        return txt != null && txt.trim().length() > 0;
    }
}
