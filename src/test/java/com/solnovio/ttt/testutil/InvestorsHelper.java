package com.solnovio.ttt.testutil;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.investor.InvestorDetailActivity;
import com.solnovio.ttt.controller.main.MainActivity;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.request.GetRequest;
import com.solnovio.ttt.service.AccountService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the investors and relations tests: what lists and screens show, the user's scroll, logins. */
public final class InvestorsHelper {
    private InvestorsHelper() {
    }

    /** The R.id.lbName text of every row the adapter makes. */
    public static List<String> names(Adapter adapter) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView name = (TextView) adapter.getView(i, null, null).findViewById(R.id.lbName);
            if (name != null) out.add(name.getText().toString());
        }
        return out;
    }

    public static Callable<Boolean> hasRows(final AbsListView list, final int n) {
        return new Callable<Boolean>() {
            public Boolean call() { return names(list.getAdapter()).size() >= n; }
        };
    }

    /** The first row view of the given class the list makes (headers and detail rows included), or null. */
    public static <T extends View> T row(ListView list, Class<T> cls) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (cls.isInstance(v)) return cls.cast(v);
        }
        return null;
    }

    public static Callable<Boolean> shows(final View root, final String s) {
        return new Callable<Boolean>() {
            public Boolean call() { return AppTest.findTextContaining(root, s) != null; }
        };
    }

    public static Callable<Boolean> visible(final View v) {
        return new Callable<Boolean>() {
            public Boolean call() { return v.getVisibility() == View.VISIBLE; }
        };
    }

    /** The next activity the app started (not launched). */
    public static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The user scrolls to the end of the list and lets go. */
    public static void scrollToEnd(AbsListView list) {
        list.setSelection(list.getCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        AbsListView.OnScrollListener l = ReflectionHelpers.getField(list, "mOnScrollListener");
        l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** GET path (with query) against the backend as the logged-in user; the JSON answer. */
    public static String getJson(String path) {
        final String[] out = new String[1];
        NetworkManager.startQuery(new GetRequest(path, null), new UiSafeHttpJsonResponseHandler(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean onSuccessJson(JsonElement response) {
                out[0] = response.toString();
                return false;
            }
        });
        AppTest.waitFor(new Callable<Boolean>() {
            public Boolean call() { return out[0] != null; }
        });
        return out[0];
    }

    /** Logs in (seeded password) and waits for the app to load my profile (/me), which screens read. */
    public static void login(String phone) {
        AppTest.loginAs(phone);
        AppTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                User me = AccountService.getInstance().me;
                return me != null && me.name != null && me.id == AccountService.getInstance().userId;
            }
        });
    }

    /** Logs in, opens the main screen and taps the given bottom tab. */
    public static MainActivity mainOnTab(String phone, int tabId) {
        login(phone);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTest.click(main.findViewById(tabId));
        return main;
    }

    /** A user's profile as other screens open it (by id); its rows once loaded. */
    public static ListView profileRows(long userId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), InvestorDetailActivity.class).putExtra("userId", userId);
        final ListView rows = (ListView) Robolectric.buildActivity(InvestorDetailActivity.class, i).setup().get().findViewById(R.id.lsDetail);
        AppTest.waitFor(new Callable<Boolean>() {
            public Boolean call() { return rows.getAdapter().getCount() > 2; }
        });
        return rows;
    }
}
