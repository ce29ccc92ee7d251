package com.solnovio.ttt.controller.main;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.im.provider.ChatProvider;
import com.solnovio.ttt.utils.ConfigUtil;
import com.solnovio.ttt.view.extra.slidingabovemenu.SlidingAboveMenu;
import com.solnovio.ttt.view.main.TabIndicator;

/**
 * Main screen: the five tabs (startups, investors, incubators, messages, me) above a bottom
 * TabIndicator, all inside the centre of a SlidingAboveMenu whose right side the list tabs fill
 * with their filter panels. The messages tab shows the unread count that ChatProvider keeps under
 * the config key "newMsgCount".
 */
public class MainActivity extends BaseActivity {
    public static final String TAG = "MainActivity";

    private static final int TAB_MSG = 3;

    /**
     * True while an instance is alive; StartActivity then only brings it to the front.
     */
    public static boolean isLaunching = false;

    // restartApp starts a new instance before the old one is destroyed, so instances are counted.
    private static int aliveCount = 0;

    public SlidingAboveMenu slidingAboveMenu;

    private TabIndicator tabIndicator;
    private FrameLayout panelTabContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aliveCount++;
        isLaunching = true;

        slidingAboveMenu = new SlidingAboveMenu(this);
        setContentView(slidingAboveMenu);

        View contentView = LayoutInflater.from(this).inflate(R.layout.main_activity, null);
        panelTabContent = (FrameLayout) contentView.findViewById(R.id.panelTabContent);
        tabIndicator = (TabIndicator) contentView.findViewById(R.id.tabIndicator);
        slidingAboveMenu.setCenterView(contentView);

        // The fragment manager must be set before the first setCurrentItem.
        tabIndicator.setFragmentManager(getSupportFragmentManager(), panelTabContent);
        tabIndicator.setOnPageChangeListener(onPageChangeListener);
        tabIndicator.setCurrentItem(0);

        getContentResolver().registerContentObserver(ChatProvider.URI_NEW_MSG_COUNT, true, newMsgCountObserver);
        refreshMsgCount();
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(newMsgCountObserver);
        aliveCount--;
        isLaunching = aliveCount > 0;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Overlays (login, register, guides) sit above the menu, so they are popped first.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0
                && slidingAboveMenu.getCurOpenSlideView() != null) {
            slidingAboveMenu.closeSlideMenu();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Shows the stored count on the messages tab. While that tab is selected the count is
     * cleared instead, since the user sees the messages there.
     */
    private void refreshMsgCount() {
        int count = ConfigUtil.getIntConfig("newMsgCount", 0);
        if (count > 0 && tabIndicator.getCurrentItem() == TAB_MSG) {
            ConfigUtil.setConfig("newMsgCount", 0, true);
            count = 0;
        }
        if (count > 0) {
            tabIndicator.lbMsgCount.setText(count > 99 ? "99+" : String.valueOf(count));
            tabIndicator.lbMsgCount.setVisibility(View.VISIBLE);
        } else {
            tabIndicator.lbMsgCount.setVisibility(View.INVISIBLE);
        }
    }

    private ContentObserver newMsgCountObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            refreshMsgCount();
        }
    };

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            refreshMsgCount();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
}
