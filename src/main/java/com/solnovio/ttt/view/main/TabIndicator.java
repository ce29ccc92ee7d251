/*
 * Bottom tab bar for the main screen, where five tab views choose which fragment is shown in a
 * container outside this view. A tap goes through onItemClick to setCurrentItem. That method
 * creates the tab's fragment on first use and caches it by index. It then swaps the fragment into
 * the container with the FragmentManager, marks the matching tab selected and tells the registered
 * listener. The class also relays ViewPager page callbacks, updating the tab highlight on
 * onPageSelected. setFragmentManager must be called before any tab is selected, and two badge
 * labels take their first visibility from stored config flags.
 */
package com.solnovio.ttt.view.main;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.fragment.main.TabIncubatorFragment;
import com.solnovio.ttt.fragment.main.TabInvestorFragment;
import com.solnovio.ttt.fragment.main.TabMeFragment;
import com.solnovio.ttt.fragment.main.TabMeLoginFragment;
import com.solnovio.ttt.fragment.main.TabMsgFragment;
import com.solnovio.ttt.fragment.main.TabMsgLoginFragment;
import com.solnovio.ttt.fragment.main.TabStartupsFragment;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.ConfigUtil;

import java.util.HashMap;
import java.util.Map;

public class TabIndicator extends FrameLayout implements ViewPager.OnPageChangeListener {

    /**
     * Optional outside listener; each page callback and each setCurrentItem call is passed on to
     * it only when it is non-null.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    public View llTabProject  ;
    public View llTabInvestor  ;
    public View llTabIncubator  ;
    public View llTabMsg ;

    public View llTabMy;


    public TextView lbTabMyNewFlag;
    public TextView lbTabIncubatorNewFlag;

    public TextView lbMsgCount;

    private FragmentManager fragmentManager;

    private FrameLayout fragmentContainer;

    /**
     * Index last given to setCurrentItem; onPageSelected from a pager updates the highlight but
     * does not change this value.
     */
    private int mCurrentItem;

    /**
     * Tab views in index order 0 to 4, the same indices that onItemClick passes to setCurrentItem
     * and generateItemByIndex switches on.
     */
    private View[] tabs = null;

    // fragments created so far, keyed by tab index
    private Map<Integer,Fragment> fragments = new HashMap<Integer, Fragment>();

    public TabIndicator(Context context) {
        super(context);
        init();
    }

    public TabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TabIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        // Inflating with this view as root attaches the layout's children to it, so the
        // findViewById calls below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.main_tab_indicator,this);
        llTabProject = findViewById(R.id.ll_tab_project);
        llTabInvestor = findViewById(R.id.ll_tab_investor);
        llTabIncubator = findViewById(R.id.ll_tab_incubator);
        llTabMsg = findViewById(R.id.ll_tab_msg);
        llTabMy = findViewById(R.id.ll_tab_my);



        lbMsgCount = (TextView) findViewById(R.id.lbMsgCount);
        lbTabMyNewFlag = (TextView) findViewById(R.id.lbTabMyNewFlag);
        lbTabIncubatorNewFlag = (TextView) findViewById(R.id.lbTabIncubatorNewFlag);

        llTabProject.setOnClickListener(onItemClick);
        llTabInvestor.setOnClickListener(onItemClick);
        llTabIncubator.setOnClickListener(onItemClick);
        llTabMsg.setOnClickListener(onItemClick);
        llTabMy.setOnClickListener(onItemClick);

        // A view's position in this array is its tab index, which setTabSelectedIndex relies on.
        tabs = new View[]{llTabProject,llTabInvestor,llTabIncubator,llTabMsg,llTabMy};

        // Each badge shows only when its stored flag is true; the false default passed here keeps
        // it hidden otherwise.
        if(ConfigUtil.getBooleanConfig("new_lbTabMyNewFlag",false)){
            lbTabMyNewFlag.setVisibility(VISIBLE);
        }else{
            lbTabMyNewFlag.setVisibility(INVISIBLE);
        }
        if(ConfigUtil.getBooleanConfig("new_lbTabIncubatorNewFlag",false)){
            lbTabIncubatorNewFlag.setVisibility(VISIBLE);
        }else{
            lbTabIncubatorNewFlag.setVisibility(INVISIBLE);
        }

    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    /**
     * Both values are used by setCurrentItem, which places fragments in the container by its view
     * id, so this must run before the first tab is selected.
     */
    public void setFragmentManager(FragmentManager fm, FrameLayout container){
        fragmentManager = fm;
        fragmentContainer = container;
    }

    /**
     * Example: the first tap on tab 3 builds a message fragment through generateItemByIndex and
     * stores it under key 3. Later taps on tab 3 reuse that same instance, so its state survives
     * switching tabs.
     */
    public void setCurrentItem(int index){
        mCurrentItem = index;
        Fragment fragment = fragments.get(index);
        if(fragment==null) {
            fragment = generateItemByIndex(index);
            fragments.put(index, fragment);
        }
        // replace removes whatever fragment the container held before adding this one, the same one
        // included, so the tab already shown is left as it is.
        fragmentManager.executePendingTransactions();
        // Pending transactions are run first so that a replace committed just before is visible to
        // this check; without that, the check could see the earlier fragment and queue a needless
        // second replace.
        if (fragmentManager.findFragmentById(fragmentContainer.getId()) != fragment) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(fragmentContainer.getId(), fragment);
            fragmentTransaction.commit();
        }


        // The highlight and the listener call run even when the fragment was already showing.
        setTabSelectedIndex(index);
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(index);
        }
    }

    /**
     * Maps an index to a new fragment: 0 startups, 1 investor, 2 incubator, while 3 and 4 pick the
     * message or me fragment or their login versions from AccountService.isAuthed().
     * setCurrentItem caches the result, so the login check runs only when an index is first
     * created. Any other index leaves item null.
     */
    private Fragment generateItemByIndex(int index)  {
        Fragment item = null;
        AccountService accountService = AccountService.getInstance();
        switch (index) {
            case 0:
                item = new TabStartupsFragment();
                break;

            case 1:
                item = new TabInvestorFragment();
                break;

            case 2:
                item = new TabIncubatorFragment();
                break;

            case 3:
                if(accountService.isAuthed())
                 item = new TabMsgFragment();
                else
                    item = new TabMsgLoginFragment();
                break;

            case 4:
                if(accountService.isAuthed())
                 item = new TabMeFragment();
                else
                    item = new TabMeLoginFragment();
                break;

        }
         return item;
    }

    public void setTabSelectedIndex(int index){
        // Indices outside 0 to tabs.length-1 are ignored, so the current highlight stays as it is.
        if(index<0 || index>=tabs.length){
            return;
        }

        // Exactly one tab ends up selected, and every other tab is cleared.
        for(int i = 0; i< tabs.length; i++){
            if(i==index){
                tabs[i].setSelected(true);
            }else
            {
                tabs[i].setSelected(false);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // When this view is attached to a ViewPager, a swipe only moves the highlight here; no
        // fragment transaction is made.
        setTabSelectedIndex(position);
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }


    private Runnable mTabSelector;

    /**
     * Shared click handler for all five tabs; the view id picks the tab index for setCurrentItem.
     */
    private OnClickListener onItemClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ll_tab_project:
                    setCurrentItem(0);
                    break;
                case R.id.ll_tab_investor:
                    setCurrentItem(1);
                    break;
                case R.id.ll_tab_incubator:
                    setCurrentItem(2);

                    // The incubator badge is hidden on the first tap, and its stored key is
                    // removed so that init, which reads it with a false default, keeps it hidden
                    // next time.
                    if(lbTabIncubatorNewFlag.getVisibility()==View.VISIBLE){
                        lbTabIncubatorNewFlag.setVisibility(View.GONE);
                        ConfigUtil.removeConfig("new_lbTabIncubatorNewFlag");
                    }

                    break;
                case R.id.ll_tab_msg:
                    setCurrentItem(3);
                    break;
                case R.id.ll_tab_my:
                    setCurrentItem(4);

                    // The me badge is cleared only when the user is signed in; a tap while signed
                    // out shows the login fragment and leaves the badge up.
                    if(lbTabMyNewFlag.getVisibility()==View.VISIBLE && AccountService.getInstance().isAuthed()){
                        lbTabMyNewFlag.setVisibility( View.INVISIBLE);
                        ConfigUtil.removeConfig("new_lbTabMyNewFlag");
                    }
                    break;
            }
        }
    };
}
