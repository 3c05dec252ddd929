/*
 * Shows an offline screen for an order and lets the user open the related profile from it.
 * onCreate reads the supplier, service and order ids and the service name from the launching
 * intent. Tapping the inner layout forwards them, with OrderStatus set to offline, to
 * ProfileActivityMain when a connection exists, and shows a toast otherwise. The back layout
 * simply finishes the screen.
 */
package com.garlerex.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.R;

public class OfflineActivity extends Activity {
    InternetConnection conn;
    /**
     * The empty defaults are overwritten in onCreate; getStringExtra gives null for any extra the
     * intent lacks, and that null is forwarded as is.
     */
    String supplierId = "", serviceID = "", orderId = "", ServiceName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline_activity);

        LinearLayout offline_avatar = (LinearLayout) findViewById(R.id.inner_layout);
        LinearLayout cross_image = (LinearLayout) findViewById(R.id.layout_backbutton);

        Intent intent = getIntent();
        supplierId = intent.getStringExtra("supplierId");
        serviceID = intent.getStringExtra("sID");
        orderId = intent.getStringExtra("OrderID");
        ServiceName = intent.getStringExtra("ServiceName");

        conn = new InternetConnection(getApplicationContext());
        offline_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check for Internet Connection
                if (conn.haveNetworkConnection()) {
                    Intent mIntent = new Intent(OfflineActivity.this, ProfileActivityMain.class);
                    // Both branches send the same extras; they differ only in the static flag set
                    // first, visitingBusinessProfile when isProfissional contains false and
                    // visitingCustomerProfile otherwise.
                    if (AppUtility.isProfissional.contains("false")) {
                        AppUtility.visitingBusinessProfile = true;
                        mIntent.putExtra("supplierId", supplierId);
                        mIntent.putExtra("sID", serviceID);
                        mIntent.putExtra("OrderID", orderId);
                        mIntent.putExtra("ServiceName", ServiceName);
                        mIntent.putExtra("OrderStatus", "offline");
                    } else {
                        AppUtility.visitingCustomerProfile = true;
                        mIntent.putExtra("supplierId", supplierId);
                        mIntent.putExtra("sID", serviceID);
                        mIntent.putExtra("OrderID", orderId);
                        mIntent.putExtra("ServiceName", ServiceName);
                        mIntent.putExtra("OrderStatus", "offline");
                    }
                    startActivity(mIntent);
                } else {
                    Toast.makeText(OfflineActivity.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

        AppUtility.sendAnalytics(getApplication(), "Category : Activity", "Action : onCreate", "Label : VendorOfflineScreen, ActionBarActivity, onCreate");

        cross_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish current activity
                finish();
            }
        });
    }
}
