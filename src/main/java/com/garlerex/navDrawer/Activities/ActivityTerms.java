/*
 * Shows a terms page in a WebView with the Next button disabled. The button is enabled only after
 * a page after the first has finished loading. Tapping Next opens ActivityUpdateUserInfo, but only
 * while a network connection is available.
 */
package com.garlerex.navDrawer.Activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.Tracker;
import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.MyApplication;
import com.garlerex.R;

public class ActivityTerms extends Activity {
    CoordinatorLayout coordinatorLayout;
    InternetConnection conn;
    AppUtility appUtility;
    /**
     * Trace: the first onPageFinished sees 1, leaves the button disabled and raises the counter to
     * 2; the next finished page sees 2 and enables it.
     */
    int webLoadCount = 1;
    String goprowebPageLink= "http://app.example/UpgradeMSG.html";
    ProgressBar progressDialog;

    Button btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            conn = new InternetConnection(getApplicationContext());
            setContentView(R.layout.activity_upgrade_terms);
            appUtility = new AppUtility();
            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
            progressDialog = (ProgressBar) findViewById(R.id.progressBar1);
            WebView webView = (WebView) findViewById(R.id.webView);
            btnNext = (Button) findViewById(R.id.btn_gopro2);

            MyApplication application = (MyApplication) getApplication();
            Tracker t = application.getTracker(MyApplication.TrackerName.APP_TRACKER);

            // Disabled and half-transparent as a visual cue until onPageFinished restores full
            // opacity.
            btnNext.setEnabled(false);
            btnNext.setAlpha(0.5f);

            AppUtility.sendScreenImageName(t, "Upgrade Activity Terms and Conditions");
            WebViewClient client = new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // The spinner is shown on every page start and hidden in onPageFinished,
                    // including in its catch block, so it does not stay visible after an
                    // exception.
                    if(progressDialog!=null) {
                        progressDialog.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every link loads inside this same WebView and returns true, so navigation
                    // never leaves for an external browser. Each such load fires onPageFinished
                    // again and advances webLoadCount.
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    try{
                    if(progressDialog!=null){
                        progressDialog.setVisibility(View.GONE);
                    }

                    // the button is only enabled once a page after the first has finished loading
                    if(webLoadCount > 1) {
                        btnNext.setEnabled(true);

                        btnNext.setAlpha(1.0f);
                    }
                    webLoadCount++;
                }
                catch(Exception e){
                        if(progressDialog!=null){
                            progressDialog.setVisibility(View.GONE);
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
                    Intent loginIntent = new Intent(ActivityTerms.this, ActivityUpdateUserInfo.class);
                    loginIntent.putExtra("className", "GoProActivity");
                    // Connectivity is checked only at tap time; with no connection the user stays
                    // here and sees a snackbar.
                    if (conn.haveNetworkConnection()) {

                        startActivity(loginIntent);
                        overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);
                    } else {
                        appUtility.showAlertSnackBar(getApplicationContext(), getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                    }
                }
            });
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Same exit as the other screens: finish and suppress the transition animation.
        super.onBackPressed();
        finish();
        overridePendingTransition(0, 0);
    }
}
