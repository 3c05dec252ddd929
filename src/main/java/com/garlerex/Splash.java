package com.garlerex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garlerex.profile.BusinessLocationMap;

public class Splash extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen_activity);
		
		

		Thread timerThread = new Thread() {
			public void run() {
				
				try {

					sleep(2500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				finally{
					
					// nothing opens once the user has left the splash
					if(!isFinishing()){
						// logged-in users go to the main activity, others to the business location map
						if(!AppUtility.userid.equals("") && !AppUtility.User_Name.equals("")){
							Intent i = new Intent(Splash.this,ActionBarTabActivity.class);
							startActivity(i);
						}else{
							AppUtility.callOnCameraChange=true;
							Intent i = new Intent(Splash.this,BusinessLocationMap.class);
							startActivity(i);
						}
					}
				}
			}
		};
		timerThread.start();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		finish();
	}

}
