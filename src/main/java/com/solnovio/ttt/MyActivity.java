/*
 * Shows the start layout and initializes the push SDK with the application context once this
 * activity is created.
 */
package com.solnovio.ttt;

import android.app.Activity;
import android.os.Bundle;

import com.igexin.sdk.PushManager;

public class MyActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_activity);

        // 初始化接口调用
        PushManager.getInstance().initialize(getApplication());
    }
}
