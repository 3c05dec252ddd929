/*
 * Shows one fixed web page inside a WebView, under a header titled "ZEOZ" and with a back area
 * that calls onBackPressed. A WebViewClient keeps link navigation inside the WebView and shows a
 * non-cancelable spinner from page start until page finish. onDestroy dismisses any spinner still
 * showing.
 */
package com.garlerex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

public class ZeozPageActivity extends Activity {
	AppUtility appUtility;
	InternetConnection conn;
	String zeozPageLink="http://company.example";
	ProgressDialog progressDialog;
	CoordinatorLayout coordinatorLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			conn = new InternetConnection(getApplicationContext());
			setContentView(R.layout.gopro_webview);
			TextView formultiactivities = (TextView) findViewById(R.id.formultiactivities);
			LinearLayout layourBack = (LinearLayout) findViewById(R.id.layourBack);
			appUtility = new AppUtility();
			coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
			progressDialog = new ProgressDialog(this);
			WebView webView = (WebView) findViewById(R.id.webView);
			Tracker t = ((MyApplication) getApplication())
					.getTracker(MyApplication.TrackerName.APP_TRACKER);
			// Reports this screen to the analytics tracker under a fixed screen name.
			AppUtility.sendScreenImageName(t, "Zeoz Page Activity");
			formultiactivities.setText("ZEOZ");
			layourBack.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			// Every page start calls show on the same dialog and every page finish dismisses it,
			// so redirects reuse one dialog rather than stacking several.
			WebViewClient client = new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					if (progressDialog != null) {
						progressDialog.setMessage(getResources().getString(
								R.string.please_wait));
						progressDialog.setCancelable(false);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.show();

					}
				}
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Loading the URL in this same view and returning true keeps every clicked
					// link inside this WebView instead of passing it to another app.
					view.loadUrl(url);
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					try {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			webView.loadUrl(zeozPageLink);
			webView.setWebViewClient(client);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog window from outliving the activity that owns it.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
}
