package com.garlerex;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
    @Test
    public void appNameLoads() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("Garlerex", app.getString(R.string.app_name));
    }
}
