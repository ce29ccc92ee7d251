package com.solnovio.ttt.testutil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.common.WebViewActivity;
import com.solnovio.ttt.controller.main.MainActivity;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.service.PreferService;
import com.solnovio.ttt.service.UpdateService;
import com.solnovio.ttt.service.WeChatService;
import com.solnovio.ttt.utils.ConfigUtil;
import com.solnovio.ttt.view.common.WebViewWithProgress;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the me (F) and incubator (I) tests. */
public final class MeHelper {
    private MeHelper() {
    }

    /** Logs in (unless phone is null), starts the main screen and taps the bottom tab with this id (0: stays on the first). */
    public static ActivityController<MainActivity> startMain(String phone, int tabId) {
        fresh();
        if (phone != null) AppTest.loginAs(phone);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        if (tabId != 0) AppTest.click(main.get().findViewById(tabId));
        return main;
    }

    private static Object freshFor;

    /**
     * Once a test, as singletons outlive the test's app: the account, preference and upgrade info of an
     * earlier test (the app starts as a guest), the image loader (with the deleted cache folder; the first screen sets
     * it up again) and the WeChat handle (which would start its answers in an old app).
     */
    public static void fresh() {
        if (freshFor == RuntimeEnvironment.getApplication()) return;
        freshFor = RuntimeEnvironment.getApplication();
        AccountService.getInstance().initAccountLocal(RuntimeEnvironment.getApplication());
        PreferService.getInstance().clear();
        UpdateService.getInstance().checkUpgrade(RuntimeEnvironment.getApplication(), null);  // forgets it
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
        try {
            Field wxapi = WeChatService.class.getDeclaredField("wxapi");
            wxapi.setAccessible(true);
            wxapi.set(WeChatService.getInstance(), null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static MainActivity openTab(String phone, int tabId) {
        return startMain(phone, tabId).get();
    }

    public static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    public static boolean shows(View root, String text) {
        return AppTest.findText(root, text) != null;
    }

    /** The address the screen's web view was told to load. */
    public static String loadedUrl(WebViewActivity web) {
        return shadowOf(((WebViewWithProgress) web.findViewById(R.id.webViewWithProgress)).webView).getLastLoadedUrl();
    }

    /** Taps what shows this text: the view itself or the nearest parent that handles taps. */
    public static void clickText(View root, String text) {
        View v = AppTest.findText(root, text);
        if (v == null) throw new AssertionError("no view shows " + text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        AppTest.click(v);
    }

    /** Answers the gallery pick and the crop the screen asks for with generated pictures. */
    public static void pickAndCropPhoto(Activity a) throws IOException {
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        if (!Intent.ACTION_PICK.equals(pick.getAction())) throw new AssertionError("no gallery pick: " + pick);
        File picked = new File(a.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(600, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        if (!"com.android.camera.action.CROP".equals(crop.getAction())) throw new AssertionError("no crop: " + crop);
        try (FileOutputStream out = new FileOutputStream(((Uri) crop.getParcelableExtra("output")).getPath())) {
            Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    /** The backend's answer to GET path, sent with the logged-in user's token. */
    public static JsonObject get(String path) {
        try {
            String token = ConfigUtil.getStringConfig("access_token", "");
            URL url = new URL(BackendServer.URL + path + (path.contains("?") ? "&" : "?") + "access_token=" + token);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                return JsonParser.parseString(s.next()).getAsJsonObject();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
