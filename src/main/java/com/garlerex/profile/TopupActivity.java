/*
 * Offers two top-up routes, in-app purchase and scratch card, and chooses back navigation by which
 * screen opened it. The opener's name arrives as the "className" extra. It is forwarded to
 * DummyInAppPurchase and checked again in onBackPressed.
 */
package com.garlerex.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlerex.AppUtility;
import com.garlerex.DummyInAppPurchase;
import com.garlerex.MessageList;
import com.garlerex.R;

public class TopupActivity extends Activity {

    CoordinatorLayout coordinatorLayout;
    AppUtility appUtility;
    String className="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topup_activity);
        RelativeLayout inappPurchase = (RelativeLayout) findViewById(R.id.layout_inapp);
        RelativeLayout scratchCard = (RelativeLayout) findViewById(R.id.layout_scratch_card);
        TextView top_text=(TextView)findViewById(R.id.formultiactivities);

        coordinatorLayout=(CoordinatorLayout)findViewById(R.id.coordinatorLayout);
            Intent mIntent=getIntent();
        appUtility = new AppUtility();
        className = mIntent.getStringExtra("className");
        top_text.setText(getResources().getString(R.string.topup_title_text));
        inappPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(TopupActivity.this, DummyInAppPurchase.class);
                i.putExtra("className", className);
                startActivity(i);

            }
        });
        scratchCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the purchase route, the scratch-card screen is started without the
                // className extra.
                Intent i = new Intent(TopupActivity.this, ScratchCardActivity.class);
                startActivity(i);
            }
        });

    }

    public void onClickBackArrow(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // From "MessageList" it restarts MessageList and sets AppUtility.is_fromMessageToPurchase
        // before finishing. From "ProfileActivityMain" it only finishes. Any other value gets just
        // the default handling. super.onBackPressed runs in every case.
        if(className.equals("MessageList")){
            Intent i=new Intent(TopupActivity.this,MessageList.class);
            startActivity(i);
            AppUtility.is_fromMessageToPurchase =true;
            finish();

        }
        else if(className.equals("ProfileActivityMain")){
            finish();
        }
        super.onBackPressed();


    }
}
