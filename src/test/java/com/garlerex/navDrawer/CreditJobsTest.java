/*
 * Runs the credit features end to end under Robolectric: scratch cards, invite and promo codes,
 * transfers between users, the account statement and in-app purchase. Each test signs a user in at
 * the backend, opens the drawer home and reaches a screen through the drawer or the profile. It
 * acts on that screen as a person would, then checks both the shown text and the balance the
 * backend reports. Tests that repeat an action check that the second attempt is refused and leaves
 * the balance where the first one left it. One test points the app's web service address at a
 * closed port to see how both transfer screens handle a failed load.
 */
package com.garlerex.navDrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.garlerex.AppUtility;
import com.garlerex.MainActivityDrawer;
import com.garlerex.R;
import com.garlerex.navDrawer.Activities.ActivityNavScratchCard;
import com.garlerex.navDrawer.Fragments.TopUpFragment;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class CreditJobsTest extends CreditBase {

    @Test
    public void scratchCardTopsUpOnceAndTheSameCardIsRefused() throws Exception {
        String id = buyer().getString("userID");
        // The buyer account is reused across tests and its total is never reset, so every later
        // check is relative to this reading.
        double before = balance(id);
        MainActivityDrawer home = home();
        TopUpFragment top = (TopUpFragment) drawerItem(home, R.id.nav_top_up);
        Activity card = click(home, top.getView().findViewById(R.id.layout_scratch_card));
        assertTrue(card instanceof ActivityNavScratchCard);
        EditText number = (EditText) card.findViewById(R.id.edittext_scratch_card);
        // The screen must show the backend balance formatted to two decimals (42.5 shows as 42.50)
        // and an enabled field before the card number is typed.
        assertTrue(waitFor(() -> number.isEnabled() && text(card, R.id.textView23).equals(AppUtility.convertToTwoDecimal("" + before)), WAIT));

        number.setText("1111222233334444");
        // Submitting returns to the drawer home, which is where the confirmation appears.
        Activity back = click(card, card.findViewById(R.id.btn_submit_card));
        assertTrue(back instanceof MainActivityDrawer);
        assertTrue(waitFor(() -> shows(back, "Scratch card accepted: 10.00 credits added"), WAIT));
        // A card is worth 10 here: a starting balance of 20 must now read 30 at the backend.
        assertEquals(before + 10, balance(id), 0.001);

        // The fragment held from before is used again; home is still the activity that the new
        // card screen starts from.
        Activity again = click(home, top.getView().findViewById(R.id.layout_scratch_card));
        EditText number2 = (EditText) again.findViewById(R.id.edittext_scratch_card);
        assertTrue(waitFor(number2::isEnabled, WAIT));
        number2.setText("1111222233334444");
        // Clicked directly because no new activity is expected this time; the refusal shows on the
        // card screen itself.
        again.findViewById(R.id.btn_submit_card).performClick();
        assertTrue(waitFor(() -> shows(again, "Card Already Used"), WAIT));
        // The refused card must leave the balance at the first top-up's total.
        assertEquals(before + 10, balance(id), 0.001);
    }

    @Test
    public void inviteCodeIsSharedAndPromoCodesCreditOnce() throws Exception {
        // A freshly registered supplier has an invite code that nobody has used, so the first
        // redemption can succeed.
        JSONObject supplier = signIn(newSupplier("Ivy Inviter"), "secret1");
        MainActivityDrawer home = home();
        Fragment promo = drawerItem(home, R.id.nav_promotion);
        Activity share = click(home, promo.getView().findViewById(R.id.layout_earn_credit));
        String code = supplier.getString("inviteCode");
        assertEquals(code, text(share, R.id.promo_code));
        share.findViewById(R.id.btn_send_invite).performClick();
        // The share button starts a chooser; the text actually sent is in the intent wrapped in
        // its EXTRA_INTENT.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(code));

        // Signing in as the buyer overwrites the stored user, so the following home() opens as the
        // buyer.
        String buyerId = buyer().getString("userID");
        double buyerBefore = balance(buyerId), supplierBefore = balance(supplier.getString("userID"));
        home = home();
        promo = drawerItem(home, R.id.nav_promotion);
        Activity add = click(home, promo.getView().findViewById(R.id.layout_receive_credit));
        ((EditText) add.findViewById(R.id.promo_input_field)).setText(code);
        add.findViewById(R.id.btnsubmit_promo_code).performClick();
        assertTrue(waitFor(add::isFinishing, WAIT));
        // Redeeming credits 5 to each side. For example, a buyer at 20 goes to 25, and the inviter
        // also gains 5.
        assertEquals(buyerBefore + 5, balance(buyerId), 0.001);
        assertEquals(supplierBefore + 5, balance(supplier.getString("userID")), 0.001);

        // promo still holds the fragment from the buyer's home, so the screen is reached again
        // without relaunching the app.
        Activity again = click(home, promo.getView().findViewById(R.id.layout_receive_credit));
        ((EditText) again.findViewById(R.id.promo_input_field)).setText(code);
        again.findViewById(R.id.btnsubmit_promo_code).performClick();
        // A second redemption by the same buyer is refused and adds nothing.
        assertTrue(waitFor(() -> shows(again, "Promo Code Already Used."), WAIT));
        assertEquals(buyerBefore + 5, balance(buyerId), 0.001);
    }

    @Test
    public void creditMovesToAnotherUserButNotMoreThanTheBalance() throws Exception {
        // The receiver is new, so its balance is taken to be just the sign-up credit of 5, and the
        // final check expects exactly 5 + 3.
        String receiver = newSupplier("Rita Receiver");
        String receiverId = signIn(receiver, "secret1").getString("userID");
        String id = buyer().getString("userID");
        double before = balance(id);
        MainActivityDrawer home = home();
        drawerItem(home, R.id.nav_profile);
        // The profile fragment builds its layout after the drawer switch, so the test polls for
        // the transfer row until it exists.
        assertTrue(waitFor(() -> home.findViewById(R.id.money_transfer_layout) != null, WAIT));
        Activity transfer = click(home, home.findViewById(R.id.money_transfer_layout));
        assertTrue(waitFor(() -> text(transfer, R.id.transfer_credit_credit).equals(AppUtility.convertToTwoDecimal("" + before)), WAIT));
        ((EditText) transfer.findViewById(R.id.transfer_credit_receiver_input_field)).setText(receiver);
        ((EditText) transfer.findViewById(R.id.transfer_credit_input_field)).setText("3");
        transfer.findViewById(R.id.btnsubmit_transfer_credit).performClick();
        assertTrue(waitFor(transfer::isFinishing, WAIT));
        assertEquals(before - 3, balance(id), 0.001);
        // The receiver must hold its sign-up 5 plus the 3 sent.
        assertEquals(5 + 3, balance(receiverId), 0.001);

        Activity again = click(home, home.findViewById(R.id.money_transfer_layout));
        assertTrue(waitFor(() -> text(again, R.id.transfer_credit_credit).equals(AppUtility.convertToTwoDecimal("" + (before - 3))), WAIT));
        ((EditText) again.findViewById(R.id.transfer_credit_receiver_input_field)).setText(receiver);
        ((EditText) again.findViewById(R.id.transfer_credit_input_field)).setText("" + (int) before);
        // Asking for the whole starting balance after spending 3 exceeds what remains. For
        // example, 20 becomes 17 and the request is 20, so submit must be disabled. The int cast
        // drops any fraction, so 20.5 asks for 20.
        assertFalse(again.findViewById(R.id.btnsubmit_transfer_credit).isEnabled());
        // performClick calls the listener even on a disabled view, so this checks that the
        // screen's own check also refuses the amount.
        again.findViewById(R.id.btnsubmit_transfer_credit).performClick();
        assertTrue(waitFor(() -> shows(again, again.getString(R.string.transfer_credit_wrong_coins_string)), WAIT));
        assertEquals(before - 3, balance(id), 0.001);
    }

    @Test
    public void aTransferOfJustADecimalPointAsksForAValidAmount() throws Exception {
        String receiver = newSupplier("Dot Receiver");
        String id = buyer().getString("userID");
        double before = balance(id);
        MainActivityDrawer home = home();
        drawerItem(home, R.id.nav_profile);
        assertTrue(waitFor(() -> home.findViewById(R.id.money_transfer_layout) != null, WAIT));
        Activity transfer = click(home, home.findViewById(R.id.money_transfer_layout));
        assertTrue(waitFor(() -> text(transfer, R.id.transfer_credit_credit).equals(AppUtility.convertToTwoDecimal("" + before)), WAIT));
        ((EditText) transfer.findViewById(R.id.transfer_credit_input_field)).setText(".");
        ((EditText) transfer.findViewById(R.id.transfer_credit_receiver_input_field)).setText(receiver);
        // A lone decimal point still enables submit, so the refusal has to come from the submit
        // step itself.
        assertTrue(transfer.findViewById(R.id.btnsubmit_transfer_credit).isEnabled());
        transfer.findViewById(R.id.btnsubmit_transfer_credit).performClick();
        // The refusal text must appear, and the backend balance must not move.
        assertTrue(waitFor(() -> shows(transfer, "Please enter a valid amount."), WAIT));
        assertEquals(before, balance(id), 0.001);
    }

    @Test
    public void bothTransferScreensShowNoBalanceWhenItCannotBeLoaded() throws Exception {
        buyer();
        MainActivityDrawer home = home();
        drawerItem(home, R.id.nav_profile);
        assertTrue(waitFor(() -> home.findViewById(R.id.money_transfer_layout) != null, WAIT));
        // The tab-based home's profile is opened too, so both profile screens are tried with the
        // same signed-in buyer.
        Activity tabProfile = TabCreditJobsTest.tabProfile();
        String url = AppUtility.webServiceUrl;
        // Binding port 0 picks a free port. Closing the socket at the end of the block leaves
        // nothing listening there, so the app's requests to that address fail.
        try (ServerSocket down = new ServerSocket(0)) {
            AppUtility.webServiceUrl = "http://127.0.0.1:" + down.getLocalPort();
        }
        try {
            // Each profile opens its own transfer screen; both must show the retry message and
            // 0.00 when the balance cannot load.
            for (Activity profile : new Activity[]{home, tabProfile}) {
                Activity transfer = click(profile, profile.findViewById(R.id.money_transfer_layout));
                assertTrue(waitFor(() -> shows(transfer, transfer.getString(R.string.toast_try_again)), WAIT));
                assertEquals("0.00", text(transfer, R.id.transfer_credit_credit));
            }
        } finally {
            // The address is a static field, so it is restored even when an assertion fails, or
            // the tests that run after would see the dead port.
            AppUtility.webServiceUrl = url;
        }
    }

    @Test
    public void accountStatementListsTheLedger() throws Exception {
        String email = newSupplier("Stella Statement");
        signIn(email, "secret1");
        MainActivityDrawer home = home();
        drawerItem(home, R.id.nav_profile);
        assertTrue(waitFor(() -> home.findViewById(R.id.account_statement_layout) != null, WAIT));
        Activity statement = click(home, home.findViewById(R.id.account_statement_layout));
        // A new supplier's statement must list the sign-up bonus and show a total of 5.00.
        assertTrue(waitFor(() -> shows(statement, "Sign-up bonus") && text(statement, R.id.textView23).equals("5.00"), WAIT));
    }

    @Test
    public void inAppPurchaseIsRefusedByTheStoreAndTheBalanceStays() throws Exception {
        // Binding the store's billing intent now yields this stub service, so the purchase screen
        // finds a service to connect to.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), new IInAppBillingService.Stub());
        String id = buyer().getString("userID");
        double before = balance(id);
        MainActivityDrawer home = home();
        TopUpFragment top = (TopUpFragment) drawerItem(home, R.id.nav_top_up);
        Activity iap = click(home, top.getView().findViewById(R.id.layout_inapp));
        assertTrue(waitFor(() -> text(iap, R.id.textView23).equals(AppUtility.convertToTwoDecimal("" + before)), WAIT));
        iap.findViewById(R.id.product_1).performClick();
        // The purchase must end in the user-cancelled message, with the balance unchanged.
        assertTrue(waitFor(() -> shows(iap, iap.getString(R.string.canceled_by_user)), WAIT));
        assertEquals(before, balance(id), 0.001);
    }
}
