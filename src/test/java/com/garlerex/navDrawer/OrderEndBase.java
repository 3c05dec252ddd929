package com.garlerex.navDrawer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.view.menu.MenuView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.garlerex.R;

import org.json.JSONObject;


/** What the tests of archiving and ending orders share: choosing list rows, the archive button, results handed back. */
public abstract class OrderEndBase extends OrderJobsBase {

    /** The supplier has accepted the buyer's order with credit. */
    protected static void accepted(JSONObject supplier, String orderId) throws Exception {
        post("/api/OrderServices/AcceptOrderWithCredit", new JSONObject().put("username", supplier.getString("email"))
                .put("UserId", supplier.getString("userID")).put("IsAccepted", 1).put("OrderId", orderId), null, 202);
    }

    /** Scrolls the list, as a person would, until a shown row holds the text; returns that row's text view, or null. */
    public static View scrollTo(View listView, String text) {
        AbsListView list = (AbsListView) listView;
        for (int i = 0; row(list, text) == null && i < list.getCount(); i++) {
            list.setSelection(i);
            waitFor(() -> true, 0);
        }
        return row(list, text);
    }

    /** Holds a finger on the list row that holds the view, as a person does to start choosing rows. */
    public static void longPress(View part) {
        View v = part;
        while (!(v.getParent() instanceof AbsListView)) {
            v = (View) v.getParent();
        }
        AbsListView list = (AbsListView) v.getParent();
        float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        pass(ViewConfiguration.getLongPressTimeout() + 300);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> true, 0);
    }

    /** Taps the archive button that the bar of chosen rows shows. */
    public static void tapArchive(Activity a) {
        View button = menuButton(a.getWindow().getDecorView(), R.id.delete);
        assertNotNull("no archive button shown", button);
        button.performClick();
        waitFor(() -> true, 0);
    }

    private static View menuButton(View v, int itemId) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof MenuView.ItemView && ((MenuView.ItemView) v).getItemData().getItemId() == itemId) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = menuButton(((ViewGroup) v).getChildAt(i), itemId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Hands the closed screen's result to the screen that started it, as Android does. */
    protected static void handBack(Activity closed, Activity caller) {
        shadowOf(caller).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        waitFor(() -> true, 0);
    }
}
