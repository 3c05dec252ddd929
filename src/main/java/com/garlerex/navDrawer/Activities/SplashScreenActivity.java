/*
 * Shows a splash layout, waits 1.5 seconds on a background thread, then either checks the app
 * version online or, when there is no network, shows a toast and opens the main drawer screen. The
 * version check is an AsyncTask that GETs the check-version URL and compares the returned
 * versionNumber with the installed versionName. A differing version with forceUpdate true stores
 * the force-update preference and opens the update dialog activity. Every other outcome, including
 * a non-200 status or a parse or package lookup failure, goes to the main screen. onPause finishes
 * the splash so it leaves the back stack.
 */
package com.garlerex.navDrawer.Activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.MainActivityDrawer;
import com.garlerex.MyApplication;
import com.garlerex.R;
import com.garlerex.services.WebRequest;
import com.garlerex.services.WebRequestHeaderOK;
import com.garlerex.util.Connections;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends Activity {

	InternetConnection conn;
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      setContentView(R.layout.splash_screen_activity);
	      conn=new InternetConnection(getApplicationContext());
	      Thread timerThread = new Thread(){
	         public void run(){
	        	
	            try{
	               // Keeps the splash visible for at least 1500 ms; the finally block means the
	               // network check still runs if the sleep is interrupted.
	               sleep(1500);
	            }catch(InterruptedException e){
	               e.printStackTrace();
	            }finally{
	            	if(conn.haveNetworkConnection()){
							// The network check runs on the timer thread, not the UI thread.
							new checkVersionTask().execute(Connections.CHECK_VERSION_URL);
	            	}
	            		
	            	 else{
	              		// The toast and startActivity are posted to the UI thread because this
	              		// code runs on the timer thread.
	              		runOnUiThread(new Runnable() {
	              		    @Override
	              		    public void run() {
	              		    	 Toast.makeText(SplashScreenActivity.this, getResources().getString(R.string.toast_no_internet_connection), Toast.LENGTH_SHORT).show();
	              		 	       startNormalAppFlow();
	              		    }
	              		});
	              	}
	            	
	            }
	         }
	      };
	      timerThread.start();
	      
	 }
	 
	 @Override
	    protected void onPause() {
	      super.onPause();        
	      // Once the next activity covers the splash, finishing here keeps Back from returning to
	      // it.
	      finish();
	    }
	 
	 private void startNormalAppFlow(){
		 // Sets a static flag on AppUtility before the main screen is opened.
		 AppUtility.callOnCameraChange=true;
	        Intent openMainActivity= new Intent(SplashScreenActivity.this, MainActivityDrawer.class);
	        startActivity(openMainActivity);
	 }
	 
	 private class checkVersionTask extends AsyncTask<String, Void, String> {
			/**
			 * The application object is fetched when the task is constructed, on the thread that
			 * creates it.
			 */
			MyApplication application=(MyApplication) getApplication();
			WebRequestHeaderOK postRequest=new WebRequestHeaderOK();


			@Override
			protected void onPreExecute() {
				super.onPreExecute();

			}

			@Override
			protected String doInBackground(String... urls) {
				String response = postRequest.makeWebServiceCall(urls[0],WebRequest.GET);
				return response;
			}

			@Override
			protected void onPostExecute(String result) {
				// Reads a static status code that WebRequestHeaderOK holds from its last call.
				// Only a 200 response is parsed.
				if(WebRequestHeaderOK.HttpStatusCode==200)
				{
					try {
						JSONObject jsonObject=new JSONObject(result);
						PackageInfo pInfo;

						pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					
						String installedVersion=pInfo.versionName;
						// String equality: with installed "1.2", server "1.3" and forceUpdate
						// true, the update dialog opens. Server "1.3" with forceUpdate false, or
						// server "1.2", takes the else branch. "1.2" and "1.2.0" count as
						// different.
						if(!installedVersion.equals(jsonObject.getString("versionNumber")) && jsonObject.getBoolean("forceUpdate")){
							application.writeForceUpdatePreferences(true);
							Intent intent=new Intent(SplashScreenActivity.this,ActivityDialogUpdateApp.class);
							startActivity(intent);
						}
						else{
							application.writeForceUpdatePreferences(false);
							startNormalAppFlow();
						}
					} catch (PackageManager.NameNotFoundException e) {
						startNormalAppFlow();
						e.printStackTrace();
					} catch (JSONException e) {
						startNormalAppFlow();
						e.printStackTrace();
					}
					
					
				}
				
				else{
					startNormalAppFlow();
				}
			}
	    }
}
