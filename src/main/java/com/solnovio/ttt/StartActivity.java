package com.solnovio.ttt;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.controller.login.LoginFragment;
import com.solnovio.ttt.controller.main.MainActivity;
import com.solnovio.ttt.controller.register.RegisterFragment;
import com.solnovio.ttt.controller.welcome.WelcomeActivity;
import com.solnovio.ttt.service.PushService;
import com.solnovio.ttt.utils.ConfigUtil;
import com.igexin.sdk.PushManager;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatReportStrategy;
import com.tencent.stat.StatService;

public class StartActivity extends BaseActivity {

    private Handler mHandler;
    private Runnable gotoMainRunnable;
    private Runnable initTimeoutRunnable;
    /**
     * Set when the stored version differs from the running one; it picks the welcome page over the
     * main screen.
     */
    private boolean isNewInstall = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreateWithoutInitData(savedInstanceState);

        // The main screen is already alive, so it is reused instead of showing the splash again;
        // REORDER_TO_FRONT moves the existing instance to the top rather than creating a new one.
        if(MainActivity.isLaunching){
            PushService.getInstance().sendBCToClearNotif(this);
            Intent it = new Intent(StartActivity.this, MainActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(it);
            String strTodo = getIntent().getStringExtra("todo");
            if(strTodo!=null && strTodo.length()>0) {
                PushService.getInstance().parseMessageObject(this, strTodo);
            }
            finish();
        }else{
            mHandler = new Handler();
            setContentView(R.layout.start_activity);
            TextView lbVersion = (TextView) findViewById(R.id.lbVersion);
            lbVersion.setText("");

            try {
                PackageManager manager = getPackageManager();
                PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                lbVersion.setText("Android " + info.versionName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            //判断新版本是否第一次安装
            final int lastInstallAppVersion = ConfigUtil.getIntConfig("lastInstallAppVersion", 0);
            int runVersion = SolnoVioApplication.getVersionCode();
            // Example: stored 10103 and running 10200 count as a new install, and a fresh install
            // reads the default 0 and counts too. The running version is written at once, so the
            // next launch goes to the main screen.
            if (lastInstallAppVersion == 0 || lastInstallAppVersion != runVersion) {
                isNewInstall = true;
                setNewFunctionFlag(lastInstallAppVersion);
                ConfigUtil.setConfig("lastInstallAppVersion", runVersion, true);
            }

            PushService.getInstance().sendBCToClearNotif(this);

            final boolean isDebug = ConfigUtil.getBooleanConfig("debug", false);

            // Debug builds switch off statistics collection and automatic exception capture;
            // release builds log a custom launch event.
            if (isDebug) {
                StatConfig.setStatSendStrategy(StatReportStrategy.DEVELOPER);
                StatConfig.setDebugEnable(true);
                StatConfig.setEnableStatService(false);
                StatConfig.setEnableSmartReporting(false);
                StatConfig.setAutoExceptionCaught(false);
            } else {
                StatService.trackCustomEvent(this, "onCreate", "");
            }

            // This and initTimeoutRunnable each cancel the other before navigating. The worker
            // posts this one only when init ends, after a timeout may have left the screen, so it
            // does nothing once the screen is finishing. Both run on the main thread, because
            // mHandler was created there.
            gotoMainRunnable = new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    mHandler.removeCallbacks(initTimeoutRunnable);
                    if (isNewInstall) {
                        gotoWelcomePage();
                    }else {
                        goToMain();
                    }
                }
            };
            // Runs 2000 ms after the worker starts and cancels the pending normal navigation, so
            // only one of the two opens a screen.
            initTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    mHandler.removeCallbacks(gotoMainRunnable);
                    if (isNewInstall) {
                        gotoWelcomePage();
                    }else {
                        goToMain();
                    }
                }
            };

            // 初始化接口调用
            PushManager.getInstance().initialize(this.getApplicationContext());

            // The 600 ms delay keeps the splash visible before work starts. The timeout is posted
            // right after the worker starts, so it measures init time from that moment.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initApp();
                    mHandler.postDelayed(initTimeoutRunnable, 2000);
                }
            }, 600);
        }
    }

    /**
     * Marks features to highlight after an upgrade. Coming from version 10103 sets four extra
     * flags; every new version, including a fresh install with 0, sets the incubator tab flag.
     */
    private void setNewFunctionFlag(int lastVersion) {
        switch (lastVersion) {
            case 10103:
                ConfigUtil.setConfig("new_vTabMeItemPreferNewFlag", true, true);
                ConfigUtil.setConfig("new_vTabMeItemRelationNewFlag", true, true);

                ConfigUtil.setConfig("new_lbTabMyNewFlag", true, true);
                ConfigUtil.setConfig("new_filterByPrefer", true, true);
                break;
        }

        ConfigUtil.setConfig("new_lbTabIncubatorNewFlag", true, true);
    }


    private void initApp(){
        // initForMain runs off the main thread because it sets up the account and the image
        // loader. The flag check stops a second launch in the same process from repeating it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(!SolnoVioApplication.getInstance().isInitFormMain()) {
                    SolnoVioApplication.getInstance().initForMain();
                }
                // Posting through mHandler moves the navigation back to the main thread.
                mHandler.postDelayed(gotoMainRunnable, 100);
            }
        }).start();
    }

    private void goToMain(){
        Intent it = new Intent(StartActivity.this, MainActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (getIntent().getExtras() != null) {
            it.putExtras(getIntent().getExtras());
        }
        startActivity(it);

        String strTodo = getIntent().getStringExtra("todo");
        if (strTodo!=null && strTodo.length()>0) {
            PushService.getInstance().parseMessageObject(this, strTodo);
        }
        finish();
    }

    private void goToRegister(){
        Intent registerIntent = new Intent(this, RegisterFragment.class);
        registerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(registerIntent);
        finish();
    }

    private void gotoLogin() {
        Intent it = new Intent(this,LoginFragment.class);
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
        finish();
    }

    /**
     * finish removes the splash, so Back does not return to it.
     */
    private void gotoWelcomePage(){
        Intent it = new Intent(this, WelcomeActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
        finish();
    }
}
