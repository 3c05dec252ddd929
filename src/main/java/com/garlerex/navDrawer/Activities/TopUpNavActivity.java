/*
 * Shows a top-up menu with two rows. The in-app purchase row opens ActivityIAP and forwards the
 * "className" extra this screen received. The scratch card row opens ActivityNavScratchCard
 * without that extra. Back navigation, from the system or the back-arrow handler, checks className
 * to decide whether to reopen the conversation screen first.
 */
package com.garlerex.navDrawer.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlerex.AppUtility;
import com.garlerex.R;

public class TopUpNavActivity extends Activity {
    AppUtility appUtility;
    CoordinatorLayout coordinatorLayout;
    String className="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.top_up_nav_activity);
		RelativeLayout inappPurchase= (RelativeLayout)findViewById(R.id.layout_inapp);
		RelativeLayout scratchCard= (RelativeLayout)findViewById(R.id.layout_scratch_card);
		TextView top_text=(TextView) findViewById(R.id.formultiactivities);
		coordinatorLayout=(CoordinatorLayout)findViewById(R.id.coordinatorLayout);

        Intent mIntent=getIntent();
        appUtility=new AppUtility();
        // Null when the caller sent no "className" extra. The equals call in onBackPressed is made
        // on the literal, so a null here is handled.
        className=mIntent.getStringExtra("className");
		top_text.setText(getResources().getString(R.string.topup_title_text));
		
		inappPurchase.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent(TopUpNavActivity.this, ActivityIAP.class);
                i.putExtra("className",className);
				startActivity(i);
				
			}
		});
		scratchCard.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent(TopUpNavActivity.this, ActivityNavScratchCard.class);
				startActivity(i);
				
			}
		});

	}
	
	/**
	 * Takes a View so it can serve as a click handler. It routes through onBackPressed so the same
	 * caller check applies.
	 */
	public void onClickBackArrow(View view){
		onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
        // When opened from ActivityUserConversation, it starts that screen again, sets the static
        // return flag and finishes. super.onBackPressed still runs afterwards in every case.
        if("ActivityUserConversation".equals(className)){
            Intent i = new Intent(TopUpNavActivity.this,ActivityUserConversation.class);
            startActivity(i);
            AppUtility.is_fromMessageToPurchase = true;
            finish();
        }
		super.onBackPressed();
	}

}
