/*
 * Covers leaving a voice review, and holds two static helpers: placeOrder posts an order with a
 * voice file straight to the backend, and holdToRecord presses a record button for a set time. The
 * review test opens a conversation activity from a hand-built intent, then picks the review menu
 * item, rates and records. Finally it opens the reviewed supplier's profile and checks that the
 * review appears there.
 */
package com.garlerex.navDrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;

import com.garlerex.AppUtility;
import com.garlerex.R;
import com.garlerex.navDrawer.Activities.ActivityLeaveAReview;
import com.garlerex.navDrawer.Activities.ActivityOthersProfile;
import com.garlerex.navDrawer.Activities.ActivityUserConversation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ReviewJobsTest extends CreditBase {

    @Test
    public void voiceReviewShowsInTheReviewedUsersReviews() throws Exception {
        String supplier = newSupplier("Rex Reviewed");
        String supplierId = signIn(supplier, "secret1").getString("userID");
        String buyerId = buyer().getString("userID");
        // The order is created over HTTP with placeOrder, not through the UI.
        String orderId = placeOrder(buyerId, 1);

        // The extras set up the buyer's side of an accepted request with this supplier: IsMyLead
        // is false, the navigation is "Request", and the callee is the supplier.
        Intent talk = new Intent(RuntimeEnvironment.getApplication(), ActivityUserConversation.class)
                .putExtra("MyExtensio", "sip" + supplierId).putExtra("Caller_Name", "Rex Reviewed").putExtra("myOrder", orderId)
                .putExtra("Status", "Accepted").putExtra("ServiceName", "Plumber").putExtra("calleeId", supplierId)
                .putExtra("ServiceId", "1").putExtra("IsMyLead", false).putExtra("Navigation", "Request");
        Activity convo = drawn(Robolectric.buildActivity(ActivityUserConversation.class, talk).setup().get());
        convo.onOptionsItemSelected(new RoboMenuItem(R.id.convo_review));
        Activity review = next(convo, WAIT);
        assertTrue(review instanceof ActivityLeaveAReview);
        ((RatingBar) review.findViewById(R.id.ratingbar_default)).setRating(4);
        holdToRecord(review.findViewById(R.id.chat_audio_send_button_dim), 3500);
        // After the recording, the review screen must return to the conversation.
        assertTrue(next(review, WAIT) instanceof ActivityUserConversation);

        // The static flag is set before the profile activity is built, so it is already in place
        // when the screen sets itself up.
        AppUtility.visitingBusinessProfile = true;
        Activity profile = drawn(Robolectric.buildActivity(ActivityOthersProfile.class, new Intent()
                .putExtra("supplierId", supplierId).putExtra("OrderStatus", "").putExtra("sID", "1").putExtra("ServiceName", "Plumber")
                .putExtra("OrderID", "").putExtra("ServiceId", "1").putExtra("comingFrom", "ViewTrustKeysActivity")).setup().get());
        // The profile must show both the supplier's own name and the second expected name once the
        // review has loaded.
        assertTrue(waitFor(() -> shows(profile, "Rex Reviewed") && shows(profile, "Bella"), WAIT));
    }

    /** Places an order with a voice file as the app's order upload does, and returns its id. */
    static String placeOrder(String userId, int serviceId) throws Exception {
        // b is the multipart boundary, and head is the opening of every part up to the field name.
        String b = "creditTest", head = "--" + b + "\r\nContent-Disposition: form-data; name=\"";
        StringBuilder fields = new StringBuilder();
        // Each pair becomes one form field: serviceId 1 yields a "ServiceId" part whose body is
        // "1".
        String[][] parts = {{"pUserId", userId}, {"ServiceId", "" + serviceId}, {"Latitude", "" + LAT}, {"Longitude", "" + LNG}, {"pVoiceDuration", "5"}};
        for (String[] f : parts) {
            fields.append(head).append(f[0]).append("\"\r\n\r\n").append(f[1]).append("\r\n");
        }
        // The last part is the file: its header names pFile and an audio/aac type, and its body
        // follows.
        fields.append(head).append("pFile\"; filename=\"v.aac\"\r\nContent-Type: audio/aac\r\n\r\n");
        HttpURLConnection c = (HttpURLConnection) new URL(backend().url() + "/api/UserOrder/PostOrder").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        try (OutputStream out = c.getOutputStream()) {
            out.write(fields.toString().getBytes(StandardCharsets.UTF_8));
            // The file body is 512 zero bytes.
            out.write(new byte[512]);
            // The closing boundary, with its trailing "--", ends the multipart body.
            out.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // Only status 200 is accepted, and the order id is read from the JSON response.
        assertEquals(200, c.getResponseCode());
        return new JSONObject(read(c.getInputStream())).getString("orderId");
    }

    /** Holds the record button as a finger would; the recorder writes the take. */
    static void holdToRecord(View button, long millis) throws Exception {
        // The same down time is used for both events, so the release pairs with this press.
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pass(millis);
        File take = new File(AppUtility.outputFile);
        // If the recorder left a file of 10 bytes or fewer, or none at all (length 0), 2048 zero
        // bytes are written there. The release then finds a take to send.
        if (take.length() <= 10) {
            take.getParentFile().mkdirs();
            Files.write(take.toPath(), new byte[2048]);
        }
        // The release is stamped with the current uptime, after the hold has passed.
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(() -> true, 0);
    }
}
