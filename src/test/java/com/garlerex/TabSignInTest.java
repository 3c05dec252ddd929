package com.garlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log in by email: ObtainLoginKey lets the right password in and refuses a wrong one. */
@RunWith(RobolectricTestRunner.class)
public class TabSignInTest extends TabScreens {

    @Test
    public void logInByEmailOpensTheTabsAndAWrongPasswordIsRefused() {
        String email = newEmail();
        signUp("Lee Login", email, "secret1");
        signedOut();

        LoginMainActivity login = logIn(email, "wrong-pass");
        assertTrue(texts(login), refused(login));
        assertNull(next(login, 500));
        assertEquals("", AppUtility.userid);

        reach(logIn(email, "secret1"), ActionBarTabActivity.class);
        restart();
        assertEquals(email, AppUtility.User_Name);
        assertTrue(AppUtility.userid.length() > 0);
    }
}
