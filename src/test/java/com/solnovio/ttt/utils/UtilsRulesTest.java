/*
 * Tests the utility rules through their public calls. ConfigUtil values survive a re-init only
 * when saved with true, and clearSavedConfig falls back to the shipped server settings. The
 * request validators report the first blank field. MediaUtils adds a style suffix only to http(s)
 * image addresses. GSONUtil picks an entity's class from its "model" name and reads Role fields.
 * restart() re-runs ConfigUtil.init to act as a new process between writes and reads.
 */
package com.solnovio.ttt.utils;

import android.content.Context;
import android.content.ContextWrapper;

import com.google.gson.reflect.TypeToken;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.Role;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.Tag;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.request.LoginRequest;
import com.solnovio.ttt.net.request.RegisterRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules of ConfigUtil, ValidateUtil (through the requests that use it), MediaUtils and GSONUtil. */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    /** Loads the config as a new process of the app does: the shipped settings file, then the saved rows. */
    private static void restart() {
        // The wrapper answers getApplicationContext with itself, so init gets a context object
        // other than the running application.
        ConfigUtil.init(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        });
    }

    @Test
    public void onlyPersistedValuesOutliveARestart() {
        // The third argument decides whether the value is saved; userId, deviceValid and imPort
        // are saved, getMeInfoLastTime is only kept in memory.
        ConfigUtil.setConfig("userId", 42L, true);
        ConfigUtil.setConfig("deviceValid", true, true);
        ConfigUtil.setConfig("imPort", 5222, true);
        ConfigUtil.setConfig("getMeInfoLastTime", 7L, false);
        restart();
        assertEquals(42L, ConfigUtil.getLongConfig("userId", 0));
        assertTrue(ConfigUtil.getBooleanConfig("deviceValid", false));
        assertEquals(5222, ConfigUtil.getIntConfig("imPort", 0));
        // The unsaved value is gone after the restart, so the default 0 comes back.
        assertEquals(0L, ConfigUtil.getLongConfig("getMeInfoLastTime", 0));
    }

    @Test
    public void clearSavedConfigKeepsTheServerSettings() {
        ConfigUtil.setConfig("access_token", "t1", true);
        // imDomain is saved with "elsewhere" so the test can check that the clear brings back the
        // shipped "localhost".
        ConfigUtil.setConfig("imDomain", "elsewhere", true);
        ConfigUtil.clearSavedConfig(RuntimeEnvironment.getApplication());
        for (int run = 0; run < 2; run++) { // right after the clear, then after a restart
            assertNull(ConfigUtil.getStringConfig("access_token", null));
            assertEquals("http://127.0.0.1:18080", ConfigUtil.getStringConfig("serverUrl", ""));
            assertEquals("127.0.0.1", ConfigUtil.getStringConfig("imServerUrl", null));
            assertEquals(15222, ConfigUtil.getIntConfig("imPort", 0));
            assertEquals("localhost", ConfigUtil.getStringConfig("imDomain", null));
            restart();
        }
    }

    @Test
    public void requestsNameTheirFirstBlankField() {
        LoginRequest login = new LoginRequest();
        // An account of only spaces counts as blank, so the account message comes first even
        // though the password is filled in.
        login.account = " ";
        login.password = "pass1234";
        login.deviceId = "d";
        assertEquals("请输入账户名", login.validate());
        login.account = "13800000001";
        login.password = "";
        assertEquals("请输入密码", login.validate());
        login.password = "pass1234";
        // With every field filled, validate returns null.
        assertNull(login.validate());

        RegisterRequest register = new RegisterRequest();
        register.trId = "t";
        register.smsCode = "1234";
        // A name of spaces is blank; the short password "p" does not stop the name from being
        // reported.
        register.name = "   ";
        register.password = "p";
        assertEquals("请输入您的真实姓名", register.validate());
    }

    @Test
    public void onlyWebImagesGetTheStyleSuffix() {
        assertEquals("http://h/img/a.png@!logos", MediaUtils.logos("http://h/img/a.png"));
        assertEquals("https://h/m/1@!picb?access_token=t", MediaUtils.picb("https://h/m/1?access_token=t"));
        // An address that already has a style suffix is returned as it is, even when another style
        // is asked for.
        assertEquals("http://h/a@!picm", MediaUtils.logom("http://h/a@!picm"));
        assertEquals("drawable://12", MediaUtils.logos("drawable://12"));
        assertEquals("file:///sdcard/a.jpg", MediaUtils.picm("file:///sdcard/a.jpg"));
        assertNull(MediaUtils.logos(null));
        assertEquals("", MediaUtils.logos(""));
    }

    @Test
    public void entityViewsAreReadAsTheClassTheirModelNames() {
        // The fourth following has no "model", and the expRequires entry has a model but no name.
        User u = GSONUtil.getGsonInstence().fromJson("{\"id\":1,\"followings\":[{\"model\":\"Startup\",\"id\":101,"
                + "\"name\":\"云图科技\"},{\"model\":\"User\",\"id\":2,\"name\":\"李娜\"},{\"model\":\"Tag\",\"id\":7,"
                + "\"name\":\"北京\"},{\"id\":8}],\"expRequires\":[{\"model\":\"Tag\",\"id\":9}]}", User.class);
        assertEquals("云图科技", ((Startup) u.followings.get(0)).name);
        assertEquals("李娜", ((User) u.followings.get(1)).name);
        assertEquals("北京", ((Tag) u.followings.get(2)).name);
        // An entry without a model name is read as null, not as a bare object.
        assertNull(u.followings.get(3));
        assertEquals(Long.valueOf(9), ((Tag) u.expRequires.get(0)).id);

        // written back, a Startup keeps its model name and is read again as a Startup
        User back = GSONUtil.getGsonInstence().fromJson(GSONUtil.getGsonInstence().toJson(u), User.class);
        // The round trip shows that serialisation writes the "model" name back, since without it
        // the entry would read as null.
        assertEquals(101, ((Startup) back.followings.get(0)).id);
        assertEquals("李娜", ((User) back.followings.get(1)).name);
    }

    @Test
    public void rolesAreReadWithTheirStartupAndMember() {
        // The second role's member has the model "Tag", which is not taken as a member.
        List<Role> roles = GSONUtil.getGsonInstence().fromJson("[{\"id\":5,\"role\":\"Investor\",\"title\":\"合伙人\","
                + "\"current\":true,\"audit\":\"Accepted\",\"startup\":{\"id\":101,\"name\":\"云图科技\"},"
                + "\"member\":{\"model\":\"User\",\"id\":2}},{\"id\":6,\"role\":\"Founder\",\"member\":{\"model\":\"Tag\","
                + "\"id\":3}}]", new TypeToken<List<Role>>() {}.getType());
        Role r = roles.get(0);
        // The "role" and "audit" strings are read as the Const enum constants of the same name.
        assertEquals(Const.RoleType.Investor, r.role);
        assertTrue(r.current);
        assertEquals(Const.Audit.Accepted, r.audit);
        assertEquals("云图科技", r.startup.name);
        assertEquals(Long.valueOf(2), ((User) r.member).id);
        assertNull(roles.get(1).startup);
        // A role without a startup has a null startup, and the Tag member is read as null.
        assertNull(roles.get(1).member);

        // currentRole inside a User is read with the same Role rules.
        User u = GSONUtil.getGsonInstence().fromJson("{\"currentRole\":{\"id\":5,\"role\":\"CoFounder\"}}", User.class);
        assertEquals(Const.RoleType.CoFounder, u.currentRole.role);
    }
}
