/*
 * Shows two buttons that each open a fixed web address through an ACTION_VIEW intent, leaving the
 * choice of app to the system.
 */
package com.garlerex.navDrawer.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.garlerex.R;

public class ActivityCompanyLinks extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_fragment);

        //Find Buttons for react
        Button btn_Privacy = (Button) findViewById(R.id.btn_Privacy);
        Button btn_Website = (Button) findViewById(R.id.btn_Website);

        //Function for button
        btn_Privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click builds a new intent, so the page opens in whatever app handles web
                // links.
                Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/Privacy.html"));
                startActivity(link);
            }
        });

        btn_Website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example"));
                startActivity(link);
            }
        });
    }


}
