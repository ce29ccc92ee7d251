/*
 * Base for the app's activities: on create it runs the application's main initialization when that
 * has not run yet. Each onResume/onPause pair registers and unregisters an account-reset receiver,
 * and begins and ends a timed "app_launch" statistics event tagged with the activity name and,
 * when signed in, the user's info. Back presses pop the fragment back stack first.
 */
package com.solnovio.ttt.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.solnovio.ttt.Manifest;
import com.solnovio.ttt.SolnoVioApplication;
import com.solnovio.ttt.constant.StatUtils;
import com.solnovio.ttt.im.service.IMService;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.Log;
import com.solnovio.ttt.utils.ToastUtil;
import com.tencent.stat.StatService;

import java.util.Properties;

public class BaseActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!SolnoVioApplication.getInstance().isInitFormMain()){
            SolnoVioApplication.getInstance().initForMain();
        }
    }

    /**
     * Create path for subclasses that must not start the application initialization; it calls
     * FragmentActivity.onCreate directly and skips the check in onCreate above.
     */
    public void onCreateWithoutInitData(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resetAccountReceiver !=null){
            // Only senders holding ACCOUNT_BROADCAST can deliver this broadcast, and this
            // registration must stay matched by the unregister in onPause.
            registerReceiver(resetAccountReceiver, new IntentFilter("com.solnovio.ttt.ResetAccount"),
                    Manifest.permission.ACCOUNT_BROADCAST, null);
        }

        IMService.getInstance().insureOnline(this);
        Properties properties = new Properties();
        if (AccountService.getInstance().me != null){
            properties.put("user_online_time", StatUtils.buildUserInfo(AccountService.getInstance().me));
        }
        properties.put("activity_time", getActivityName());
        // Starts a timed event that onPause ends under the same event name, so both calls must
        // build the properties the same way.
        StatService.trackCustomBeginKVEvent(this, "app_launch", properties);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (resetAccountReceiver !=null){
            unregisterReceiver(resetAccountReceiver);
        }

        Properties properties = new Properties();
        if (AccountService.getInstance().me != null){
            properties.put("user_online_time",  StatUtils.buildUserInfo(AccountService.getInstance().me));
        }
        properties.put("activity_time", getActivityName());
        StatService.trackCustomEndKVEvent(this, "app_launch", properties);
    }

    /**
     * get the class name without the com.solnovio.ttt.controller. prefix.
     * @return class name.
     */
    private String getActivityName(){
        String strActivity = this.getClass().getName();
        // Example: com.solnovio.ttt.controller.common.ImageViewPagerActivity becomes
        // common.ImageViewPagerActivity; classes in other packages keep their full name.
        if (strActivity.startsWith("com.solnovio.ttt.controller.")){
            strActivity = strActivity.substring("com.solnovio.ttt.controller.".length(), strActivity.length());
        }
        return strActivity;
    }


    /**
     * Field initializers run at construction, so this is set before onResume; being registered
     * only between onResume and onPause, it reacts only while the activity is in the foreground.
     */
    private BroadcastReceiver resetAccountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //收到广播后重置账户信息并重启应用
            Log.w("BaseActivity", "received a broadcast that the use's  token is expired. so  will reset account info and restart app");
            AccountService as = AccountService.getInstance();
            ToastUtil.showLongToast(BaseActivity.this, "登陆验证失效，请重新登录。");
            as.resetAccountInfo(SolnoVioApplication.getInstance());
            as.restartApp(BaseActivity.this);
        }
    };

    public void onBackPressed(){
        FragmentManager fm = getSupportFragmentManager();

        try {
            // A true result means a fragment transaction was popped and the press is used up; if
            // nothing was popped or the pop throws (for example after state is saved), the default
            // back handling runs.
            if (fm.popBackStackImmediate()){
                return;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        super.onBackPressed();
    }

}
