/*
 * Walks the user through a four-page preference setup. startEditMyPrefer writes the stored
 * preference into the intent as JSON. onCreate parses it back and hands the same Prefer object to
 * every page fragment, so all pages edit shared state. The title's right button commits the
 * current page and moves forward; on the last page it sends the preference to the server and saves
 * it locally. The back key and the title's back action step to the previous page, and close the
 * screen only from the first page.
 */
package com.solnovio.ttt.controller.me.prefer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.model.Prefer;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.ProgressBarResponseHandler;
import com.solnovio.ttt.net.request.ReqPutMyPrefer;
import com.solnovio.ttt.service.PreferService;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.Log;
import com.solnovio.ttt.view.base.TitleDefault;
import com.solnovio.ttt.view.extra.ExtraViewPager;
import com.google.gson.JsonElement;

/**
 * <p/>
 * 极速设置偏好设置（4页）
 */
public class MyPreferEditActivity extends BaseActivity {

    public static final String INTENT_PREFER = "prefer" ;
    private TitleDefault title;
    private ExtraViewPager viewPager;

    private MAdapter mAdapter;
    private MyPreferEditBaseFragment fundStageFragment;
    private MyPreferEditBaseFragment catesFragment;
    private MyPreferEditBaseFragment amountFragment;
    private MyPreferEditBaseFragment extraFragment;

    private Prefer prefer;

    public static final void startEditMyPrefer(Context ctx){
        // A missing stored preference becomes the JSON text "null". onCreate parses that back to
        // null and closes the screen at once.
        Prefer pre = PreferService.getInstance().getNewInstancePrefer(ctx);

        Intent intent = new Intent(ctx,
                MyPreferEditActivity.class);
        intent.putExtra(INTENT_PREFER , GSONUtil.getGsonInstence().toJson(pre));
        ctx.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String strPrefer = getIntent().getStringExtra(INTENT_PREFER);
        if(strPrefer != null && strPrefer.length() > 0)
            prefer = GSONUtil.getGsonInstence().fromJson(strPrefer,Prefer.class);

        if(prefer == null){
            Log.e("MyPreferEditFundStage", "has not set my prefer,or the prefer is null");
            finish();
            return;
        }

        setContentView(R.layout.my_prefer_edit_activity);

        title = (TitleDefault)findViewById(R.id.title);
        viewPager = (ExtraViewPager)findViewById(R.id.viewPager);

        // restoredPage builds a tag from viewPager's id, so viewPager must be found before these
        // calls.
        fundStageFragment = restoredPage(0, new MyPreferEditFundStage());
        fundStageFragment.setPrefer(prefer);
        catesFragment = restoredPage(1, new MyPreferEditCates());
        catesFragment.setPrefer(prefer);
        amountFragment = restoredPage(2, new MyPreferEditAmount());
        amountFragment.setPrefer(prefer);
        extraFragment = restoredPage(3, new MyPreferEditExtra());
        extraFragment.setPrefer(prefer);
        mAdapter = new MAdapter(getSupportFragmentManager());

        viewPager.setTouchScrollable(false);
        viewPager.setAdapter(mAdapter);
        viewPager.setOnPageChangeListener(onPageChangeListener);

        title.setTitle("投资偏好");
        title.setRightButton("下一步", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyPreferEditBaseFragment fragment = mAdapter.getItem(viewPager.getCurrentItem());
                // A true result from commitEdit stops here and keeps the current page, so a page
                // can refuse to move on.
                if (fragment.commitEdit()) return;

                // onLeave runs on the page being left before any move, as in both back paths.
                mAdapter.getItem(viewPager.getCurrentItem()).onLeave();
                if(viewPager.getCurrentItem() < mAdapter.getCount() - 1){

                    if(viewPager.getCurrentItem() < mAdapter.getCount() - 1)
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1,true);

                    return;
                }

                // The last page submits; prefer already holds every page's edits because all
                // fragments share it.
                if(viewPager.getCurrentItem() == mAdapter.getCount() - 1){

                    // 最后一页，提交偏好设置
                    ReqPutMyPrefer req = new ReqPutMyPrefer();
                    req.prefer = prefer;

                    NetworkManager.startQuery(req, new ProgressBarResponseHandler(MyPreferEditActivity.this, "提交中...", "提交成功", null,true) {

                        @Override
                        public boolean onSuccessJson(JsonElement json) {
                            // Saved locally only after the server reports success; the screen then
                            // closes without setting a result.
                            PreferService.getInstance().savePrefer(context, prefer);
                            finish();
                            return false;
                        }
                    });
                }
            }
        });
        title.setOnBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back steps one page at a time and calls only onLeave, not commitEdit, so edits
                // on the page being left are not checked. Only on the first page does it close the
                // screen.
                if(viewPager.getCurrentItem() > 0){
                    mAdapter.getItem(viewPager.getCurrentItem()).onLeave();
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                    return;
                }

                finish();
            }
        });
    }

    /**
     * After the activity is recreated, FragmentPagerAdapter finds its pages in the FragmentManager
     * under "android:switcher:<pager id>:<position>" and does not call getItem for them. Returning
     * the restored fragment keeps this activity's fields pointing at the page actually shown,
     * which commitEdit and onLeave are called on. The new fragment is used only when nothing is
     * stored under the tag.
     */
    private MyPreferEditBaseFragment restoredPage(int position, MyPreferEditBaseFragment created) {
        MyPreferEditBaseFragment restored = (MyPreferEditBaseFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + position);
        return restored != null ? restored : created;
    }

    @Override
    public void onBackPressed() {
        // Same page stepping as the title's back action, falling through to the normal back
        // behaviour on the first page.
        if(viewPager.getCurrentItem() > 0){
            mAdapter.getItem(viewPager.getCurrentItem()).onLeave();
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
            return;
        }

        super.onBackPressed();
    }

    /**
     * Gives the pager the four fragments held by the activity instead of creating new ones. Any
     * position outside 0 to 3 yields null, so getCount must stay equal to the number of cases.
     */
    public class MAdapter extends FragmentPagerAdapter {

        public MAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public MyPreferEditBaseFragment getItem(int position) {
            MyPreferEditBaseFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = fundStageFragment;
                    break;
                case 1:
                    fragment = catesFragment;
                    break;
                case 2:
                    fragment = amountFragment;
                    break;
                case 3:
                    fragment = extraFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 4;
        }
    }

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener(){
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The last page labels the right button as finishing, since that same button submits
            // there; every other page labels it as next.
            if (position == mAdapter.getCount() - 1)
                title.setRightButtonText("完成");
            else {
                title.setRightButtonText("下一步");
            }
        }

        @Override
        public void onPageScrollStateChanged(int state){
        }
    };
}
