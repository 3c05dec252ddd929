/*
 * Tests phone registration. signUpByPhone opens UserContactAuthentication, reads the code from the
 * SMS the app sends and types a code back. The right code reaches the tabs and stores the email,
 * phone and name as typed, including for a business account and an Arabic name. A wrong code shows
 * a toast, opens nothing and leaves no account to log in to.
 */
package com.garlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Register by phone: the code goes out by SMS and only that code, typed back, registers. */
@RunWith(RobolectricTestRunner.class)
public class TabSmsTest extends TabScreens {

    @Test
    public void registerByPhoneWithTheCodeFromTheSms() throws Exception {
        String email = newEmail();
        // true makes the helper type back the code it read from the sent SMS.
        reach(signUpByPhone("Pat Phone", email, "+971500000101", true), ActionBarTabActivity.class);
        restart();
        assertEquals(email, AppUtility.User_Name);
        assertEquals("+971500000101", AppUtility.phone_num);

        signedOut();
        // The password is the one signUpByPhone puts in the intent.
        reach(logIn(email, "secret1"), ActionBarTabActivity.class);
    }

    @Test
    public void aBusinessRegistersByPhoneWithTheCodeFromTheSms() throws Exception {
        // Sets the static business choice before the phone screen opens.
        AppUtility.business_value_radiobutton = "1";
        String email = newEmail();
        reach(signUpByPhone("Bo Business", email, "+971500000103", true), ActionBarTabActivity.class);
        restart();
        assertEquals(email, AppUtility.User_Name);
    }

    @Test
    public void aNameInArabicIsKeptAsTyped() throws Exception {
        // The Arabic name is checked after a restart, as the stored value.
        reach(signUpByPhone("سارة", newEmail(), "+971500000104", true), ActionBarTabActivity.class);
        restart();
        assertEquals("سارة", AppUtility.first_name);
    }

    @Test
    public void aWrongCodeRegistersNobody() throws Exception {
        String email = newEmail();
        // false makes the helper type a four-digit code that differs from the one sent.
        SmsVerification verify = signUpByPhone("Wes Wrong", email, "+971500000102", false);
        assertEquals(verify.getString(R.string.enter_valid_verification_code), ShadowToast.getTextOfLatestToast());
        assertNull(next(verify, 1000));
        LoginMainActivity login = logIn(email, "secret1");
        // No account was made, so a log-in with its password is refused.
        assertTrue(texts(login), refused(login));
    }
}
