/*
 * Holds the IM connection settings as public mutable fields that initByAppConfig fills from the
 * signed-in account and the app config. It also converts between numeric user ids and Jabber ids
 * of the form "<id>@<domain>". Cons collects the string keys for these settings, and
 * getSharePreferences opens the app-wide default preferences.
 */
package com.solnovio.ttt.im.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.solnovio.ttt.im.model.StatusMode;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.ConfigUtil;

import java.util.Arrays;
import java.util.HashSet;

public class IMConfiguration {

	private static final String TAG = "IM.Configuration";

	/**
	 * Set of the four connection keys JID, PASSWORD, SERVER and PORT, built once in the static
	 * block below.
	 */
	private static final HashSet<String> RECONNECT_PREFS;

	static {
		RECONNECT_PREFS = new HashSet<String>(Arrays.asList(Cons.JID,
				Cons.PASSWORD, Cons.SERVER, Cons.PORT));
	}

	/**
	 * Although Cons is a non-static inner class, its compile-time constants are still read
	 * statically, for example Cons.JID.
	 */
	public class Cons {
		public static final String JID = "jid";
		public static final String PASSWORD = "password";
		public static final String DOMAIN = "domain";
		public static final String RESOURCE = "resource";
		public static final String SERVER = "server";
		public static final String PORT = "port";
		public static final String PRIORItY = "priority";
		public static final String AUTOCONNECT = "autoConnect";
		public static final String RINGTONENOTIFY = "ringtone";
		public static final String CONN_STARTUP = "connstartup";
		public static final String VIBRATIONNOTIFY = "vibra";
		public static final String STATUS_MODE = "status_mode";
		public static final String STATUS_MESSAGE = "status_message";
		public static final String SMACK_DEBUG = "smackdebug";
	}

	public String jid;
	public String domain;
	public String password;
	public String resource;
	public String server;
	public int port;
	public int priority;
	public boolean autoConnect = false;
	public Uri ringToneNotify;
	public boolean connStartup;
	public String vibraNotify;
	public String statusMode;
	public String statusMessage;
	public boolean messageCarbons = false;
	public boolean smackdebug;
	public boolean reconnect_required;
	public boolean presence_required;
	public boolean foregroundService;

	/**
	 * Goes through the application context, so any Context passed in, including an Activity,
	 * yields the same default preferences file.
	 */
	public static SharedPreferences getSharePreferences(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx
				.getApplicationContext());
	}

	/**
	 * Requires a signed-in AccountService. The jid joins the user id and domain, so user 42 on
	 * domain "d" gives "42@d". A missing "imDomain" config leaves domain null, and the jid then
	 * becomes "42@null". A missing "imPort" gives port 0.
	 */
	public void initByAppConfig() {
		AccountService account = AccountService.getInstance();

		domain = ConfigUtil.getStringConfig("imDomain", null);
		jid = account.userId + "@" + domain;
		// The account's access token doubles as the XMPP password.
		password = account.getAccessToken();
		resource = "android";
		server = ConfigUtil.getStringConfig("imServerUrl", null);
		port = ConfigUtil.getIntConfig("imPort", 0);
		autoConnect = false;
		ringToneNotify = null;
		vibraNotify = "SYSTEM";
		statusMode = String.valueOf(StatusMode.chat);
		statusMessage = "";
		smackdebug = ConfigUtil.getBooleanConfig("debug", false);
	}

	/**
	 * Uses the domain set by initByAppConfig, so call that first. A null userId yields
	 * "null@<domain>".
	 */
	public String getJabberId(Long userId) {
		return userId + "@" + this.domain;
	}

	public static long getUserIdByJabberId(String jid) {
		if (jid != null && jid.indexOf("@") > 0) {
			String strId = jid.split("@")[0];
			if (TextUtils.isDigitsOnly(strId)) {
				return Long.parseLong(strId, 10);
			}
		}
		return 0;
	}
}
