/*
 * Tests email log-in through LoginMainActivity. A wrong password shows the invalid-credential
 * message, opens nothing and leaves no userid, while the right one reaches the tabs and is stored.
 * When the server cannot be reached, the app reports no connection and never shows the
 * invalid-credential message. A person already signed in who opens IleadBegin is sent to log-in,
 * and the begin screen finishes.
 */
package com.garlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.net.ServerSocket;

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
        // Clears the session the sign-up stored, so the log-in starts from nothing.
        signedOut();

        LoginMainActivity login = logIn(email, "wrong-pass");
        assertTrue(texts(login), refused(login));
        // Within 500 ms no screen opens after the refusal.
        assertNull(next(login, 500));
        assertEquals("", AppUtility.userid);

        reach(logIn(email, "secret1"), ActionBarTabActivity.class);
        restart();
        // After a restart, the stored user name is the email used to log in.
        assertEquals(email, AppUtility.User_Name);
        assertTrue(AppUtility.userid.length() > 0);
    }

    @Test
    public void aLogInWhileTheServerIsDownIsNotCalledWrongCredentials() throws Exception {
        String email = newEmail();
        signUp("Dee Down", email, "secret1");
        signedOut();
        String url = AppUtility.webServiceUrl;
        // Binding port 0 and closing the socket leaves a local port with no listener, so the
        // log-in request fails to connect.
        try (ServerSocket down = new ServerSocket(0)) {
            AppUtility.webServiceUrl = "http://127.0.0.1:" + down.getLocalPort();
        }
        try {
            LoginMainActivity login = logIn(email, "secret1");
            assertTrue(texts(login), shows(login, R.string.toast_no_internet_connection));
            // For 3000 ms the invalid-credential text must not appear; a true from waitFor fails
            // the test.
            assertFalse(texts(login), waitFor(() -> texts(login).contains(login.getString(R.string.toast_invalid_credential)), 3000));
        } finally {
            AppUtility.webServiceUrl = url;
        }
    }

    @Test
    public void aSignedInPersonAtTheBeginScreenGetsTheLogInWithNoBlankScreenLeftBehind() {
        signUp("Ben Begin", newEmail(), "secret1");
        restart();
        IleadBegin begin = open(IleadBegin.class, new Intent());
        reach(begin, LoginMainActivity.class);
        // The begin screen finishes itself, so going back does not land on an empty screen.
        assertTrue(begin.isFinishing());
    }
}
