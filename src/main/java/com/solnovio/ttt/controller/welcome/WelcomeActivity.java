/*
 * Shows a full-screen, swipeable welcome tour of five pages, plus buttons to log in, register or
 * continue into the app. onCreate reads the isForShow extra and the login state to decide which
 * buttons are visible. It then fills the image list and connects the pager to the adapter and the
 * page indicator. The adapter builds each page when the pager asks for it. Every page is a cropped
 * image except the last, a layout with a version label and its own continue button. Continuing
 * either just closes the tour (show mode) or opens MainActivity and closes the tour.
 */
package com.solnovio.ttt.controller.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.solnovio.ttt.SolnoVioApplication;
import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.controller.login.LoginFragment;
import com.solnovio.ttt.controller.main.MainActivity;
import com.solnovio.ttt.controller.register.RegisterFragment;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.view.welcom.WelcomeViewPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends BaseActivity {
    /**
     * Intent extra key. When true, the login panel and the continue button are hidden, and
     * continuing only finishes this screen.
     */
    public static final String INTENT_IS_FOR_SHOW = "isForShow";

    private ViewPager viewPager;
    private MAdapter mAdapter;
    private WelcomeViewPageIndicator indicator;
    private View panelLogin;
    private View btnLogin;
    private View btnRegistor;
    private Button btnSeeSee;

    private boolean isForShow = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The full-screen flag is set on the window before super.onCreate and setContentView run.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome_activity);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        indicator = (WelcomeViewPageIndicator) findViewById(R.id.indicator);
        panelLogin = findViewById(R.id.panelLogin);
        btnLogin = findViewById(R.id.btnLogin);
        btnRegistor = findViewById(R.id.btnRegister);
        btnSeeSee = (Button) findViewById(R.id.btnSeeSee);

        // Defaults to false, so an intent without the extra gets the login and continue buttons.
        isForShow = getIntent().getBooleanExtra(INTENT_IS_FOR_SHOW, false);

        // Show mode is checked first and wins over login state. A logged-in user only loses the
        // login panel and sees the continue button relabelled. A user who is not logged in sees
        // both.
        if(isForShow) {
            panelLogin.setVisibility(View.GONE);
            btnSeeSee.setVisibility(View.GONE);
        } else if(AccountService.getInstance().isAuthed()) {
            panelLogin.setVisibility(View.GONE);
            btnSeeSee.setText("立即体验");
        }

        // The order of these adds is the page order: five entries make getCount return 5,
        // positions 0 to 4.
        imgs.add(R.drawable.welcome1);
        imgs.add(R.drawable.welcome2);
        imgs.add(R.drawable.welcome3);
        imgs.add(R.drawable.welcome4);
        imgs.add(R.drawable.welcome5);
        mAdapter = new MAdapter();
        viewPager.setAdapter(mAdapter);
        // The pager reports page changes to the indicator, which is also given the page count and
        // this activity's listener.
        viewPager.setOnPageChangeListener(indicator);
        indicator.setPageCount(imgs.size());
        indicator.setOnPageChangeListener(onPageChangeListener);

        //init button events
        ViewUtils.onTouchStyleHelper(btnLogin);
        ViewUtils.onTouchStyleHelper(btnRegistor);
        btnLogin.setOnClickListener(onClickLogin);
        btnRegistor.setOnClickListener(onClickBtnRegistor);
        btnSeeSee.setOnClickListener(onClickBtnSeeSee);
    }

    /**
     * Initialised when the activity is constructed, so the list exists, empty, before onCreate
     * fills it. getCount reads its current size.
     */
    private List<Integer> imgs = new ArrayList<>();
    public class MAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imgs.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the view that instantiateItem returned, so an identity
            // comparison is enough.
            return view == object;
        }

        /**
         * Builds a new view on every call; nothing is cached between instantiateItem calls.
         */
        private View getItem(int position) {
            View itemView = null;
            // the last page is a custom layout with version label and start button
            if(position == 4) {
                itemView = (FrameLayout) LayoutInflater.from(WelcomeActivity.this).inflate(R.layout.welcome3, null);
                TextView lbVersion = ((TextView)itemView.findViewById(R.id.lbVersion));
                lbVersion.setText("Android " + SolnoVioApplication.getVersionName());
                // Routes the last page's button through onClickBtnSeeSee, so it behaves exactly
                // like the activity's own continue button.
                itemView.findViewById(R.id.btnSeeSee).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickBtnSeeSee.onClick(v);
                    }
                });
            } else {
                ImageView img = new ImageView(WelcomeActivity.this);
                // If loading the drawable fails, including with OutOfMemoryError, the trace is
                // printed and the page stays an empty ImageView instead of ending the activity.
                try {
                    img.setImageResource(imgs.get(position));
                } catch(Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                img.setScaleType(ScaleType.CENTER_CROP);
                itemView = img;
            }
            return itemView;
        }

        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = getItem(position);
            // The returned view is the key object that the pager later passes to isViewFromObject
            // and destroyItem.
            container.addView(itemView, 0);
            return itemView;
        }


        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only removes the key when it is a View, which is what instantiateItem returns.
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }
    }

    /**
     * Handed to the indicator in onCreate, not to the pager directly.
     */
    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if(position == mAdapter.getCount()) {

            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    OnClickListener onClickLogin = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Starts the login flow through LoginFragment, with this activity as the host.
            LoginFragment.startLogin(WelcomeActivity.this);
        }
    };

    OnClickListener onClickBtnRegistor = new OnClickListener() {
        @Override
        public void onClick(View v) {
            RegisterFragment.startRegister(WelcomeActivity.this);
        }
    };

    OnClickListener onClickBtnSeeSee = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // In show mode, finishing returns to whichever screen opened the tour.
            if(isForShow) {
                finish();
                return;
            }

            Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
            // CLEAR_TOP: if MainActivity is already in the task, the activities above it are
            // removed and it is brought forward. finish then drops this screen as well.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    };
}
