/*
 * Robolectric tests for the welcome tour in three entry modes: first start through StartActivity,
 * a logged-in user opening the tour directly, and the entry from the settings screen. They check
 * the five tour pages, the login and register fragments the tour pushes, and where the last page's
 * button leads.
 */
package com.solnovio.ttt.controller.welcome;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.StartActivity;
import com.solnovio.ttt.controller.login.LoginFragment;
import com.solnovio.ttt.controller.main.MainActivity;
import com.solnovio.ttt.controller.me.MySettingActivity;
import com.solnovio.ttt.controller.register.RegisterFragment;
import com.solnovio.ttt.testutil.AcctTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The base class supplies loginAs, click, idle, top and waitForActivity.
 */
public class WelcomeTest extends AcctTest {

    @Test
    public void tourShowsFivePagesAndLeadsToLoginRegisterAndMain() {
        // StartActivity is built only so that it starts the tour, which is then awaited as the
        // next started activity.
        Robolectric.buildActivity(StartActivity.class).setup();
        WelcomeActivity w = waitForActivity(WelcomeActivity.class);
        ViewPager pager = (ViewPager) w.findViewById(R.id.viewPager);
        assertEquals(5, pager.getAdapter().getCount());
        pager.setCurrentItem(4);
        // Moving to the last page and idling lets the pager build that page before its version
        // label is read.
        idle();
        assertEquals("Android 1.0", ((TextView) pager.findViewById(R.id.lbVersion)).getText().toString());

        click(w.findViewById(R.id.btnLogin));
        // top() checks the fragment on top; pressing back pops it, so the register button can be
        // reached next.
        top(w, LoginFragment.class);
        w.onBackPressed();
        click(w.findViewById(R.id.btnRegister));
        top(w, RegisterFragment.class);
        w.onBackPressed();

        click(pager.findViewById(R.id.btnSeeSee));
        waitForActivity(MainActivity.class);
        // Leaving for main finishes the tour.
        assertTrue(w.isFinishing());
    }

    @Test
    public void loggedInUserSeesNoLoginPanel() {
        loginAs("13800000001");
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // A logged-in user gets no login panel, and the button text changes to the plain try-now
        // label.
        assertEquals(View.GONE, w.findViewById(R.id.panelLogin).getVisibility());
        assertEquals("立即体验", ((Button) w.findViewById(R.id.btnSeeSee)).getText().toString());
    }

    @Test
    public void showModeFromSettingsOnlyCloses() {
        loginAs("13800000001");
        MySettingActivity settings = Robolectric.buildActivity(MySettingActivity.class).setup().get();
        // The settings entry opens the tour in its show mode.
        click(settings.findViewById(R.id.panelWelcomePage));
        WelcomeActivity w = waitForActivity(WelcomeActivity.class);
        assertEquals(View.GONE, w.findViewById(R.id.panelLogin).getVisibility());
        // In this mode the btnSeeSee that the activity finds first is hidden as well as the login
        // panel.
        assertEquals(View.GONE, w.findViewById(R.id.btnSeeSee).getVisibility());
        ViewPager pager = (ViewPager) w.findViewById(R.id.viewPager);
        pager.setCurrentItem(4);
        idle();
        // Tapping the last page's button finishes the tour without starting another activity.
        click(pager.findViewById(R.id.btnSeeSee));
        assertTrue(w.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
