/*
 * Checks two ways out of a logged-in account: the logout button in settings, and a token the
 * server has stopped accepting. Each must end in a freshly started MainActivity with no token and
 * no authenticated account, whose guest tabs show their login pages. The logout test also proves
 * app-wide settings survive and that the server rejects the old token. JUnit runs the base
 * classes' @Before methods first (backend start, singleton reset), then bindChatService registers
 * a real XMPPService binder so the reset can disconnect chat.
 */
package com.solnovio.ttt.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.main.MainActivity;
import com.solnovio.ttt.controller.me.MySettingActivity;
import com.solnovio.ttt.fragment.main.TabMeLoginFragment;
import com.solnovio.ttt.fragment.main.TabMsgLoginFragment;
import com.solnovio.ttt.im.aservice.XMPPService;
import com.solnovio.ttt.testutil.AcctTest;
import com.solnovio.ttt.utils.ConfigUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Leaving the account: logging out and an expired token both reset it and restart the app as a guest. */
public class AccountResetTest extends AcctTest {

    /** Binding XMPPService hands out a real XMPPService's connection binder, as a device does (Robolectric gives null): the reset disconnects chat through it. */
    @Before
    public void bindChatService() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric matches bind requests by intent, so this one needs the component and action
        // the app binds with.
        Intent intent = new Intent(app, XMPPService.class).setAction("com.solnovio.ttt.im.aservice.XMPPService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, XMPPService.class),
                Robolectric.buildService(XMPPService.class).create().get().onBind(intent));
    }

    @Test
    public void logoutFromSettingsRestartsAsAGuestKeepingAppSettings() throws Exception {
        loginAs("13901010000");
        // Kept to show afterwards that the server no longer accepts it.
        String token = token();
        ConfigUtil.setConfig("isUploadContacts", true, true);
        // App-level values that must survive logout; they are checked again after the restart.
        ConfigUtil.setConfig("lastInstallAppVersion", 5, true);
        MainActivity main = main();
        click(main.findViewById(R.id.ll_tab_my));
        click(main.findViewById(R.id.panelSetting));
        MySettingActivity settings = waitForActivity(MySettingActivity.class);
        click(settings.findViewById(R.id.btnLogout));
        // The logout restarts the app, so a new MainActivity is started; waitForActivity skips
        // other started intents on the way.
        MainActivity guest = waitForActivity(MainActivity.class);
        assertFalse(AccountService.getInstance().isAuthed());
        assertNull(token());
        // 0 is the default, so this shows the stored user id is gone.
        assertEquals(0L, ConfigUtil.getLongConfig("userId", 0));
        assertTrue(ConfigUtil.getBooleanConfig("isUploadContacts", false));
        assertEquals(5, ConfigUtil.getIntConfig("lastInstallAppVersion", 0));
        // backend() returns "HTTP status" for any non-200 answer, so this proves the server ended
        // the old session.
        assertEquals("HTTP 401", backend("/me", token));
        click(guest.findViewById(R.id.ll_tab_my));
        assertTrue(guest.getSupportFragmentManager().findFragmentById(R.id.panelTabContent) instanceof TabMeLoginFragment);
    }

    @Test
    public void expiredTokenResetsTheAccountAndRestartsAsAGuest() throws Exception {
        loginAs("13901010002");
        MainActivity main = main();
        // GET /logout with the token answers an empty JSON object and leaves the app still holding
        // that token.
        assertEquals("{}", backend("/logout", token()));   // the server ends the session, as when the token expires
        click(main.findViewById(R.id.ll_tab_my));          // "me" loads /me, which the server now refuses (20104)
        // The app reacts to the refused /me call by resetting and starting MainActivity again.
        MainActivity guest = waitForActivity(MainActivity.class);
        assertEquals("登录已经失效，请重新登录。", toast());
        assertFalse(AccountService.getInstance().isAuthed());
        assertNull(token());
        click(guest.findViewById(R.id.ll_tab_msg));
        assertTrue(guest.getSupportFragmentManager().findFragmentById(R.id.panelTabContent) instanceof TabMsgLoginFragment);
    }
}
