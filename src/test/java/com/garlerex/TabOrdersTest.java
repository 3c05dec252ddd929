package com.garlerex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.garlerex.profile.ActivityOrderServices;
import com.garlerex.profile.BusinessLocationMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The buyer's side of the tab UI: a voice order recorded at a place shows under BUY. */
@RunWith(RobolectricTestRunner.class)
public class TabOrdersTest extends TabOrdersBase {

    @Test
    public void buyerRecordsVoiceOrderThatShowsUnderBuy() throws Exception {
        signIn("buyer@example.com", "buyer123");
        Activity splash = Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Activity tabs = next(splash, 10000);
        assertTrue(tabs instanceof ActionBarTabActivity);

        tabs.findViewById(R.id.fabButton).performClick();
        Activity map = next(tabs, 8000);
        assertTrue(map instanceof BusinessLocationMap);
        View marker = map.findViewById(R.id.marker_layout);
        assertTrue(waitFor(() -> marker.isEnabled() && !BusinessLocationMap.userCountry.isEmpty(), 10000));
        marker.performClick();
        Activity services = next(map, 8000);
        assertTrue(services instanceof ActivityOrderServices);
        ((TabLayout) services.findViewById(R.id.tabanim_tabs)).getTabAt(2).select();
        tapText(services, "Cleaning");
        Activity record = next(services, 8000);
        assertTrue(record instanceof Record_Activity);
        holdToRecord(record, record.findViewById(R.id.chat_audio_send_button_dim), 6);
        Activity landing = next(record, 10000);
        assertTrue(texts(landing), texts(landing).contains("Request Sent"));
        tapText(landing, "Done");
        Activity home = next(landing, 8000);
        assertTrue(home instanceof ActionBarTabActivity);
        assertNotNull(texts(home), shownSoon(home, "Cleaning"));
    }
}
