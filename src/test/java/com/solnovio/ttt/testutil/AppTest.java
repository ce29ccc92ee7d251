package com.solnovio.ttt.testutil;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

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

    /** Drops the singletons (static fields of the class's own type) that keep a test's account, database, binder or context into the next test. */
    public static void resetSingletons(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** The text of the TextView with this id under parent. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static String text(Fragment f, int id) {
        return text(f.getView(), id);
    }

    /** The texts of the TextViews shown (VISIBLE down from v) under v, each followed by "|". */
    public static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** The first view of this class under root, shown or not, or null. */
    public static <T extends View> T find(View root, Class<T> cls) {
        return find(root, cls, v -> true);
    }

    /** The first view of this class under root that passes the test, shown or not, or null. */
    public static <T extends View> T find(View root, Class<T> cls, Predicate<T> test) {
        if (cls.isInstance(root) && test.test(cls.cast(root))) return cls.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first shown view under root whose text is exactly this, or null. */
    public static TextView findText(View root, String text) {
        return findShownText(root, text::equals);
    }

    /** The first shown TextView under root whose text contains s, or null. */
    public static TextView findTextContaining(View root, String s) {
        return findShownText(root, t -> t.contains(s));
    }

    /** The first shown (VISIBLE down from root) TextView under root whose text passes the test, or null. */
    public static TextView findShownText(View root, Predicate<String> test) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && test.test(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findShownText(((ViewGroup) root).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }
}
