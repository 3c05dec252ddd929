/*
 * Offers two external links, one to the app's social page and one to the app's store listing. Each
 * tries an app-specific URI first and falls back to a web URL when no installed app can handle the
 * first URI.
 */
package com.garlerex.navDrawer.Activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.garlerex.R;

public class ActivitySocialLinks extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_social);

        Button btn_Facebook=(Button)findViewById(R.id.btn_Facebook);
        Button btn_RateApp=(Button)findViewById(R.id.btn_RateApp);
        btn_Facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                    // If no activity can handle the chosen app URI, startActivity throws and the
                    // catch opens the plain web page instead.
                    String facebookUrl = getFacebookPageURL();
                    facebookIntent.setData(Uri.parse(facebookUrl));
                    startActivity(facebookIntent);
                }
                catch (Exception e){
                    String facebookUrl = "https://www.facebook.com/exampleapppage";
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl)));
                }
            }
        });

        btn_RateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Using the running package name means the store link always points to this app's
                // own listing.
                final String appPackageName = getPackageName();
                try {
                    // The market: scheme needs a store app. Without one, ActivityNotFoundException
                    // is thrown and the https listing opens in a browser.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
    }


    /**
     * Chooses among three URIs for the same page by checking the installed social app's
     * versionCode. When the package is not installed, NameNotFoundException returns the web URL.
     */
    public String getFacebookPageURL() {
        PackageManager packageManager = getPackageManager();
        String FACEBOOK_URL = "https://www.facebook.com/exampleapppage";
        String FACEBOOK_PAGE_ID = "fb://page/exampleapppage";
        String FACEBOOK_PAGE_ID_2 = "fb://facewebmodal/f?href=https://www.facebook.com/exampleapppage";
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                return FACEBOOK_PAGE_ID_2;
            } else { //older versions of fb app
                return FACEBOOK_PAGE_ID;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return FACEBOOK_URL; //normal web url
        }
    }


}
