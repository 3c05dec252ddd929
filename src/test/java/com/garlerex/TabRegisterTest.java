/*
 * Tests email registration through UserRegistrationNewActivity: a good form signs the new member
 * in and reaches the tabs, a mismatched or too-short password stops on the form, and an email
 * already taken sends the person to the log-in screen with that address filled in.
 */
package com.garlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Register by email: the email check, then RegisterMember, then the tabs. */
@RunWith(RobolectricTestRunner.class)
public class TabRegisterTest extends TabScreens {

    /**
     * Opens the form with type "0" and fills all four fields without submitting, so each test
     * decides when to tap.
     */
    private static UserRegistrationNewActivity fill(String email, String password, String again) {
        UserRegistrationNewActivity form = open(UserRegistrationNewActivity.class, new Intent().putExtra("type", "0"));
        type(form, R.id.fullName, "Rae Register");
        type(form, R.id.regEmail, email);
        type(form, R.id.nterPassword, password);
        type(form, R.id.confirmPassword, again);
        return form;
    }

    @Test
    public void registerByEmailSignsTheNewMemberIn() {
        String email = newEmail();
        signUp("Rae Register", email, "secret1");
        // Rereads shared preferences, so the checks below see what was stored rather than what is
        // held in memory.
        restart();
        assertEquals(email, AppUtility.emailET);
        assertEquals("Rae Register", AppUtility.first_name);
        assertTrue(AppUtility.token_cell.length() > 0);
    }

    @Test
    public void theFormRefusesMismatchedAndShortPasswords() {
        UserRegistrationNewActivity form = fill(newEmail(), "secret1", "secret2");
        // pwdET is the form's submit button.
        tap(form, R.id.pwdET);
        assertTrue(texts(form), shows(form, "Password did not match"));
        // A null from next within 1000 ms means the form opened no other screen.
        assertNull(next(form, 1000));

        // With matching three-character passwords, the submit button stays disabled.
        type(form, R.id.nterPassword, "abc");
        type(form, R.id.confirmPassword, "abc");
        assertFalse(form.findViewById(R.id.pwdET).isEnabled());
    }

    @Test
    public void aTakenEmailLeadsToTheLogInWithTheAddressFilledIn() {
        String email = newEmail();
        signUp("First Owner", email, "secret1");
        // Clears the first owner's stored session, so the second sign-up starts as a fresh
        // install.
        signedOut();

        // The same email with a different password makes the second registration hit the taken
        // address.
        UserRegistrationNewActivity form = fill(email, "secret2", "secret2");
        tap(form, R.id.pwdET);
        LoginMainActivity login = reach(form, LoginMainActivity.class);
        assertEquals(email, ((EditText) login.findViewById(R.id.loginEmail)).getText().toString());
    }
}
