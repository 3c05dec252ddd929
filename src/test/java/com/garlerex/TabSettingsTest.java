/*
 * Tests the settings screen that the tabs' menu opens. The screen shows the account's email, name,
 * personal type and the app's version. Signing out confirms through a dialog, returns to
 * IleadBegin and removes the stored userID. Go Pro continues to EditGeneralInfoActivity only once
 * its web page has loaded. Invites go out through a share chooser. A profile save against an
 * address with no listener closes its progress dialog and leaves the edit screen open. Each test
 * first signs up a new account.
 */
package com.garlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.garlerex.profile.EditGeneralInfoActivity;
import com.garlerex.profile.ProfileActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

/** Settings: the account's data, sign out, go pro and invites. */
@RunWith(RobolectricTestRunner.class)
public class TabSettingsTest extends TabScreens {

    /**
     * Signs up a fresh account, taps the action_more menu item on the tabs and returns the
     * settings screen that opens.
     */
    private static SettingActivity settingsOf(String name, String email) {
        Activity tabs = signUp(name, email, "secret1");
        shadowOf(tabs).clickMenuItem(R.id.action_more);
        return reach(tabs, SettingActivity.class);
    }

    @Test
    public void settingsShowTheAccountAndSignOutLeadsToTheBeginScreen() {
        String email = newEmail();
        SettingActivity settings = settingsOf("Sid Settings", email);
        // The collected screen text doubles as the failure message of each check below.
        String shown = texts(settings);
        assertTrue(shown, shown.contains(email));
        assertTrue(shown, shown.contains("Sid Settings"));
        assertTrue(shown, shown.contains(settings.getString(R.string.personal)));
        assertTrue(shown, shown.contains(BuildConfig.VERSION_NAME));

        tap(settings, R.id.btn_signout);
        // Confirms the sign-out dialog with its positive button.
        answer(DialogInterface.BUTTON_POSITIVE);
        reach(settings, IleadBegin.class);
        // Sign-out is checked in three places: the in-memory userid, the stored preference key,
        // and the userid again after a restart reads the stored values.
        assertEquals("", AppUtility.userid);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("userID"));
        restart();
        assertEquals("", AppUtility.userid);
    }

    @Test
    public void goProContinuesToTheProfileFormOnceThePageHasLoaded() {
        SettingActivity settings = settingsOf("Gil GoPro", newEmail());
        tap(settings, R.id.btn_gopro2);
        GoProActivity goPro = reach(settings, GoProActivity.class);
        // Continue stays disabled while the page has not finished loading.
        assertFalse(goPro.findViewById(R.id.btn_gopro2).isEnabled());

        WebView page = (WebView) goPro.findViewById(R.id.webView);
        // Calls onPageFinished directly with the last loaded URL, as the WebView would once the
        // page is in.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        tap(goPro, R.id.btn_gopro2);
        Intent next = shadowOf(goPro).getNextStartedActivity();
        assertEquals(EditGeneralInfoActivity.class.getName(), next.getComponent().getClassName());
        // The profile form is told which screen opened it through the className extra.
        assertEquals("GoProActivity", next.getStringExtra("className"));
    }

    @Test
    public void invitesGoOutThroughTheShareSheet() {
        SettingActivity settings = settingsOf("Ivy Invite", newEmail());
        // The invite button is found by its visible word "Share".
        tapText(settings, "Share");
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("www.app-site.example"));
    }

    @Test
    public void aProfileSaveWhileTheServerIsDownClosesItsPleaseWait() throws Exception {
        Activity tabs = signUp("Pia Profile", newEmail(), "secret1");
        shadowOf(tabs).clickMenuItem(R.id.action_profile);
        ProfileActivityMain profile = reach(tabs, ProfileActivityMain.class);
        // Waits up to WAIT for the profile's general section to exist and be shown before tapping
        // it.
        assertTrue(waitFor(() -> profile.findViewById(R.id.general_layout) != null && profile.findViewById(R.id.general_layout).isShown(), WAIT));
        tap(profile, R.id.general_layout);
        EditGeneralInfoActivity edit = reach(profile, EditGeneralInfoActivity.class);
        String url = AppUtility.webServiceUrl;
        // Port 0 gets a free port; the socket closes when the try block ends, so the URL points at
        // a port where nothing listens and each request fails to connect.
        try (ServerSocket down = new ServerSocket(0)) {
            AppUtility.webServiceUrl = "http://127.0.0.1:" + down.getLocalPort();
        }
        // The URL is static, so the finally block puts it back for the later tests in the same
        // JVM.
        try {
            edit.findViewById(R.id.btnContinue).performClick();
            // Straight after the click, the latest dialog is the save's progress dialog.
            Dialog pleaseWait = ShadowDialog.getLatestDialog();
            assertTrue(pleaseWait instanceof ProgressDialog && pleaseWait.isShowing());
            assertTrue("the please-wait dialog still blocks the screen", waitFor(() -> !pleaseWait.isShowing(), WAIT));
            // The failed save leaves the edit screen open.
            assertFalse(edit.isFinishing());
        } finally {
            AppUtility.webServiceUrl = url;
        }
    }
}
