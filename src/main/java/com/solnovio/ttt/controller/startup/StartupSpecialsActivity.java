/*
 * Shows two tabbed sets of startup lists, one per special and one per college, each as a ViewPager
 * of StartupListFragment pages with its own tab indicator. The intent extra chooses which panel is
 * visible first, and the title tabs switch between the panels. loadData fills companyItems and
 * collegesItems from one response, then notifies both adapters and both indicators. Each MAdapter
 * reads the list chosen by its show type. Because getItemPosition always returns POSITION_NONE,
 * every notify rebuilds the pages, and instantiateItem refreshes the arguments of fragments it
 * reuses.
 */
package com.solnovio.ttt.controller.startup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.fragment.startup.StartupListFragment;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.request.ReqGetDataSpecials;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.ToastUtil;
import com.solnovio.ttt.vender.pageindicator.TabPageIndicatorStartupSpecials;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public class StartupSpecialsActivity extends BaseActivity {
    public static final String INTENT_SHOW_SPECIAL = "showSpecial";

    private View btnTitleTabCompany, btnTitleTabUniversity;
    private View panelCompany, panelUniversity;
    private ViewPager viewPagerCompany, viewPagerUniversity;
    private MAdapter mAdapterCompany, mAdapterUniversity;
    private TabPageIndicatorStartupSpecials pageIndicatorCompany, pageIndicatorUniversity;

    /**
     * Both lists start empty, so each pager has no pages until loadData's response arrives.
     */
    private List<ReqGetDataSpecials.SpecialItem> companyItems = new ArrayList<ReqGetDataSpecials.SpecialItem>();
    private List<ReqGetDataSpecials.SpecialItem> collegesItems = new ArrayList<ReqGetDataSpecials.SpecialItem>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup_specials);

        btnTitleTabCompany = findViewById(R.id.btnTitleTabCompany);
        btnTitleTabUniversity = findViewById(R.id.btnTitleTabUniversity);
        panelCompany = findViewById(R.id.panelCompany);
        viewPagerCompany = (ViewPager) findViewById(R.id.viewPagerCompany);
        pageIndicatorCompany = (TabPageIndicatorStartupSpecials) findViewById(R.id.pageIndicatorCompany);
        panelUniversity = findViewById(R.id.panelUniversity);
        viewPagerUniversity = (ViewPager) findViewById(R.id.viewPagerUniversity);
        pageIndicatorUniversity = (TabPageIndicatorStartupSpecials) findViewById(R.id.pageIndicatorUniversity);

        // Both adapters share one FragmentManager. FragmentPagerAdapter tags its fragments by the
        // ViewPager's view id and the item id, so the two pagers' pages stay apart because their
        // view ids differ.
        mAdapterCompany = new MAdapter(getSupportFragmentManager(), 1);
        viewPagerCompany.setAdapter(mAdapterCompany);
        pageIndicatorCompany.setViewPager(viewPagerCompany);

        mAdapterUniversity = new MAdapter(getSupportFragmentManager(), 2);
        viewPagerUniversity.setAdapter(mAdapterUniversity);
        pageIndicatorUniversity.setViewPager(viewPagerUniversity);


        btnTitleTabCompany.setOnClickListener(onClickBtnTitleTabCompany);
        btnTitleTabUniversity.setOnClickListener(onClickBtnTitleTabUniversity);

        findViewById(R.id.btnTitleBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Only the value colleges opens the university panel; a missing or any other value opens
        // the company panel. The listeners are called directly to set the first selected state.
        String strShowSpecial = getIntent().getStringExtra(INTENT_SHOW_SPECIAL);
        if ("colleges".equals(strShowSpecial)){
            onClickBtnTitleTabUniversity.onClick(btnTitleTabUniversity);
        }else {
            onClickBtnTitleTabCompany.onClick(btnTitleTabCompany);
        }

        // Loading starts after the panel is chosen; both pagers stay empty until the response
        // arrives.
        loadData();
    }

    /**
     * Marks the university tab selected and shows only its panel; the company listener below is
     * its mirror image.
     */
    View.OnClickListener onClickBtnTitleTabUniversity=  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            btnTitleTabCompany.setSelected(false);
            btnTitleTabUniversity.setSelected(true);
            panelCompany.setVisibility(View.GONE);
            panelUniversity.setVisibility(View.VISIBLE);
        }
    };

    View.OnClickListener onClickBtnTitleTabCompany=  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            btnTitleTabCompany.setSelected(true);
            btnTitleTabUniversity.setSelected(false);
            panelCompany.setVisibility(View.VISIBLE);
            panelUniversity.setVisibility(View.GONE);
        }
    };

    private void loadData() {
        NetworkManager.startQuery(new ReqGetDataSpecials(), new CacheJsonResponseHandler(this, "/api/data/specials") {
            @Override
            public boolean onSuccessJson(JsonElement response, boolean isCache) {
                if (response != null) {
                    ReqGetDataSpecials.ResponseSpecials specials = GSONUtil.getGsonInstence().fromJson(response, ReqGetDataSpecials.ResponseSpecials.class);
                    // The cached answer and then the network's both arrive here, so each replaces
                    // the lists. An empty colleges list is added as is. This has the same result as
                    // the size check used for specials.
                    collegesItems.clear();
                    companyItems.clear();
                    if (specials.colleges != null){
                        collegesItems.addAll(specials.colleges);
                    }

                    if (specials.specials != null && specials.specials.size() > 0) {
                        companyItems.addAll(specials.specials);
                    }
                    // Each adapter and its indicator are notified so that page counts and tab
                    // titles follow the new lists.
                    mAdapterCompany.notifyDataSetChanged();
                    pageIndicatorCompany.notifyDataSetChanged();
                    mAdapterUniversity.notifyDataSetChanged();
                    pageIndicatorUniversity.notifyDataSetChanged();

                }
                return false;
            }

            @Override
            public boolean onFailure(int statusCode, String errorInfo) {
                // Shows the error text as a toast before the default failure handling runs.
                ToastUtil.showToast(StartupSpecialsActivity.this, errorInfo);
                return super.onFailure(statusCode, errorInfo);
            }
        });
    }

    /**
     * One pager adapter class serves both lists; curShowType picks which list getCount, getItem
     * and getPageTitle read.
     */
    public class MAdapter extends FragmentPagerAdapter {
        public int curShowType = 1;   //1 specials, 2 colleges

        public MAdapter(FragmentManager fm, int showType) {
            super(fm);
            curShowType = showType;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page kept from the last data is attached again and builds its view anew from its
            // arguments, so it takes those of the page now at its position.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // getItem builds a fresh fragment here only to supply the current arguments; putAll
            // overwrites keys such as strFilter and keeps any others.
            fragment.getArguments().putAll(getItem(position).getArguments());
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop every page on each notify, so pages are recreated
            // for the new lists. FragmentPagerAdapter detaches rather than removes them, so
            // instantiateItem may hand back an older fragment.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter adds the fragment only when it holds none for the position yet.
            StartupListFragment itemFragment = new StartupListFragment();
            Bundle arguments = new Bundle();
            // Hiding is turned off for these pages, and strFilter carries the list path with the
            // item's id as a query parameter; for example, id 7 under type 1 gives
            // /startups_list/Funding?specials=7.
            arguments.putBoolean("isEnableHidden", false);
            switch (curShowType) {
                case 1:
                    ReqGetDataSpecials.SpecialItem itemCompany = companyItems.get(position);
                    arguments.putString("strFilter", "/startups_list/Funding?specials=" + String.valueOf(itemCompany.id));
                    itemFragment.setArguments(arguments);
                    break;

                case 2:
                    ReqGetDataSpecials.SpecialItem itemColleges = collegesItems.get(position);
                    arguments.putString("strFilter", "/startups_list/Funding?colleges=" + String.valueOf(itemColleges.id));
                    itemFragment.setArguments(arguments);
                    break;
            }

            return itemFragment;
        }

        @Override
        public int getCount() {
            // A show type other than 1 or 2 gives zero pages.
            int size = 0;
            switch (curShowType) {
                case 1:
                    size = companyItems.size();
                    break;
                case 2:
                    size = collegesItems.size();
                    break;
            }

            return size;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The empty title is returned only for a show type other than 1 or 2.
            String name = "";
            switch (curShowType) {
                case 1:
                    ReqGetDataSpecials.SpecialItem item = companyItems.get(position);
                    return item.name;
                case 2:
                    ReqGetDataSpecials.SpecialItem itemColleges = collegesItems.get(position);
                    return itemColleges.name;
            }
            return name;
        }
    }

}
