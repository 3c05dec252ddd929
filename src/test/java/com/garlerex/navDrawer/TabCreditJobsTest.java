/*
 * Each test reaches the tab UI's profile through tabProfile() and opens a credit screen by
 * clicking. Results are checked both on screen and through balance(...), which reads the backend.
 * Amounts are compared within 0.001. The unreachable-server test points the static
 * AppUtility.webServiceUrl at a closed port and restores it in finally.
 */
package com.garlerex.navDrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.garlerex.ActionBarTabActivity;
import com.garlerex.AppUtility;
import com.garlerex.R;
import com.garlerex.Splash;
import com.garlerex.profile.ProfileActivityMain;
import com.garlerex.profile.ScratchCardActivity;
import com.garlerex.profile.ViewTrustKeysActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.net.ServerSocket;

/** The tab UI's twins of the credit screens, reached from its profile. */
@RunWith(RobolectricTestRunner.class)
public class TabCreditJobsTest extends CreditBase {

    static Activity tabProfile() {
        // Splash is expected to start the tab activity by itself, and next(...) picks that
        // activity up.
        Activity tabs = next(drawn(Robolectric.buildActivity(Splash.class).setup().get()), WAIT);
        assertTrue(tabs instanceof ActionBarTabActivity);
        tabs.onOptionsItemSelected(new RoboMenuItem(R.id.action_profile));
        Activity profile = next(tabs, WAIT);
        assertTrue(profile instanceof ProfileActivityMain);
        // The profile is handed back only once its buy-credit entry exists, so callers can click
        // it right away.
        assertTrue(waitFor(() -> profile.findViewById(R.id.buy_credit_layout) != null, WAIT));
        return profile;
    }

    @Test
    public void scratchCardTopsUp() throws Exception {
        String id = buyer().getString("userID");
        double before = balance(id);
        Activity profile = tabProfile();
        Activity topUp = click(profile, profile.findViewById(R.id.buy_credit_layout));
        Activity card = click(topUp, topUp.findViewById(R.id.layout_scratch_card));
        assertTrue(card instanceof ScratchCardActivity);
        EditText number = (EditText) card.findViewById(R.id.edittext_scratch_card);
        // The card number field stays disabled until the screen is ready, so text is entered only
        // after it is enabled.
        assertTrue(waitFor(number::isEnabled, WAIT));
        number.setText("5555666677778888");
        Activity tabs = click(card, card.findViewById(R.id.btn_submit_card));
        assertTrue(tabs instanceof ActionBarTabActivity);
        // A submitted card returns to the tabs with a message of 25.00 credits, so a balance of 10
        // must read 35.
        assertTrue(waitFor(() -> shows(tabs, "Scratch card accepted: 25.00 credits added"), WAIT));
        assertEquals(before + 25, balance(id), 0.001);
    }

    @Test
    public void promoCodeCredits() throws Exception {
        String id = buyer().getString("userID");
        double before = balance(id);
        Activity profile = tabProfile();
        Activity add = click(profile, profile.findViewById(R.id.money_addpromo_layout));
        ((EditText) add.findViewById(R.id.promo_input_field)).setText("WELCOME10");
        add.findViewById(R.id.btnsubmit_promo_code).performClick();
        // A finished activity marks a successful redeem, and the code must add exactly 10: 20
        // becomes 30.
        assertTrue(waitFor(add::isFinishing, WAIT));
        assertEquals(before + 10, balance(id), 0.001);
    }

    @Test
    public void promoCodeSaysSoWhenTheServerCannotBeReached() throws Exception {
        buyer();
        Activity profile = tabProfile();
        Activity add = click(profile, profile.findViewById(R.id.money_addpromo_layout));
        ((EditText) add.findViewById(R.id.promo_input_field)).setText("WELCOME10");
        String url = AppUtility.webServiceUrl;
        // The port is bound and then released by the try-with-resources, so connections to it are
        // refused.
        try (ServerSocket down = new ServerSocket(0)) {
            AppUtility.webServiceUrl = "http://127.0.0.1:" + down.getLocalPort();
        }
        try {
            add.findViewById(R.id.btnsubmit_promo_code).performClick();
            // The screen must show the app's no_services_found text; on failure, the message lists
            // what the screen showed.
            assertTrue(texts(add), waitFor(() -> shows(add, add.getString(R.string.no_services_found)), WAIT));
        } finally {
            AppUtility.webServiceUrl = url;
        }
    }

    @Test
    public void creditIsTransferred() throws Exception {
        String receiver = newSupplier("Tina Tab");
        String receiverId = signIn(receiver, "secret1").getString("userID");
        String id = buyer().getString("userID");
        double before = balance(id);
        Activity profile = tabProfile();
        Activity transfer = click(profile, profile.findViewById(R.id.money_transfer_layout));
        // The transfer screen is used only once it shows the sender's current balance, in the form
        // convertToTwoDecimal gives.
        assertTrue(waitFor(() -> text(transfer, R.id.transfer_credit_credit).equals(AppUtility.convertToTwoDecimal("" + before)), WAIT));
        ((EditText) transfer.findViewById(R.id.transfer_credit_receiver_input_field)).setText(receiver);
        ((EditText) transfer.findViewById(R.id.transfer_credit_input_field)).setText("2");
        transfer.findViewById(R.id.btnsubmit_transfer_credit).performClick();
        assertTrue(waitFor(transfer::isFinishing, WAIT));
        // The sender loses exactly the 2 credits sent.
        assertEquals(before - 2, balance(id), 0.001);
        // The receiver is expected to start with 5 credits, so 7 after the transfer.
        assertEquals(5 + 2, balance(receiverId), 0.001);
    }

    @Test
    public void transferWithoutAnAmountAsksForOne() throws Exception {
        double before = balance(buyer().getString("userID"));
        Activity profile = tabProfile();
        Activity transfer = click(profile, profile.findViewById(R.id.money_transfer_layout));
        assertTrue(waitFor(() -> text(transfer, R.id.transfer_credit_credit).equals(AppUtility.convertToTwoDecimal("" + before)), WAIT));
        ((EditText) transfer.findViewById(R.id.transfer_credit_receiver_input_field)).setText("supplier@example.com");
        transfer.findViewById(R.id.btnsubmit_transfer_credit).performClick();
        assertTrue(waitFor(() -> shows(transfer, "Please enter a valid amount."), WAIT));
    }

    @Test
    public void trustedKeyIsAddedAndListed() throws Exception {
        String supplier = newSupplier("Kai Key");
        buyer();
        // These statics are set before the trust-key activity is built, which fixes the service it
        // lists keys for.
        AppUtility.viewTrustKeyServiceId = "1";
        AppUtility.viewTrustKeyServiceName = "Plumber";
        Activity keys = drawn(Robolectric.buildActivity(ViewTrustKeysActivity.class).setup().get());
        Activity add = click(keys, keys.findViewById(R.id.magnify_layout));
        ((EditText) add.findViewById(R.id.txtaddPrivateKey)).setText(supplier);
        // The Submit button is found by its text in the add screen's window.
        view(add.getWindow().getDecorView(), "Submit").performClick();
        Activity listed = next(add, WAIT);
        assertTrue(listed instanceof ViewTrustKeysActivity);
        // The new key is listed under the supplier's name, not the email that was typed.
        assertTrue(waitFor(() -> shows(listed, "Kai Key"), WAIT));
    }
}
