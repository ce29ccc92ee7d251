package com.solnovio.ttt.testutil;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.login.LoginFragment;
import com.solnovio.ttt.controller.main.MainActivity;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.service.WeChatService;
import com.solnovio.ttt.utils.ConfigUtil;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Base of the account section's tests: a guest in a fresh app, and the steps a user takes on its overlays. */
public abstract class AcctTest extends AppTest {

    /**
     * Singletons outlive a test in the same JVM (each test class runs in its own) (the account, the WeChat handle bound to an old application),
     * and so does MainActivity's flag: start each test as a new guest.
     */
    @Before
    public void guest() throws Exception {
        resetSingletons(AccountService.class, WeChatService.class);
        MainActivity.isLaunching = false;
    }

    public static MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** The guest's login overlay, opened from the messages tab's guest page. */
    public static LoginFragment openLogin(MainActivity main) {
        click(main.findViewById(R.id.ll_tab_msg));
        click(main.findViewById(R.id.btnLogin));
        return top(main, LoginFragment.class);
    }

    public static void idle() {
        waitFor(() -> true);
    }

    /** Waits until the top fragment over the activity's content is of the given class. */
    public static <T extends Fragment> T top(FragmentActivity act, Class<T> cls) {
        waitFor(() -> {
            Fragment f = act.getSupportFragmentManager().findFragmentById(android.R.id.content);
            return cls.isInstance(f) && f.getView() != null;
        });
        return cls.cast(act.getSupportFragmentManager().findFragmentById(android.R.id.content));
    }

    public static View v(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    public static void type(Fragment f, int id, String text) {
        ((TextView) v(f, id)).setText(text);
    }

    public static void tap(Fragment f, int id) {
        click(v(f, id));
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static void waitToast(String text) {
        waitFor(() -> text.equals(toast()));
    }

    /** Waits for the progress dialog of a request to show this text (an error answer, for one). */
    public static void waitDialogText(String text) {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView t = d == null ? null : (TextView) d.findViewById(R.id.lbText);
            return t != null && text.equals(t.getText().toString());
        });
    }

    /** Waits for the SMS code the backend sent to this phone (a new one, if an old one is given). */
    public static String smsCode(String phone, String old) throws InterruptedException {
        waitFor(() -> BackendServer.smsCode(phone) != null && !BackendServer.smsCode(phone).equals(old));
        for (int i = 0; i < 5; i++) {   // lets the answer with its trId reach the screen
            Thread.sleep(40);
            idle();
        }
        return BackendServer.smsCode(phone);
    }

    public static String token() {
        return ConfigUtil.getStringConfig("access_token", null);
    }

    /** GETs a backend path with the given token, as the app would: the body, or "HTTP status" on an error. */
    public static String backend(String path, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BackendServer.URL + path + "?access_token=" + token).openConnection();
        if (c.getResponseCode() != 200) return "HTTP " + c.getResponseCode();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
