/*
 * Shows the user's incubator applications as a list that is fetched page by page from
 * "/camps/applications" and extended when scrolling reaches the end. loadRecords sends one request
 * at a time; its handler merges each page into the shared records list and refreshes MAdapter.
 * MAdapter builds ItemView rows that show the logo, name, date and a status label, and open the
 * incubator detail on tap. The handler and the scroll listener share curPage, loadingPage and
 * totalCount to decide whether another page may be requested. A position indicator appears while
 * the finger drags the list and hides 500 ms after scrolling stops.
 */
package com.solnovio.ttt.controller.incubator;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.model.IncubatorApplyRecord;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.request.GetRequest;
import com.solnovio.ttt.utils.CircleBitmapDisplayer;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.view.base.TitleDefault;
import com.solnovio.ttt.view.common.ListViewFooter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyAppliedIncubator extends BaseActivity {

	private TitleDefault title;
	private ListView lsIncubators;
	private List<IncubatorApplyRecord> records = new ArrayList<IncubatorApplyRecord>();
	private MAdapter mAdapter;
	private TextView lbListIndicator;
	private ListViewFooter footerLoadMore;
	private int pageSize = 20;
	/**
	 * curPage is the last page applied and loadingPage the page last requested; when the two are
	 * equal no request is pending. totalCount holds the server's "count" and feeds both the
	 * end-of-list check and the indicator text.
	 */
	private int curPage = 0, loadingPage = 0, totalCount = 0;
	private CacheJsonResponseHandler loadHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_applied_incubator_activity);
		title = (TitleDefault) findViewById(R.id.title);
		lsIncubators = (ListView) findViewById(R.id.lsIncubators);
		lbListIndicator = (TextView) findViewById(R.id.lbListIndicator);
		// The handler must exist before the scroll listener is attached, because
		// onScrollStateChanged posts to it.
		mHandler = new Handler();
		
		title.setTitle("我申请的孵化器");
		
		footerLoadMore = new ListViewFooter(this);
		lsIncubators.addFooterView(footerLoadMore);
		mAdapter = new MAdapter();
		lsIncubators.setAdapter(mAdapter);
		lsIncubators.setOnScrollListener(onScrollListener);
		
		loadRecords(1);
	}
	
	private void loadRecords(int page) {

		// Storing the requested page first lets the success handler know which page arrived; on
		// failure it falls back to curPage, so scrolling can retry.
		loadingPage = page;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", page);
		
		// Cancelling the previous handler before replacing it keeps only one request tied to
		// loadingPage at a time.
		if (loadHandler != null)
			loadHandler.cancelTask();
		loadHandler = new CacheJsonResponseHandler(this, "/camps/applications?page=" + String.valueOf(page)) {
			@Override
			public boolean onSuccessJson(JsonElement response, boolean fromCache) {
				curPage = loadingPage;
				// Page 1 is a refresh, so it replaces the list instead of appending to it.
				if (loadingPage == 1)
					records.clear();
				JsonObject res = response.getAsJsonObject();
				totalCount = res.get("count").getAsInt();
				// With pageSize 20, curPage 3 and totalCount 45, 60 >= 45 holds, so the footer
				// switches to the "all loaded" text showing 45.
				if (pageSize * curPage >= totalCount)
					footerLoadMore.showLoadedInfo("共" + String.valueOf(totalCount) + "个申请记录");
				if (res.get("data") != null) {
					List<IncubatorApplyRecord> data = GSONUtil.getGsonInstence().fromJson(res.get("data"), new TypeToken<List<IncubatorApplyRecord>>() {}.getType());
					if (data != null)
						records.addAll(data);
				}
				mAdapter.notifyDataSetChanged();
				return false;
			}

			@Override
			public boolean onFailure(int statusCode, String errorInfo) {
				loadingPage = curPage;
				return super.onFailure(statusCode, errorInfo);
			}
			
		};
		// Only the first page is allowed to use the cache keyed by its URL; later pages always go
		// to the network.
		loadHandler.enableCache = page == 1;
		NetworkManager.startQuery(new GetRequest("/camps/applications", params), loadHandler);
		
	}
	
	public class MAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public IncubatorApplyRecord getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids, so the position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemView itemView = null;
			// Recycled rows are always ItemViews created in this method, so the view is only
			// rebound to the new record rather than inflated again.
			if (convertView != null)
				itemView = (ItemView) convertView;
			else {
				convertView = itemView = new ItemView(MyAppliedIncubator.this);
			}
			IncubatorApplyRecord record = getItem(position);
			itemView.setApplyRecord(record);
			return convertView;
		}
		
		
	}
	
	
	public class ItemView extends FrameLayout {

		public ImageView imgLogo;
		public TextView lbCreatedAt, lbName, lbStatus;
		public View vIconStatus;
		private IncubatorApplyRecord applyRecord;
		/**
		 * Month, day and time only; the year is not shown.
		 */
		private SimpleDateFormat sdfCreatedAT = new SimpleDateFormat("MM-dd HH:mm");
		/**
		 * The same placeholder is used while loading, for an empty URI and on failure, and the
		 * result is drawn through CircleBitmapDisplayer with a light grey color.
		 */
		DisplayImageOptions logoDisplayOption = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.icon_default_head_loading)
		.showImageForEmptyUri(R.drawable.icon_default_head_loading)
		.showImageOnFail(R.drawable.icon_default_head_loading)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.displayer(new CircleBitmapDisplayer(1, Color.parseColor("#e5e5e5")))
		.delayBeforeLoading(200)
		.build();

		public ItemView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init();
		}

		public ItemView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		public ItemView(Context context) {
			super(context);
			init();
		}

		/**
		 * Every constructor ends here, inflating the row layout into this frame and caching its
		 * child views.
		 */
		public void init() {
			LayoutInflater.from(getContext()).inflate(R.layout.incubator_apply_records_item, this);
			imgLogo = (ImageView) findViewById(R.id.imgLogo);
			lbName = (TextView) findViewById(R.id.lbName);
			lbCreatedAt = (TextView) findViewById(R.id.lbCreatedAt);
			lbStatus = (TextView) findViewById(R.id.lbStatus);
			vIconStatus = findViewById(R.id.vIconStatus);
			
			setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A tap before the first setApplyRecord call does nothing.
					if (applyRecord != null)
						IncubatorDetailActivity.showIncubator(MyAppliedIncubator.this, applyRecord.camp);
				}
			});
		}
		
		public void setApplyRecord(IncubatorApplyRecord applyRecord) {
			this.applyRecord = applyRecord;
			ImageLoader.getInstance().displayImage(applyRecord.camp.logo, imgLogo, logoDisplayOption);
			lbName.setText(applyRecord.camp.name);
			lbCreatedAt.setText("申请时间：" + sdfCreatedAT.format(applyRecord.createdAt));
			
			// Each status picks an icon, a color and a text. Because Java rejects duplicate case
			// labels, STATUS_PENDING and STATUS_REJECTED differ from the literal 0 and -1 that
			// share their branches. Any other value changes nothing, so the icon and label keep
			// whatever this recycled view last showed.
			switch (applyRecord.status) {
			case IncubatorApplyRecord.STATUS_PENDING:
			case 0:
				vIconStatus.setBackgroundResource(R.drawable.icon_incubator_apply_record_item_alert_yellow);
				lbStatus.setTextColor(Color.parseColor("#ff9900"));
				lbStatus.setText("待审核");
				break;
			case IncubatorApplyRecord.STATUS_REJECTED:
			case -1:
				vIconStatus.setBackgroundResource(R.drawable.icon_incubator_apply_record_item_alert_grey);
				lbStatus.setTextColor(Color.parseColor("#a6a8af"));
				lbStatus.setText("不符合条件");
				break;
			case IncubatorApplyRecord.STATUS_INTEREST:
				vIconStatus.setBackgroundResource(R.drawable.icon_incubator_apply_record_item_alert_yellow);
				lbStatus.setTextColor(Color.parseColor("#ff9900"));
				lbStatus.setText("有意向见面沟通");
				break;
			case IncubatorApplyRecord.STATUS_ACCEPTED:
				vIconStatus.setBackgroundResource(R.drawable.icon_incubator_apply_record_item_ok);
				lbStatus.setTextColor(Color.parseColor("#66bb6a"));
				lbStatus.setText("同意入驻");
				break;
			case IncubatorApplyRecord.STATUS_INVEST_CONFIRM:
				vIconStatus.setBackgroundResource(R.drawable.icon_incubator_apply_record_item_ok);
				lbStatus.setTextColor(Color.parseColor("#66bb6a"));
				lbStatus.setText("确定投资意向");
				break;
			case IncubatorApplyRecord.STATUS_INVEST_FINISHED:
				vIconStatus.setBackgroundResource(R.drawable.icon_incubator_apply_record_item_ok);
				lbStatus.setTextColor(Color.parseColor("#66bb6a"));
				lbStatus.setText("完成项目投资");
				break;
			default:
				break;
			}
		}
		
	}

	
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// The footer sits just after the last record, so the last record being visible
				// counts as reaching the end. For example, with 20 records and last visible
				// position 19, page 2 is requested if 20 < totalCount.
				if (lsIncubators.getLastVisiblePosition() >= mAdapter.getCount() - 1) {
					// Load the next page only when no request is pending and no page has loaded yet
					// or more records remain on the server.
					if (curPage == loadingPage)
						if (curPage == 0 || pageSize * loadingPage < totalCount)
							loadRecords(curPage + 1);
				}
				// The hide task is created lazily and then reused, so the same instance can be
				// removed and posted again.
				if (runUpdateListIndicator== null) {
					runUpdateListIndicator = new Runnable() {
						
						@Override
						public void run() {
							lbListIndicator.setVisibility(View.GONE);
						}
					};
				}
				// Removing before posting restarts the 500 ms delay each time scrolling stops,
				// instead of stacking hide tasks.
				mHandler.removeCallbacks(runUpdateListIndicator);
				mHandler.postDelayed(runUpdateListIndicator, 500);
			} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				mHandler.removeCallbacks(runUpdateListIndicator);
				// Dragging cancels any pending hide and shows the indicator; onScroll updates its
				// text only while it is visible.
				lbListIndicator.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (lbListIndicator.getVisibility() != View.GONE) {
				// The footer counts as a visible item, so the sum can exceed the record count. For
				// example, with 45 records, first 38 and 8 visible, the sum is 46, which is
				// clamped to show "45/45".
				int curPosition = firstVisibleItem + visibleItemCount;
				if (curPosition > records.size())
					curPosition = records.size();
				lbListIndicator.setText(curPosition + "/" + totalCount);
			}
		}

	};
	


	/**
	 * Shared by the scroll listener to schedule and cancel hiding of the indicator on the UI
	 * thread.
	 */
	Handler mHandler;
	Runnable runUpdateListIndicator;

}
