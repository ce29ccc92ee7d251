package com.solnovio.ttt;

import android.content.Intent;
import android.os.Looper;

import com.solnovio.ttt.controller.main.MainActivity;
import com.solnovio.ttt.controller.startup.StartupDetailActivity;
import com.solnovio.ttt.controller.welcome.WelcomeActivity;
import com.solnovio.ttt.testutil.AcctTest;
import com.solnovio.ttt.utils.ConfigUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AcctTest {

    @Test
    public void firstRunOpensWelcomeThenLaterRunsOpenMain() {
        // No lastInstallAppVersion is set yet, so this start takes the first-run path.
        Robolectric.buildActivity(StartActivity.class).setup();
        WelcomeActivity welcome = waitForActivity(WelcomeActivity.class);
        assertTrue(welcome != null);
        // The first run turns on the incubator-tab flag only, leaves the my-tab flag off, and
        // records the running version code so the next start counts as a later run.
        assertTrue(ConfigUtil.getBooleanConfig("new_lbTabIncubatorNewFlag", false));
        assertFalse(ConfigUtil.getBooleanConfig("new_lbTabMyNewFlag", false));
        assertEquals(SolnoVioApplication.getVersionCode(), ConfigUtil.getIntConfig("lastInstallAppVersion", 0));

        // The second start in the same process finds the version stored by the first, so it goes
        // to MainActivity.
        Robolectric.buildActivity(StartActivity.class).setup();
        MainActivity main = waitForActivity(MainActivity.class);
        assertTrue(MainActivity.isLaunching);
        assertTrue(main.findViewById(R.id.tabIndicator) != null);
    }

    @Test
    public void upgradeFrom10103OpensWelcomeWithEveryNewFlag() {
        // A stored version of 10103 is below the running version code, so this start counts as an
        // upgrade.
        ConfigUtil.setConfig("lastInstallAppVersion", 10103, true);
        Robolectric.buildActivity(StartActivity.class).setup();
        waitForActivity(WelcomeActivity.class);
        for (String flag : new String[]{"new_vTabMeItemPreferNewFlag", "new_vTabMeItemRelationNewFlag", "new_lbTabMyNewFlag",
                "new_filterByPrefer", "new_lbTabIncubatorNewFlag"}) {
            assertTrue(flag, ConfigUtil.getBooleanConfig(flag, false));
        }
        // After the upgrade the stored version is moved up to the current one, as on a first run.
        assertEquals(SolnoVioApplication.getVersionCode(), ConfigUtil.getIntConfig("lastInstallAppVersion", 0));
    }

    @Test
    public void initSlowerThanTheTimeoutStillOpensMainOnce() throws Exception {
        // Storing the current version sends the start down the MainActivity path, where the
        // background init runs.
        ConfigUtil.setConfig("lastInstallAppVersion", SolnoVioApplication.getVersionCode(), true);
        final Thread[] worker = new Thread[1];
        synchronized (ImageLoader.getInstance()) {  // initForMain waits here, in ImageLoader.init, past the timeout
            Robolectric.buildActivity(StartActivity.class).setup();
            // Moving the main looper on by 3000 ms lets the start's timeout fire while the init
            // thread is still blocked on the monitor held above.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            // The worker is found by scanning every live thread's stack for an initForMain frame;
            // it must be captured before the synchronized block ends, or join below would have no
            // thread.
            waitFor(() -> {
                for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                    for (StackTraceElement frame : thread.getValue()) {
                        if (frame.getMethodName().equals("initForMain")) worker[0] = thread.getKey();
                    }
                }
                return worker[0] != null;
            });
        }
        // Leaving the synchronized block released the init; joining its thread and then idling 200
        // ms runs whatever it posts when it finishes.
        worker[0].join();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        int mains = 0;
        // Drains every started intent, so a MainActivity started by the timeout and another
        // started by the finished init would count as 2.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getClassName().equals(MainActivity.class.getName())) mains++;
        }
        assertEquals(1, mains);
    }

    @Test
    public void launchWhileMainLivesBringsItToFrontAndHandsTheTodoToPush() {
        ConfigUtil.setConfig("lastInstallAppVersion", SolnoVioApplication.getVersionCode(), true);
        main();
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class)
                .putExtra("todo", "{\"title\":\"新项目\",\"url\":\"http://127.0.0.1/startups/101\"}");
        StartActivity start = Robolectric.buildActivity(StartActivity.class, tap).setup().get();
        // The detail intent is started first, and only then MainActivity is reordered to the front
        // rather than created again.
        Intent todo = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StartupDetailActivity.class.getName(), todo.getComponent().getClassName());
        assertEquals(101L, todo.getLongExtra(StartupDetailActivity.INTENT_STARTUP_ID, 0));
        Intent front = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(start.isFinishing());
    }
}
