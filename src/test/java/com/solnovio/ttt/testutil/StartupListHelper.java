package com.solnovio.ttt.testutil;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.main.MainActivity;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.service.PreferService;

import org.junit.Before;
import org.robolectric.Robolectric;

/** Base of the startup-list tests: the main screen's first tab and the rows of its list. */
public abstract class StartupListHelper extends StartupsHelper {
    protected MainActivity main;
    protected ListView ls;

    /** Singletons outlive a test's application: each test starts as a guest with no preference loaded. */
    @Before
    public void asGuest() {
        AccountService.getInstance().initAccountLocal(app());
        PreferService.getInstance().clear();
    }

    protected void startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ls = (ListView) main.findViewById(R.id.lsStartups);
    }

    /** The row at a list position (header and footer rows counted) as the list draws it. */
    public static View row(ListView list, int pos) {
        return list.getAdapter().getView(pos, null, list);
    }

    /** The startup name on a row, "" on rows without one (headers, footer). */
    protected String name(int pos) {
        View name = row(ls, pos).findViewById(R.id.lbName);
        return name == null ? "" : ((TextView) name).getText().toString();
    }

    /** The startup names the list shows, top to bottom. */
    protected java.util.List<String> names() {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < ls.getAdapter().getCount(); i++) if (name(i).length() > 0) names.add(name(i));
        return names;
    }

    /** The list position of the row showing this startup. */
    protected int position(String startup) {
        for (int i = 0; i < ls.getAdapter().getCount(); i++) if (name(i).equals(startup)) return i;
        throw new AssertionError("no row " + startup);
    }

    protected String footer() {
        return text(row(ls, ls.getAdapter().getCount() - 1), R.id.lbLoadedInfo);
    }

    protected String subtitle() {
        return text(main, R.id.lbSubTitle);
    }

    /** The option with this text in a panel of the open filter drawer. */
    protected View option(int panelId, String text) {
        ViewGroup panel = (ViewGroup) main.slidingAboveMenu.getRightView().findViewById(panelId);
        for (int i = 0; i < panel.getChildCount(); i++) {
            TextView button = (TextView) ((ViewGroup) panel.getChildAt(i)).getChildAt(0);
            if (button.getText().toString().equals(text)) return button;
        }
        throw new AssertionError("no option " + text);
    }

    /** The first view under root whose text is this. */
    public static View byText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = byText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
