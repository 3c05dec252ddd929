/*
 * Checks password recovery and password change through the app's screens, using the sign-up,
 * typing and navigation helpers of TabScreens. Recovery sends a code by SMS; the test reads the
 * code from the message the app sent and types it back, after a wrong code is rejected. A password
 * change must first pass ConfirmPasswordActivity with the current password, and afterwards only
 * the new password signs in. The last test fires the SMS sent report 16 s late and checks that the
 * code screen still works.
 */
package com.garlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Forgotten password by SMS code, and a password change behind the confirm-password gate. */
@RunWith(RobolectricTestRunner.class)
public class TabPasswordTest extends TabScreens {

    @Test
    public void forgotPasswordIsResetWithTheSmsCode() throws Exception {
        String email = newEmail();
        // The account is created with a phone number and then signed out, so recovery starts from
        // the log-in screen.
        reach(signUpByPhone("Fay Forgot", email, "+971500000201", true), ActionBarTabActivity.class);
        signedOut();

        ProblemSigningInActivity problem = askForACodeBySms("+971500000201");
        ShadowSmsManager.TextSmsParams sms = smsSent();
        assertEquals("+971500000201", sms.getDestinationAddress());

        // A wrong code shows a toast, and the next attempt is typed on the same screen.
        type(problem, R.id.editText_verification_code, "----");
        tap(problem, R.id.next);
        assertEquals(problem.getString(R.string.enter_orrect_verification_code), ShadowToast.getTextOfLatestToast());
        // The code is accepted in lower case too, so the check does not depend on letter case.
        type(problem, R.id.editText_verification_code, codeIn(problem, sms.getText()).toLowerCase());
        tap(problem, R.id.next);
        ResetPasswordActivity reset = reach(problem, ResetPasswordActivity.class);
        assertTrue(texts(reset).contains(email));

        type(reset, R.id.textView_newPassword, "renewed1");
        type(reset, R.id.textView_ConfirmNewPassword, "renewed1");
        tapText(reset, "Submit");
        reach(reset, LoginMainActivity.class);
        // The reset screen's progress dialog must be closed once the log-in screen is reached.
        assertTrue(waitFor(() -> !reset.progress.isShowing(), WAIT));
        reach(logIn(email, "renewed1"), ActionBarTabActivity.class);
    }

    @Test
    public void changePasswordOnlyAfterTheCurrentOneIsConfirmed() {
        String email = newEmail();
        Activity tabs = signUp("Cole Change", email, "secret1");
        shadowOf(tabs).clickMenuItem(R.id.action_more);
        SettingActivity settings = reach(tabs, SettingActivity.class);
        tap(settings, R.id.relativeLayout_change_password);
        ConfirmPasswordActivity gate = reach(settings, ConfirmPasswordActivity.class);

        type(gate, R.id.edt_con_password, "notmine1");
        tap(gate, R.id.btn_proceed);
        assertTrue(texts(gate), shows(gate, R.string.toast_incorrect_password));
        // No screen may start within 500 ms of a wrong password.
        assertNull(next(gate, 500));

        type(gate, R.id.edt_con_password, "secret1");
        tap(gate, R.id.btn_proceed);
        ChangePasswordActivity change = reach(gate, ChangePasswordActivity.class);
        type(change, R.id.editText_newPassword, "changed1");
        type(change, R.id.editText_confirm_password, "changed2");
        tap(change, R.id.button_change_password);
        // A mismatched confirmation shows Password did not match and keeps the change screen open.
        assertTrue(texts(change), shows(change, "Password did not match"));

        type(change, R.id.editText_confirm_password, "changed1");
        tap(change, R.id.button_change_password);
        settings = reach(change, SettingActivity.class);
        assertTrue(texts(settings), shows(settings, R.string.toast_password_change_successfully));
        // The gate now accepts the new password, changed1.
        tap(settings, R.id.relativeLayout_change_password);
        gate = reach(settings, ConfirmPasswordActivity.class);
        type(gate, R.id.edt_con_password, "changed1");
        tap(gate, R.id.btn_proceed);
        reach(gate, ChangePasswordActivity.class);

        signedOut();
        LoginMainActivity login = logIn(email, "secret1");
        // The old password is refused, and then the new one signs in.
        assertTrue(texts(login), refused(login));
        reach(logIn(email, "changed1"), ActionBarTabActivity.class);
    }

    @Test
    public void theCodeScreenStaysOpenWhenTheSmsReportComesLate() throws Exception {
        String email = newEmail();
        reach(signUpByPhone("Lee Late", email, "+971500000202", true), ActionBarTabActivity.class);
        signedOut();

        ProblemSigningInActivity problem = askForACodeBySms("+971500000202");
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        assertTrue(waitFor(() -> radio.getLastSentTextMessageParams() != null, WAIT));
        ShadowSmsManager.TextSmsParams sms = radio.getLastSentTextMessageParams();
        // Clearing the radio's last message leaves sms as the only record of the code that was
        // sent.
        radio.clearLastSentTextMessageParams();
        // The sent report is fired with RESULT_OK only after 16 s have passed.
        pass(16000);
        sms.getSentIntent().send(Activity.RESULT_OK);
        waitFor(() -> true, 0);
        // The late report must not close the code screen, and the code it carried still leads to
        // the reset screen.
        assertFalse(problem.isFinishing());

        type(problem, R.id.editText_verification_code, codeIn(problem, sms.getText()));
        tap(problem, R.id.next);
        reach(problem, ResetPasswordActivity.class);
    }

    /** From the log-in screen, asks for a code by SMS to the phone and confirms the number. */
    private ProblemSigningInActivity askForACodeBySms(String phone) throws Exception {
        LoginMainActivity login = open(LoginMainActivity.class, new Intent());
        tapText(login, "Problem signing in?");
        ProblemSigningInActivity problem = reach(login, ProblemSigningInActivity.class);
        tap(problem, R.id.radioButton_sms);
        type(problem, R.id.editText_enterPhoneORemail, phone);
        tap(problem, R.id.button3);
        // ProgressDialog is a subclass of AlertDialog, so the wait skips the progress dialog and
        // stops at the confirmation dialog; its positive button confirms the number.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), WAIT);
        answer(DialogInterface.BUTTON_POSITIVE);
        return problem;
    }
}
