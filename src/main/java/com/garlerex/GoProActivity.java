/*
 * Shows a web page in a WebView and lets the user continue only after a page load has finished.
 * While a page loads, a non-cancelable progress dialog is shown. onPageFinished dismisses it and
 * enables the Next button, which onCreate had disabled and dimmed. Tapping Next opens
 * EditGeneralInfoActivity when a network connection exists, and otherwise shows a no-connection
 * alert. Setup runs inside one try block, so an exception there is printed and the remaining setup
 * steps are skipped.
 */
package com.garlerex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.google.android.gms.analytics.Tracker;
import com.garlerex.profile.EditGeneralInfoActivity;

public class GoProActivity extends Activity {
    InternetConnection conn;
    AppUtility appUtility;
    CoordinatorLayout coordinatorLayout;
    Button btnNext;
    ProgressDialog progressDialog;
    String goprowebPageLink ="http://app-site.example/UpgradeMSG.html";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            conn = new InternetConnection(getApplicationContext());
            setContentView(R.layout.gopro_webview);
            appUtility = new AppUtility();
            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
            // One dialog is created here and reused for every page load, so onPageStarted only
            // resets its message and flags and shows it again.
            progressDialog = new ProgressDialog(this);
            WebView webView = (WebView) findViewById(R.id.webView);
            btnNext = (Button) findViewById(R.id.btn_gopro2);
            // The tracker reports this screen under the name "Go Pro Activity".
            Tracker t = ((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
            // Next stays disabled and half transparent until onPageFinished first runs.
            btnNext.setEnabled(false);
            btnNext.setAlpha(0.5f);
            AppUtility.sendScreenImageName(t, "Go Pro Activity");

            WebViewClient client = new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    if (progressDialog != null) {
                        progressDialog.setMessage(getResources().getString(R.string.please_wait));
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                    }

                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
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
                        // Re-enabling runs after every finished load; no later step disables the
                        // button again.
                        btnNext.setEnabled(true);
                        btnNext.setAlpha(1f);
                    } catch (Exception e) {
                        // If anything above throws, the dialog is still dismissed so it cannot
                        // stay on screen.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        e.printStackTrace();
                    }
                }
            };
            webView.loadUrl(goprowebPageLink);


            webView.setWebViewClient(client);

            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent loginIntent = new Intent(getApplicationContext(), EditGeneralInfoActivity.class);
                    // Tags the intent with className "GoProActivity" for the activity it starts.
                    loginIntent.putExtra("className", "GoProActivity");
                    if (conn.haveNetworkConnection()) {
                        startActivity(loginIntent);
                        // Layout resources are passed here as the enter and exit animations for
                        // the transition.
                        overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);
                    } else {
                        appUtility.showAlertSnackBar(getApplicationContext(), getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
