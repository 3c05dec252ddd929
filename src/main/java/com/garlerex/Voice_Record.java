/*
 * Shows an incoming order alert. On creation it sounds the default notification ringtone and
 * vibrates once. When a user ID is set, it also fills the screen with the sender, category and
 * service industry taken from the launching intent. A broadcast receiver, registered in onCreate
 * and removed in onDestroy, calls change_notification_count for each PROCESS_RESPONSE broadcast;
 * that method raises either the missed-call or the notification counter, depending on
 * AppUtility.NotificationType. The static ispage_open flag is set true in onResume and false when
 * the screen is dismissed or destroyed, while invokeWS posts to a URL with JSON headers.
 */
package com.garlerex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class Voice_Record extends ActionBarActivity {
	private static final int MSG_SHOW_TOAST = 1;
	public static final String MyPREFERENCES = "MyPrefs";
	public TextView txtMissedCall;
	public TextView txtCaller;
	public TextView txtCategory;
	public TextView txtcount_notification;
	public TextView txtService;
	public String voice_name_receive;
	String orderId;
	/**
	 * Static, so other classes can read whether this screen is showing; it is true from onResume
	 * until the pause button or onDestroy clears it.
	 */
	public static boolean ispage_open = false;
	public static boolean test = false;
	private static Voice_Record instance;
	public ArrayList<Product> products = new ArrayList<Product>();
	GcmMessageHandlerIntentService GCMObj;
	Button btnPlay;
	boolean isAppLoaded;
	Button btnDelete;
	Button btnPause;
	ListView lvMain;
	MediaPlayer mPlayer;

	int check_formedia_player = 0;
	private double startTime = 0;
	private double finalTime = 0;
	Dialog alert_dialog;
	Dialog alert_dialog1;
	public String CallerName;
	public static String name;
	public String category;
	public String serviceIndustry;
	InternetConnection conn;
	public static int oneTimeOnly = 0;
	ProgressDialog prgDialog;
	String UserID = "userID";
	String User_Name = "firstName";
	Ringtone ringTone;
	Vibrator vibrator;
	/**
	 * Both counters start at zero for each instance, and onCreate raises one of them to exactly 1,
	 * which is why its text uses the singular "1 new notification".
	 */
	int notification_count = 0;
	int missedCall_count = 0;
	int totalCount = 0;
	ImageView imgReject;
	ImageView ImgAccept;
	ImageView call_supplier;
	/**
	 * Registered without a handler, so onReceive runs on the main thread and
	 * change_notification_count can update TextViews directly; errors are printed, not rethrown.
	 */
	public class MyWebRequestReceiver extends BroadcastReceiver {

		/**
		 * Action that the IntentFilter built in onCreate listens for.
		 */
		public static final String PROCESS_RESPONSE = "com.example.notifyme.intent.action.PROCESS_RESPONSE";

		@Override
		public void onReceive(Context context, Intent intent) {
			try{
			change_notification_count();
			}catch(Exception e){e.printStackTrace();}
		}
	}

	private MyWebRequestReceiver MyWebreceiver;
	private Handler myHandler=new Handler();
	int accept_order_status=0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			getSupportActionBar().hide();
			conn = new InternetConnection(getApplicationContext());
			IntentFilter filter = new IntentFilter(
					MyWebRequestReceiver.PROCESS_RESPONSE);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			MyWebreceiver = new MyWebRequestReceiver();
			// The receiver is unregistered in onDestroy, where the null check covers an exception
			// thrown before this line.
			registerReceiver(MyWebreceiver, filter);
			//set default ringtone
			Uri notification=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			ringTone=RingtoneManager.getRingtone(getApplicationContext(), notification);
			ringTone.play();
			//set vibration
			vibrator=(Vibrator) getSystemService(VIBRATOR_SERVICE);
			// Vibrator patterns alternate wait and buzz in milliseconds: no delay, buzz 1000,
			// pause 100, buzz 2000, pause 100, buzz 50, pause 5000; a repeat index of -1 plays it
			// once.
			long[] pattern = { 0, 1000, 100, 2000,100,50,5000};
		    vibrator.vibrate(pattern, -1);
			// The layout, labels and counters are set up only when AppUtility.userid is non-empty;
			// otherwise ringtone and vibration still run, no layout is set, and later counter
			// updates fail inside their own try block.
			if (!"".equals(AppUtility.userid)) {
				Intent intent = getIntent();
				voice_name_receive = intent.getStringExtra("Orderid");
				// String concatenation turns a missing extra into the text "null", e.g. "Category:
				// null".
				CallerName = "Sender Name: "
						+ intent.getStringExtra("CallerName");
				category = "Category: " + intent.getStringExtra("Category");
				serviceIndustry = "Service Industry: "
						+ intent.getStringExtra("ServiceIndustry");
				setContentView(R.layout.activity_send__page_request);
				Tracker t = ((MyApplication) getApplication())
						.getTracker(MyApplication.TrackerName.APP_TRACKER);
				t.send(new HitBuilders.EventBuilder()
						.setCategory("Category : Activity")
						.setAction("Action : onCreate")
						.setLabel(
								"Label : Voice_Record, ActionBarActivity, onCreate")
						.build());
				btnPlay = (Button) findViewById(R.id.iplay);
				btnPause = (Button) findViewById(R.id.ipause);
				txtCaller = (TextView) findViewById(R.id.textView1);
				txtCategory = (TextView) findViewById(R.id.TextView01);
				txtService = (TextView) findViewById(R.id.TextView02);
				txtcount_notification = (TextView) findViewById(R.id.textView2);
				txtMissedCall=(TextView) findViewById(R.id.textMissedCall);
				txtCaller.setText(CallerName);
				txtCategory.setText(category);
				txtService.setText(serviceIndustry);
				// NotificationType 1 counts as a missed call, and any other value counts as a
				// notification.
				if(AppUtility.NotificationType==1){
					missedCall_count++;
					txtMissedCall.setText("You have "
							+ String.valueOf(missedCall_count)
							+ " missed call");
				}else{
				notification_count++;
				txtcount_notification.setText("You have "
						+ String.valueOf(notification_count)
						+ " new notification");
				}
				prgDialog = new ProgressDialog(this);
				// Set Progress Dialog Text
				 
				prgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				prgDialog.setMessage(getString(R.string.please_wait));
			}
		}catch(Exception e){e.printStackTrace();}
	}
	/**
	 * Clears ispage_open before finishing, so the flag is already false while the activity closes.
	 */
	public void stream_pause_image(View v){
		try{
			ispage_open=false;
			finish();
		}catch(Exception e){e.printStackTrace();}
	}
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing ActionBarTabActivity in the
	 * task, and this screen then finishes; ispage_open stays true here until onDestroy.
	 */
	public void stream_play_image(View v){
		try{
			Intent loginIntent = new Intent(getApplicationContext(),
					ActionBarTabActivity.class);
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(loginIntent);
			finish();
		}catch(Exception e){e.printStackTrace();}
	}

	private class HttpAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			prgDialog.show();
		}

		@Override
		protected String doInBackground(String... urls) {

			return invokeWS(urls[0]);
		}
	}

	/**
	 * Sends a bodyless POST only when InternetConnection reports a network; otherwise it shows a
	 * toast. Any exception is logged under the tag "InputStream", and the method returns "0" on
	 * every path.
	 */
	public String invokeWS(String url) {
		String result = "0";
		try {
			if (conn.haveNetworkConnection()) {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type",
						"application/json; charset=UTF-8");
				try {
					HttpResponse httpResponse = httpclient.execute(httpPost);
					// The response stream is closed without its body being read.
					httpResponse.getEntity().getContent().close();
				} finally {
					// Shutdown sits in finally, so the client's connections are released even when
					// execute throws.
					httpclient.getConnectionManager().shutdown();
				}
			} else {
				Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_SHORT)
						.show();
			}
		} catch (Exception e) {
			Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
		}
		return result;
	}

	/**
	 * Reads NotificationType at broadcast time, so it can raise a different counter from the one
	 * onCreate raised.
	 */
	public void change_notification_count() {
		try{
			if(AppUtility.NotificationType==1){
				missedCall_count++;
				txtMissedCall.setText("You have "
						+ String.valueOf(missedCall_count)
						+ " missed calls");
			}else{
			
			notification_count++;
			txtcount_notification.setText("You have "
					+ String.valueOf(notification_count)
					+ " new notifications");}
		}catch(Exception e){e.printStackTrace();}
	}

	@Override
	public void onResume() {
		super.onResume();
	try{	
		ispage_open = true;
	}catch(Exception e){e.printStackTrace();}
	}
	@Override
	protected void onDestroy() {
	    // The null check covers onCreate failing before the receiver was created.
	    if (MyWebreceiver != null)
	       unregisterReceiver(MyWebreceiver);
	    ispage_open = false;
	   super.onDestroy();
	}
	

	
}
