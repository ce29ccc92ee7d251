/*
 * Steps for the startup tests, each waiting through AppTest.waitFor until the app has caught up.
 * startApp launches StartActivity and then logs in; openDetail opens a startup's detail screen
 * from any activity and returns once its header shows a name. The other helpers read what is on
 * screen: the latest popup window or dialog, the latest toast, the next started activity of a
 * class. get asks the backend with the logged-in user's access token.
 */
package com.solnovio.ttt.testutil;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnovio.ttt.R;
import com.solnovio.ttt.StartActivity;
import com.solnovio.ttt.controller.startup.StartupDetailActivity;
import com.solnovio.ttt.model.Account;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.view.dialog.DialogConfirm;
import com.solnovio.ttt.view.startup.StartupDetailHeader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the startup tests (the startup detail tests use seed ids 1301-1311): open a detail screen, find views, read what is shown. */
public abstract class StartupsHelper extends AppTest {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static StartupDetailActivity openDetail(String phone, long startupId) {
        return openDetail(startApp(phone), startupId);
    }

    public static Activity startApp(String phone) {
        // StartActivity is launched first, so login runs against a started app; the activity it
        // ends up showing is returned.
        Robolectric.buildActivity(StartActivity.class).setup();
        Activity shown = waitForActivity(Activity.class);
        login(phone);
        return shown;
    }

    public static StartupDetailActivity openDetail(Activity from, long startupId) {
        StartupDetailActivity.showStartup(from, Long.valueOf(startupId));
        final StartupDetailActivity detail = waitForActivity(StartupDetailActivity.class);
        // The detail screen loads asynchronously, so this waits until its StartupDetailHeader
        // exists and its lbName has text.
        waitFor(() -> {
            StartupDetailHeader header = find(detail.getWindow().getDecorView(), StartupDetailHeader.class);
            return header != null && ((TextView) header.findViewById(R.id.lbName)).length() > 0;
        });
        return detail;
    }

    public static void login(String phone) {
        loginAs(phone);
        final AccountService acc = AccountService.getInstance();
        // loginAs alone does not mean the account is ready: this waits until the first stored
        // account belongs to the current userId and the profile (me) has a name.
        waitFor(() -> {
            List<Account> accounts = acc.accounts;
            return accounts != null && !accounts.isEmpty() && accounts.get(0).userId == acc.userId
                    && acc.me != null && acc.me.name != null;
        });
    }

    public static View view(Activity a, int id) {
        return a.findViewById(id);
    }

    public static View popup() {
        // Waits until a popup window is showing, not just until one has been made.
        waitFor(() -> shadowOf(app()).getLatestPopupWindow() != null && shadowOf(app()).getLatestPopupWindow().isShowing());
        PopupWindow w = shadowOf(app()).getLatestPopupWindow();
        return w.getContentView();
    }

    public static String dialogTexts() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        return texts(d.getWindow().getDecorView());
    }

    /** Taps the confirm button of the latest DialogConfirm. */
    public static void dialogOk() {
        // Casts the latest dialog, so it must be a DialogConfirm.
        click(((DialogConfirm) ShadowDialog.getLatestDialog()).btnOk);
    }

    public static String toast() {
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    public static Intent started(final Class<?> cls) {
        final Intent[] found = new Intent[1];
        // Drains the started-activity queue, dropping intents for other classes, until one for cls
        // turns up. The loop stops as soon as one is found, so later intents stay queued for the
        // next call.
        waitFor(() -> {
            Intent next;
            while (found[0] == null && (next = shadowOf(app()).getNextStartedActivity()) != null) {
                if (next.getComponent().getClassName().equals(cls.getName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    public static JsonObject get(String path) {
        // The token is added with "&" when the path already has a query, otherwise with "?":
        // "/startups?page=1" becomes "/startups?page=1&access_token=…", and "/me" becomes
        // "/me?access_token=…".
        try (InputStream in = new URL(BackendServer.URL + path + (path.contains("?") ? "&" : "?") + "access_token="
                + AccountService.getInstance().getAccessToken()).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }
}
