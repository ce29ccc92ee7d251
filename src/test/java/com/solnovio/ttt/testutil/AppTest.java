package com.solnovio.ttt.testutil;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonElement;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.request.LoginRequest;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.ConfigUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: the backend runs, the main looper is driven by hand, started activities are followed. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startBackend() throws Exception {
        BackendServer.start();
        if (BackendServer.PORT != 18080) {
            ConfigUtil.setConfig("serverUrl", BackendServer.URL, false);
            ConfigUtil.setConfig("staticUrl", BackendServer.URL, false);
        }
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds or 15 s pass. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                if (Boolean.TRUE.equals(condition.call())) return;
                if (System.currentTimeMillis() > end) fail("condition not reached in time");
                Thread.sleep(20);
            }
        } catch (RuntimeException | AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The next activity the app started, if any, launched and resumed. */
    public static Activity nextActivity() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) return null;
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the app to start an activity of the given class (any, for Activity) and launches it. */
    public static <T extends Activity> T waitForActivity(final Class<T> cls) {
        final Activity[] found = new Activity[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                while (next != null && cls != Activity.class && !next.getComponent().getClassName().equals(cls.getName())) {
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                    next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                }
                if (next == null) return false;
                found[0] = nextActivity();
                return true;
            }
        });
        return cls.cast(found[0]);
    }

    /** Logs in as a seeded user (password pass1234) the way LoginFragment does, without its screen. */
    public static void loginAs(String phone) {
        final LoginRequest request = new LoginRequest();
        request.countryCode = "0086";
        request.account = phone;
        request.password = "pass1234";
        request.deviceId = "test-device";
        final boolean[] done = new boolean[1];
        NetworkManager.startQuery(request, new UiSafeHttpJsonResponseHandler(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean onSuccessJson(JsonElement response) {
                AccountService.getInstance().registerLoginSuccessedInfo(context, response.getAsJsonObject());
                done[0] = true;
                return false;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
    }

    public static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
