/*
 * Builds the startup list header, which holds three shortcut panels that open related startup
 * screens and a ViewPager carousel of topic cards fetched from the /topics endpoint. Half a second
 * after construction, loadTopics requests topics newer than the stored "lastViewStartups" time,
 * keeps only type 11 topics, and hands them to MAdapter, whose pages come from getTopicView's
 * per-topic view cache. The topics list and topicViews map are shared by the response handler, the
 * adapter and the auto-scroll runnable. Auto-scroll moves one page every 3 seconds and pauses
 * while the pager is touched. It is cancelled on detach and rearmed on attach.
 */
package com.solnovio.ttt.view.startup.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solnovio.ttt.R;
import com.solnovio.ttt.constant.StatUtils;
import com.solnovio.ttt.controller.login.LoginFragment;
import com.solnovio.ttt.controller.relation.StartupsInMyRelationActivity;
import com.solnovio.ttt.controller.startup.StartupSpecialsActivity;
import com.solnovio.ttt.model.topic.BaseTopic;
import com.solnovio.ttt.model.topic.TopicImageLink;
import com.solnovio.ttt.model.topic.TopicInvestEvent;
import com.solnovio.ttt.model.topic.TopicStartupSucceeds;
import com.solnovio.ttt.model.topic.TopicStartups;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.request.GetRequest;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.service.RelationService;
import com.solnovio.ttt.utils.ActivityUtils;
import com.solnovio.ttt.utils.ConfigUtil;
import com.solnovio.ttt.utils.ViewUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartupListItemHeader extends FrameLayout {

    /**
     * The relations panel requires login; the other two open StartupSpecialsActivity with a
     * different showSpecial extra.
     */
    private View panelRelations;
    private View panelCompany;
    private View panelUniversity;
    private ViewPager vPages;
	private StartupListItemHeaderPageIndicator vPageIndicator;
	private MAdapter mAdapter;

    /**
     * Set only when an Activity is found and a request is actually sent.
     */
    private boolean hasLoadTopics = false;

    /**
     * Set true at the start of each load attempt and back to false when the request succeeds or
     * fails.
     */
    private boolean isTopicsLoading = false;

    /**
     * The topics currently shown as pages, filled from the /topics response and read by the
     * adapter and the auto-scroll runnable.
     */
    private List<BaseTopic> topics = new ArrayList<BaseTopic>();
    /**
     * Caches one page view per topic, so the pager reuses the same view when a page is
     * instantiated again. It is cleared together with topics on each response.
     */
    private Map<BaseTopic, View> topicViews = new HashMap<BaseTopic, View>();
    /**
     * Target page of the last auto-scroll step.
     */
    private int curIndex = 0;

    public StartupListItemHeader(Context context) {
        super(context);
        init();
    }

    public StartupListItemHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StartupListItemHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Inflates into this FrameLayout, so the views found below are children of this header.
        LayoutInflater.from(getContext()).inflate(R.layout.startup_list_item_header, this);
        panelRelations = findViewById(R.id.panelRelations);
        panelCompany = findViewById(R.id.panelCompany);
        panelUniversity = findViewById(R.id.panelUniversity);
        vPages = (ViewPager)findViewById(R.id.vPages);
        vPageIndicator = (StartupListItemHeaderPageIndicator)findViewById(R.id.vPageIndicator);

        ViewUtils.onTouchStyleHelper(panelRelations);
        ViewUtils.onTouchStyleHelper(panelCompany);
        ViewUtils.onTouchStyleHelper(panelUniversity);

        mAdapter = new MAdapter();
        vPages.setAdapter(mAdapter);

        // The indicator is the pager's page-change listener, so it sees changes from both swipes
        // and setCurrentItem.
        vPages.setOnPageChangeListener(vPageIndicator);

        panelRelations.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // Unauthenticated users are sent to login. Otherwise the contacts check, which
                // receives a prompt text, must pass before the screen opens and the click is
                // tracked.
                if (!AccountService.getInstance().isAuthed()) {
                    LoginFragment.startLogin(getContext());
                } else {
                    if (RelationService.getInstance().checkHasUploadContacts(getContext(), "你尚未开启人脉，开启后可查看你人脉圈中的项目")) {
                        StartupsInMyRelationActivity.show(getContext());

                        StatUtils.trackCustomKVEvent(getContext(), "event_click", "component", "项目列表-人脉中的项目");
                    }
                }
			}
        });

        panelUniversity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This panel and the company panel open the same screen and differ only in the
                // showSpecial extra ("colleges" here, "specials" below) and in the tracked event
                // label.
                Intent intent = new Intent(getActivity(), StartupSpecialsActivity.class);
                intent.putExtra("showSpecial", "colleges");
                getActivity().startActivity(intent);

                StatUtils.trackCustomKVEvent(getContext(), "event_click", "component", "项目列表-名校项目");
            }
        });

        panelCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), StartupSpecialsActivity.class);
                intent.putExtra("showSpecial", "specials");
                getActivity().startActivity(intent);

                StatUtils.trackCustomKVEvent(getContext(), "event_click", "component", "项目列表-名企项目");
            }
        });

        // Defers the first /topics request by 500 ms instead of running it inside the constructor.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                loadTopics();
            }
        }, 500);
    }

    private Activity getActivity() {
        // Can return null when the context does not wrap an Activity; loadTopics then sends no
        // request.
        return ActivityUtils.scanForActivity(getContext());
    }

    /**
     * Passes the stored lastViewStartups time as since, or 0 when it was never set. Without an
     * Activity nothing is sent and hasLoadTopics stays false.
     */
    private void loadTopics() {
        isTopicsLoading = true;
        Activity activity = getActivity();
        if (activity != null) {
            hasLoadTopics = true;

            // Final so the response handler can stamp the same value onto each kept topic.
            final long since = ConfigUtil.getLongConfig("lastViewStartups", 0);
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("since", since);
            NetworkManager.startQuery(new GetRequest("/topics", params), new CacheJsonResponseHandler(getActivity(), "/topics") {
                @Override
                public boolean onSuccessJson(JsonElement response, boolean isFromCache) {
                    isTopicsLoading = false;
                    JsonObject res = response.getAsJsonObject();
                    res.get("count").getAsInt();
                    List<BaseTopic> data = BaseTopic.fromJson(res.get("data").getAsJsonArray());

                    // Each successful response replaces the page list and drops all cached views,
                    // so pages are rebuilt from the new topic objects.
                    topics.clear();
                    topicViews.clear();
                    if (data != null && data.size() > 0) {
                        for (BaseTopic topic : data) {
                            // only image link topics of type 11 are shown in the header
                            if (topic.type == 11) {
                                topic.since = since;
                                topics.add(topic);
                            }
                        }

                        // Called whenever the response held any topic, whatever the filter kept.
                        startupScrollTopic();
                    }

                    // The indicator and adapter are updated even when the list is empty, so a
                    // response with no kept topics clears the carousel.
                    vPageIndicator.setPageCount(topics.size());
                    mAdapter.notifyDataSetChanged();

                    return false;
                }

                @Override
                public boolean onFailure(int code, String msg) {
                    isTopicsLoading = false;
                    // Resets the loading flag before the default failure handling runs.
                    return super.onFailure(code, msg);
                }
            });
        }
    }

    /**
     * Installs a touch listener that pauses auto-scroll during drags, then schedules the first
     * automatic step 3 seconds later.
     */
    private void startupScrollTopic() {

        vPages.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // DOWN or MOVE cancels the pending step, and UP or CANCEL reposts it, so scrolling
                // resumes 3 seconds after the finger lifts.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    removeCallbacks(scrollTopic);
                } else {
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        postDelayed(scrollTopic, 3000);
                    }
                }
                // Returning false leaves the event to the ViewPager, so swiping still works.
                return false;
            }
        });

        postDelayed(scrollTopic, 3000);
    }

    /**
     * Advances one page and wraps to the first. With 3 topics on page 2, curIndex becomes 3, which
     * is not below 3, so it goes back to 0. The runnable reposts itself every 3 seconds until
     * removed.
     */
    Runnable scrollTopic = new Runnable() {
        @Override
        public void run() {
            curIndex = vPages.getCurrentItem() + 1;
            if (curIndex >= topics.size())
                curIndex = 0;
            vPages.setCurrentItem(curIndex, true);
            postDelayed(this, 3000);
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts only when there are pages; removing first stops a second pending chain from
        // stacking on the first.
        if (topics.size() > 0) {
            removeCallbacks(scrollTopic);
            postDelayed(scrollTopic, 3000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the self-reposting runnable so it does not keep firing after the view leaves the
        // window.
        removeCallbacks(scrollTopic);
        super.onDetachedFromWindow();
    }

	/**
	 * Each page maps to one topic, and the object returned by instantiateItem is the page view
	 * itself.
	 */
	public class MAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return topics.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Two image link views match when they show the same TopicImageLink instance, not only
            // when they are the same view. Any other pair matches only by identity.
            if (o != null && o instanceof StartupListItemImageLinkView && view != null && view instanceof StartupListItemImageLinkView) {
                StartupListItemImageLinkView objectView = (StartupListItemImageLinkView)o;
                StartupListItemImageLinkView pageView = (StartupListItemImageLinkView)view;
                return objectView.topicImageLink == pageView.topicImageLink;
            }
            return view == o;
        }

        private View getItem(int position) {
            return getTopicView(topics.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = getItem(position);
            // Adds at index 0. The view comes from the topicViews cache, so the same object is
            // reused for a topic across instantiate and destroy cycles.
            container.addView(v, 0);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; it stays in topicViews for reuse.
            if (object instanceof View)
                container.removeView((View)object);
        }
    }

    /**
     * Returns the cached view for a topic or builds one by type. Types 1, 2 and 3 need the topic
     * to be the matching subclass for the cast, while 4, 5, 6 and 11 share the image link view. A
     * null topic gets a blank View that is not cached.
     */
    private View getTopicView(BaseTopic topic) {
        View ret = null;
        if (topic == null) {
            ret = new View(getActivity());
        } else {
            ret = topicViews.get(topic);
            if (ret == null) {
            switch(topic.type) {
                case 1:
                    StartupListItemTopicNewsView topicNewsView = new StartupListItemTopicNewsView(getActivity());
                    topicNewsView.setTopicStartups((TopicStartups)topic);
                    ret = topicNewsView;
                    break;
                case 2:
                    StartupListItemTopicSucceedsView topicView = new StartupListItemTopicSucceedsView(getActivity());
                    topicView.setTopicStartupSucceeds((TopicStartupSucceeds)topic);
                    ret = topicView;
                    break;
                case 3:
                    StartupListItemTopicInvestView topicInvestView = new StartupListItemTopicInvestView(getActivity());
                    topicInvestView.setTopicInvestEvent((TopicInvestEvent)topic);
                    ret = topicInvestView;
                    break;
                case 4:
                case 5:
                case 6:
                case 11:
                    StartupListItemImageLinkView imageLinkView = new StartupListItemImageLinkView(getActivity());
                    imageLinkView.setTopicImageLink((TopicImageLink) topic);
                    ret = imageLinkView;
                    break;
            }

            // For an unknown type null is stored, so later lookups miss, the switch runs again,
            // and a fresh blank View is returned each time.
            topicViews.put(topic, ret);

            if (ret == null)
                ret = new View(getActivity());
            }
        }
        return ret;
    }

}
