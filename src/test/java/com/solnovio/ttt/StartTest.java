package com.solnovio.ttt;

import android.support.v4.app.Fragment;

import com.solnovio.ttt.controller.main.MainActivity;
import com.solnovio.ttt.controller.welcome.WelcomeActivity;
import com.solnovio.ttt.testutil.AppTest;
import com.solnovio.ttt.utils.ConfigUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void firstRunOpensWelcomeThenLaterRunsOpenMain() {
        Robolectric.buildActivity(StartActivity.class).setup();
        WelcomeActivity welcome = waitForActivity(WelcomeActivity.class);
        assertTrue(welcome != null);
        assertTrue(ConfigUtil.getBooleanConfig("new_lbTabIncubatorNewFlag", false));
        assertEquals(SolnoVioApplication.getVersionCode(), ConfigUtil.getIntConfig("lastInstallAppVersion", 0));

        Robolectric.buildActivity(StartActivity.class).setup();
        MainActivity main = waitForActivity(MainActivity.class);
        assertTrue(MainActivity.isLaunching);
        assertTrue(main.findViewById(R.id.tabIndicator) != null);
    }
}
