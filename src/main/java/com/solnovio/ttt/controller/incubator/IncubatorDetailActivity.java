/*
 * Shows the detail page of an incubator, modelled as a Startup, as a stack of section views inside
 * a scrolling panel. Launchers pass an id, a serialized Startup or both, and record a
 * view_incubator statistics event. onCreate uses any serialized copy to draw at once;
 * loadStartupDetail then fetches the record by id and redraws. initDetailViews creates the
 * sections once, guarded by hasInitDetailViews, and refreshStartup decides which sections show and
 * hands the model to every section that accepts it. The header height drives a title swap while
 * scrolling, and the apply button leads to a web form once the user is logged in.
 */
package com.solnovio.ttt.controller.incubator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.constant.StatUtils;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.controller.common.WebViewActivity;
import com.solnovio.ttt.controller.login.LoginFragment;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.net.BaseRequest;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.request.GetRequest;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.ConfigUtil;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.view.base.TitleDefault;
import com.solnovio.ttt.view.common.ShareView;
import com.solnovio.ttt.view.extra.ScrollViewWithListener;
import com.solnovio.ttt.view.incubator.IncubatorAdvantageView;
import com.solnovio.ttt.view.incubator.IncubatorDetailHeader;
import com.solnovio.ttt.view.incubator.IncubatorIntro;
import com.solnovio.ttt.view.incubator.IncubatorMentorView;
import com.solnovio.ttt.view.incubator.IncubatorRequirement;
import com.solnovio.ttt.view.incubator.IncubatorStartup;
import com.solnovio.ttt.view.startup.DetailSeparatorView;
import com.solnovio.ttt.view.startup.IStartupDetailItem;
import com.solnovio.ttt.view.startup.SectionHeader;
import com.google.gson.JsonElement;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class IncubatorDetailActivity extends BaseActivity {

    public static final String TAG = "IncubatorDetailActivity";

    /**
     * Id-only entry point; null or zero ids are dropped before it delegates with no Startup
     * object.
     */
    public static void showIncubator(Context ctx, Long startupId) {
        if (startupId == null || startupId == 0) return;
        showIncubator(ctx, startupId, null);
    }

    /**
     * Model-only entry point; it uses the model's own id, so the screen can draw at once and also
     * reload by id.
     */
    public static void showIncubator(Context ctx, Startup startup) {
        if (startup == null || startup.id == 0) return;
        showIncubator(ctx, startup.id, startup);
    }

    public static void showIncubator(Context ctx, Long startupId, Startup startup) {
        showIncubator(ctx, startupId, startup, null);
    }

    /**
     * Needs at least one usable id, either the argument or the model's; otherwise it returns
     * without tracking or starting. The id extra is stored only when positive. The model travels
     * as a JSON string, and if serialization throws an Exception or Error it is printed and the
     * screen starts without the model.
     */
    public static void showIncubator(Context ctx, Long startupId, Startup startup, Properties customKV) {
        Intent intent = new Intent(ctx, IncubatorDetailActivity.class);
        if ((startupId == null || startupId == 0) &&
                (startup == null || startup.id == 0)) return;
        if (startupId != null && startupId > 0) {
            intent.putExtra(INTENT_STARTUP_ID, startupId);
        }
        if (startup != null && startup.id != 0) {
            try {
                intent.putExtra(INTENT_STARTUP, GSONUtil.getGsonInstence().toJson(startup));
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
        // 统计
        if (customKV == null) customKV = new Properties();
        // The caller's Properties object is changed in place by adding incubator_info before the
        // event is sent; a null map is first replaced with a fresh one.
        customKV.put("incubator_info", StatUtils.buildStartupInfo(startup));
        StatService.trackCustomKVEvent(ctx, "view_incubator", customKV);

        ctx.startActivity(intent);
    }

    /**
     * Request code whose RESULT_OK result clears viewCache and reloads the detail from the server.
     */
    public static final int REQUEST_RAISING = 1;

    public static final String INTENT_STARTUP_ID = "startupId";
    public static final String INTENT_STARTUP = "startup";

    /**
     * Resolved in onCreate from the id extra or, when that is 0, from the parsed model's id; used
     * by the detail request and the apply link.
     */
    private long startupId;
    /**
     * Null until the intent or the server supplies it; replaced on every non-null server parse.
     */
    private Startup startup;

    private TitleDefault title;
    private ScrollViewWithListener slDetailViews;
    private LinearLayout panelDetailViews;
    private TextView apply;

    /**
     * Every section created by initDetailViews except the footer, in display order; refreshStartup
     * walks this list to push the model.
     */
    private List<View> items = new ArrayList<View>();

    IncubatorDetailHeader detailHeader;

    SectionHeader introHeader;
    IncubatorIntro introView;

    SectionHeader advantageHeader;
    IncubatorAdvantageView advantageView;

    SectionHeader startupHeader;
    IncubatorStartup startupView;

    SectionHeader mentorHeader;
    IncubatorMentorView mentorView;

    SectionHeader requireHeader;
    IncubatorRequirement requireView;

    DetailSeparatorView footer;

    /**
     * Tracks whether the title currently shows the startup name, so the scroll listener calls
     * setTitle only when crossing the header edge.
     */
    private boolean hasSetTitle = false;

    private Map<Class, View> viewCache = new HashMap<Class, View>();

    /**
     * Set at the start of initDetailViews, so the network callback builds the sections only if
     * onCreate has not already done so.
     */
    private boolean hasInitDetailViews = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.incubator_detail_activity);
        // Either extra may be absent; the screen closes only when the id is 0 and the JSON string
        // is also null or empty.
        startupId = getIntent().getLongExtra(INTENT_STARTUP_ID, 0);
        String startupStr = getIntent().getStringExtra(INTENT_STARTUP);
        if (startupId == 0 && (startupStr == null || startupStr.length() == 0)) {
            Log.e(TAG, "finish! startup is null in intent");
            finish();
            return;
        }
        // Gson returns null for a null string, so an id-only launch leaves startup null here and
        // continues with the id alone.
        startup = GSONUtil.getGsonInstence().fromJson(startupStr, Startup.class);
        if (startupId == 0 && startup == null) {
            Log.e(TAG, "finish! startup is null from parse form json");
            finish();
            return;
        }
        // With no id extra, the id comes from the parsed model, which the check just above has
        // shown to be non-null.
        if (startupId == 0) startupId = startup.id;

        title = (TitleDefault) findViewById(R.id.title);
        title.setTitle("详情");
        title.setRightButton(R.drawable.icon_share_black, onClickPanelTitleShare);

        slDetailViews = (ScrollViewWithListener) findViewById(R.id.slDetailViews);
        panelDetailViews = (LinearLayout) findViewById(R.id.panelDetailViews);

        slDetailViews.setOnScrollChangedListener(new ScrollViewWithListener.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                // Example: with a 300 px header, scrolling to t=301 shows the startup name, and
                // scrolling back to t=300 or less restores the default title.
                if (t > detailHeader.getHeight() && !hasSetTitle) {
                    hasSetTitle = true;
                    title.setTitle(startup.name);
                } else if (t <= detailHeader.getHeight() && hasSetTitle) {
                    hasSetTitle = false;
                    title.setTitle("详情");
                }
            }
        });

        // Draws from the intent copy at once when present. An Exception during setup is printed
        // and the refresh still runs, while an Error closes the screen.
        if (startup != null) {
            try {
                initDetailViews();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
                finish();
                return;
            }
            refreshStartup();
        }

        // Always reloads by id, so the intent copy is replaced by the server copy when it arrives.
        loadStartupDetail();
        apply = (TextView) findViewById(R.id.incubator_apply);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Users who are not logged in are sent to login instead of the form. The link is
                // the configured staticUrl, or a built-in default, followed by the apply-member
                // path with this id as campIds.
                if (!AccountService.getInstance().isAuthed()) {
                    LoginFragment.startLogin(IncubatorDetailActivity.this);
                    return;
                }
                WebViewActivity.showWebView(IncubatorDetailActivity.this, "入驻孵化器",
                        ConfigUtil.getStringConfig("staticUrl", "http://www.startup-camp.example")
                                + "/camps/apply-member?campIds=" + startupId);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; any other result code returns here.
        if (resultCode != Activity.RESULT_OK) return;
        switch (requestCode) {
            case REQUEST_RAISING:
                viewCache.clear();
                loadStartupDetail();
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a fixed order: the detail header, then header and content pairs for intro, services,
     * cases, mentors and requirements, then a 15 dp footer. Each view goes into the panel and,
     * except the footer, into items; all start visible until refreshStartup sets them.
     */
    private void initDetailViews() {
        hasInitDetailViews = true;
        // Clears any views already in the panel so it holds only these sections.
        panelDetailViews.removeAllViews();

        // item 0
        detailHeader = new IncubatorDetailHeader(this);
        panelDetailViews.addView(detailHeader);
        items.add(detailHeader);

        introHeader = new SectionHeader(this);
        items.add(introHeader);
        panelDetailViews.addView(introHeader);
        introHeader.setTitle("详细介绍");

        introView = new IncubatorIntro(this);
        items.add(introView);
        panelDetailViews.addView(introView);

        advantageHeader = new SectionHeader(this);
        items.add(advantageHeader);
        panelDetailViews.addView(advantageHeader);
        advantageHeader.setTitle("提供的服务");

        advantageView = new IncubatorAdvantageView(this);
        items.add(advantageView);
        panelDetailViews.addView(advantageView);

        startupHeader = new SectionHeader(this);
        items.add(startupHeader);
        panelDetailViews.addView(startupHeader);
        startupHeader.setTitle("孵化案例");

        startupView = new IncubatorStartup(this);
        items.add(startupView);
        panelDetailViews.addView(startupView);

        mentorHeader = new SectionHeader(this);
        items.add(mentorHeader);
        panelDetailViews.addView(mentorHeader);
        mentorHeader.setTitle("创业导师");

        mentorView = new IncubatorMentorView(this);
        items.add(mentorView);
        panelDetailViews.addView(mentorView);


        requireHeader = new SectionHeader(this);
        items.add(requireHeader);
        panelDetailViews.addView(requireHeader);
        requireHeader.setTitle("招募条件");

        requireView = new IncubatorRequirement(this);
        items.add(requireView);
        panelDetailViews.addView(requireView);

        footer = new DetailSeparatorView(this);
        panelDetailViews.addView(footer);
        footer.setHeight(ViewUtils.dp2px(15));
    }

    /**
     * Shows each header and content pair together or hides both with GONE, so hidden sections take
     * no space. It needs initDetailViews to have run and startup to be non-null.
     */
    private void refreshStartup() {
        int itemCount = 0;
        // The intro shows when the product text is non-empty or there is at least one product
        // media item.
        if (!TextUtils.isEmpty(startup.product) || (startup.productMedia != null && startup.productMedia.size() > 0)) {
            itemCount++;
            introHeader.setVisibility(View.VISIBLE);
            introView.setVisibility(View.VISIBLE);
        } else {
            introHeader.setVisibility(View.GONE);
            introView.setVisibility(View.GONE);
        }
        if (startup.camp == null || startup.camp.advantages == null || startup.camp.advantages.size() <= 0) {
            advantageHeader.setVisibility(View.GONE);
            advantageView.setVisibility(View.GONE);
        } else {
            itemCount++;
            advantageHeader.setVisibility(View.VISIBLE);
            advantageView.setVisibility(View.VISIBLE);
        }
        // The case section shows whenever roles is non-empty, while its count label uses only
        // investor-type roles; for example, 3 roles with 2 investors shows "2个案例".
        if (startup.roles == null || startup.roles.size() <= 0) {
            startupView.setVisibility(View.GONE);
            startupHeader.setVisibility(View.GONE);
        } else {
            itemCount++;
            startupView.setVisibility(View.VISIBLE);
            startupHeader.setVisibility(View.VISIBLE);
            startupHeader.setCount(startup.getRoleByType(Const.RoleType.Investor).size() + "个案例");
        }
        // Mentors need a non-empty members list and at least one mentor-type member; the label
        // shows that mentor count.
        if (startup.members == null || startup.members.size() <= 0) {
            mentorHeader.setVisibility(View.GONE);
            mentorView.setVisibility(View.GONE);
        } else {
            if (startup.getMembersByType(Const.RoleType.Mentor).size() <= 0) {
                mentorHeader.setVisibility(View.GONE);
                mentorView.setVisibility(View.GONE);
            } else {
                itemCount++;
                mentorHeader.setCount(startup.getMembersByType(Const.RoleType.Mentor).size() + "位导师");
                mentorHeader.setVisibility(View.VISIBLE);
                mentorView.setVisibility(View.VISIBLE);
            }
        }
        // Requirements show only when the camp exists and has non-empty requirement text.
        if (startup.camp == null || TextUtils.isEmpty(startup.camp.requirement)) {
            requireView.setVisibility(View.GONE);
            requireHeader.setVisibility(View.GONE);
        } else {
            itemCount++;
            requireView.setVisibility(View.VISIBLE);
            requireHeader.setVisibility(View.VISIBLE);
        }

        // Only items implementing IStartupDetailItem receive the model; views without it are
        // skipped by the instanceof check.
        for (View item : items) {
            if (item instanceof IStartupDetailItem) {
                ((IStartupDetailItem) item).setStartup(startup);
            }
        }
    }

    /**
     * Fetches the record by id through the cached handler. Each onSuccessJson call that parses to
     * a non-null Startup replaces the field, builds the sections on first data and refreshes them;
     * a null parse changes nothing.
     */
    private void loadStartupDetail() {
        BaseRequest request = new GetRequest("/startups/" + startupId, null);
        NetworkManager.startQuery(request, new CacheJsonResponseHandler(this, request.getUrl()) {
            @Override
            public boolean onSuccessJson(JsonElement response, boolean cached) {
                Startup startupT = GSONUtil.getGsonInstence().fromJson(response, Startup.class);
                if (startupT != null) {
                    startup = startupT;
                    if (!hasInitDetailViews) {
                        try {
                            initDetailViews();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } catch (Error e) {
                            e.printStackTrace();
                            IncubatorDetailActivity.this.finish();
                            return false;
                        }
                    }
                    refreshStartup();
                }
                return false;
            }
        });
    }

    /**
     * Sharing opens only once a model exists; before the first load the button does nothing.
     */
    View.OnClickListener onClickPanelTitleShare = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (startup != null) {
                ShareView.showSharePanel(IncubatorDetailActivity.this, startup);
            }
        }
    };

}
