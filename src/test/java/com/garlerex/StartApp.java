package com.garlerex;

import android.app.Activity;
import android.content.Intent;

import com.garlerex.navDrawer.Activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): launches a launcher activity as the phone's launcher would, against the backend
 * stand-in, and prints each screen it reaches. Run by `mvn -Pstart test -Dlauncher=SplashScreenActivity|Splash`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends TestHost {

    @Test
    public void start() {
        System.out.println("backend stand-in at " + backend().url());
        gps(Double.parseDouble(System.getProperty("latitude", "51.5080")),
                Double.parseDouble(System.getProperty("longitude", "-0.1281")));
        Class<? extends Activity> launcher = "Splash".equals(System.getProperty("launcher")) ? Splash.class : SplashScreenActivity.class;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = drawn(Robolectric.buildActivity(launcher, intent).setup().get());
        for (int i = 0; screen != null && i < 4; i++) {
            waitFor(() -> false, 1000);
            System.out.println("== " + screen.getClass().getName());
            System.out.print(texts(screen));
            screen = next(screen, 8000);
        }
    }
}
