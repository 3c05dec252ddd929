/*
 * Uploads a recorded voice file and its metadata, taken from AppUtility statics, as a multipart
 * POST, then moves to the next screen based on the result. All state is static and shared:
 * mContext, conn, timeoutString and fileUploadStatusCode. SendRecordedVoiceService(Context) must
 * be called first so that the context and connection checker exist. HttpAsyncTask is then executed
 * with the upload URL. doInBackground reloads the saved recording values and calls postFile, and
 * onPostExecute reads the status code and timeoutString that postFile left behind.
 */
package com.garlerex.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.garlerex.ActionBarTabActivity;
import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.MyApplication;
import com.garlerex.R;
import com.garlerex.profile.ActivityRequestLanding;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SendRecordedVoiceService {
	public static Context mContext;
	public static InternetConnection conn;
	public static String timeoutString;
	/**
	 * Stays 0 when the upload throws or is skipped; postFile does not reset it, only
	 * SendRecordedVoiceService(Context) does.
	 */
	public static int fileUploadStatusCode; 

	/**
	 * Declared void, so this is an ordinary instance method rather than a constructor; it must be
	 * called explicitly to reset the statics and set the context.
	 */
	public void SendRecordedVoiceService(Context con)
	{
		fileUploadStatusCode = 0; 
		timeoutString="";
		mContext = con;
		conn = new InternetConnection(mContext.getApplicationContext());
	}

	//method to post voice record file to server through http POST.
	public static String postFile(String url){
		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		String result = "";
		timeoutString="";
		try{
			// An empty path means there is no recording: a toast is shown, the tab screen is
			// opened and the current screen is finished, which requires mContext to be an
			// Activity.
			if(AppUtility.outputFile.equals(""))
			{
				Toast.makeText(mContext, "Voice file not found", Toast.LENGTH_SHORT).show();
				Intent mIntent = new Intent(mContext, ActionBarTabActivity.class);
				mContext.startActivity(mIntent);
				((Activity)mContext).finish();
				result="";
			}
			else if(!AppUtility.recordCountryISO.equals(""))
			{
				File file = new File(AppUtility.outputFile);
				FileBody bin = new FileBody(file);
				reqEntity.addPart("pFile",bin);
				reqEntity.addPart("pUserId", new StringBody(AppUtility.userid));
				reqEntity.addPart("ServiceId", new StringBody(AppUtility.recordServiceUserID));
				reqEntity.addPart("Latitude", new StringBody(AppUtility.recordLatitude));
				reqEntity.addPart("Longitude", new StringBody(AppUtility.recordLongitude));
				reqEntity.addPart("pVoiceDuration", new StringBody(AppUtility.recordFileTime));
				reqEntity.addPart("Country", new StringBody(AppUtility.recordCountryISO));
				reqEntity.addPart("City", new StringBody(AppUtility.recordUserCity));
				reqEntity.addPart("State", new StringBody(AppUtility.recordUserState));
				reqEntity.addPart("Address", new StringBody(AppUtility.recordUserAddress));

				HttpPost post = new HttpPost(url);

				// This client gets its own BasicHttpParams carrying the connect and read timeouts
				// through its constructor.
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,AppUtility.socketTimeout);
				HttpConnectionParams.setSoTimeout(httpParameters,AppUtility.socketTimeout);

				DefaultHttpClient httpClient= new DefaultHttpClient(httpParameters);

				post.setEntity(reqEntity);
				post.setHeader("Auth-Token",AppUtility.token_cell);
				HttpResponse response = httpClient.execute(post);
				response.getEntity();
				fileUploadStatusCode = response.getStatusLine().getStatusCode();
				// The result is the status line text, such as "HTTP/1.1 200 OK"; onPostExecute
				// branches on fileUploadStatusCode, not on this text.
				result += response.getStatusLine();
			}
		}catch (Exception e){
			// String.valueOf turns a null message into "null", so the later contains() check
			// cannot throw.
			timeoutString = String.valueOf(e.getLocalizedMessage());
			e.printStackTrace();
		}

		return result;
	}


	//static inner async class to sending voice recording file to server.
	public static class HttpAsyncTask extends AsyncTask<String, Void, String> {
		ProgressDialog progress;
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			// The dialog is created only when a network is present, so onPostExecute checks it for
			// null before dismissing it.
			if(conn.haveNetworkConnection())
				progress = ProgressDialog.show(mContext, mContext.getString(R.string.please_wait), mContext.getString(R.string.saving_data),true);
		}

		@Override
		protected String doInBackground(String... urls) {
			try
			{
				// Reloads the saved recording values into AppUtility before postFile reads them; a
				// failure here is only logged and the upload is still tried.
				MyApplication app = (MyApplication)mContext.getApplicationContext();
				app.readVoiceRecordSharedPreference();
			}catch (Exception e) {
				e.printStackTrace();
			}
			return postFile(urls[0]);

		}

		@Override
		protected void onPostExecute(String result) {
			AppUtility.fromRecorActivity = false;
			try
			{
				if(progress!=null && progress.isShowing())
					progress.dismiss();
				Intent loginIntent;
				// On 200 the local file is deleted, the landing screen opens above a cleared back
				// stack and the saved recording values are cleared. Every other outcome keeps them
				// and returns to the tab screen with isErrorInRecord set.
				if(fileUploadStatusCode == 200)
				{

					try{
						File file = new File(AppUtility.outputFile);
						file.delete();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					loginIntent = new Intent(mContext,ActivityRequestLanding.class);
					loginIntent.putExtra("serviceName",AppUtility.recordstrServiceName);
					loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(loginIntent);
					MyApplication app = (MyApplication)mContext.getApplicationContext();
					app.clearVoiceRecordSharedPreference();
				}
				else if(fileUploadStatusCode == 400)
				{
					AppUtility.isErrorInRecord = true;
					loginIntent = new Intent(mContext,ActionBarTabActivity.class);
					loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					loginIntent.putExtra("UserID", AppUtility.userid);
					loginIntent.putExtra("User_Name",AppUtility.User_Name);
					mContext.startActivity(loginIntent);
				}

				else if(timeoutString.contains("timed out"))
				{

					AppUtility.isErrorInRecord = true;
					loginIntent = new Intent(mContext,ActionBarTabActivity.class);
					loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					loginIntent.putExtra("UserID", AppUtility.userid);
					loginIntent.putExtra("User_Name",AppUtility.User_Name);
					mContext.startActivity(loginIntent);

				}
				else
				{
					AppUtility.isErrorInRecord = true;
					loginIntent = new Intent(mContext,ActionBarTabActivity.class);
					loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					loginIntent.putExtra("UserID", AppUtility.userid);
					loginIntent.putExtra("User_Name",AppUtility.User_Name);
					mContext.startActivity(loginIntent);
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
}
