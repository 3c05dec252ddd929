/*
 * Shows the zeoz_main_screen layout; onClickBackArrow routes the back-arrow click through
 * onBackPressed, which only calls the default back handling.
 */
package com.garlerex.receiver;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.garlerex.R;

public class ZeozMainScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zeoz_main_screen);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClickBackArrow(View view){
        onBackPressed();
    }
}
