/*
 * Lets the current user pick one of their followed startups and refer it to an investor whose User
 * JSON arrives in the intent. Followed startups load page by page through FollowService, and a
 * further page is requested when scrolling stops at the end of the list. Tapping a row stores
 * selectedStartup and redraws the checkmark. Send posts ReqReferStartup2Investor, and on success,
 * after 700 ms, it saves the investor as a contact if absent and records an outgoing chat message
 * describing the startup. It then returns the startup as JSON in the result and finishes.
 */
package com.solnovio.ttt.controller.investor;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnovio.ttt.SolnoVioApplication;
import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.im.config.IMConfiguration;
import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.model.message.Message;
import com.solnovio.ttt.im.model.message.msgbody.RequestReferMsgBody;
import com.solnovio.ttt.im.service.ChatService;
import com.solnovio.ttt.im.service.ContactService;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.ProgressBarResponseHandler;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.request.ReqReferStartup2Investor;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.service.FollowService;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.utils.ToastUtil;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.view.common.EmptyView;
import com.solnovio.ttt.view.common.ListViewFooter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ReferStartup2Investor extends BaseActivity {
	private View btnBack;
	private View btnSend;
	private ListView lsStartups;
	private EmptyView panelEmptyNotify;
	private ListViewFooter footerLoadMore;
	private List<Startup> startups = new ArrayList<Startup>();
	private MAdapter mAdapter;
	/**
	 * Computed from the server count on each successful load; 0 until the first reply arrives.
	 */
	private int totalPage = 0;
	/**
	 * Set when a request starts, not when it succeeds, and set to page - 1 on failure.
	 */
	private int currentPage = 1;
	private int pageSize = 20;
	private boolean isLoading = false;
	private User investor;
	/**
	 * Null until a row is tapped; send refuses to proceed without it.
	 */
	private Startup selectedStartup;

	/**
	 * Intent extra holding the investor as User JSON; onCreate finishes if it is absent, empty or
	 * parses to null.
	 */
	public static final String INTENT_INVESTOR = "investor";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String strInvestor = getIntent().getStringExtra(INTENT_INVESTOR);
		if (strInvestor != null && strInvestor.length() > 0) {
			investor = GSONUtil.getGsonInstence().fromJson(strInvestor, User.class);
		}
		if (investor == null) {
			finish();
			return;
		}
		setContentView(R.layout.refer_startup_2_investor);
		btnBack = (View) findViewById(R.id.btnBack);
		btnSend = (View) findViewById(R.id.btnSend);
		lsStartups = (ListView) findViewById(R.id.lsStartups);
		panelEmptyNotify = (EmptyView) findViewById(R.id.panelEmptyNotify);

		btnBack.setOnClickListener(onClickBtnBack);
		btnSend.setOnClickListener(onClickBtnSend);

		footerLoadMore = new ListViewFooter(this);
		lsStartups.addFooterView(footerLoadMore);
		mAdapter = new MAdapter();
		lsStartups.setAdapter(mAdapter);
		lsStartups.setOnItemClickListener(onItemClickListener);
		lsStartups.setOnScrollListener(onScrollListener);

		// Hidden until page 1 comes back with no rows.
		panelEmptyNotify.setVisibility(View.GONE);
		panelEmptyNotify.setInfo("你还没有关注任何项目，关注项目后可提交");
		// 加载数据
		loadMyFollowings(1);
	}

	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_IDLE) {
				if (lsStartups.getLastVisiblePosition() >= mAdapter.getCount() - 1) {
					// Example: count 45 gives totalPage 3, so from currentPage 2 page 3 is
					// requested, and nothing more is requested after it.
					if (currentPage < totalPage) {
						loadMyFollowings(currentPage + 1);
					}
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	private void loadMyFollowings(final int page) {
		// Calls made while a load is running are dropped rather than queued.
		if (!isLoading) {
			isLoading = true;
			currentPage = page;
			FollowService.getInstance().loadUserFollows(this, AccountService.getInstance().userId, Const.Followable.Startup, page,
					new UiSafeHttpJsonResponseHandler(this) {

						@Override
						public boolean onSuccessJson(JsonElement response) {
							JsonObject res = response.getAsJsonObject();
							int count = res.get("count").getAsInt();
							// Ceiling division: 45 gives 2 + 1 = 3 pages, while 40 gives exactly
							// 2.
							totalPage = count / pageSize + (count % pageSize > 0 ? 1 : 0);
							// Marks the footer as fully loaded when there are no rows or this is
							// the last page; otherwise the footer keeps its current state.
							if (count == 0 || totalPage == page) {
								// 已加全
								footerLoadMore.showLoadedStatus();
							}
							if (page == 1) {
								startups.clear();
							}
							List<Startup> st = GSONUtil.getGsonInstence().fromJson(res.get("data"), new TypeToken<List<Startup>>() {
							}.getType());
							if (st != null && st.size() > 0) {
								startups.addAll(st);
							}
							mAdapter.notifyDataSetChanged();
							// Released only after the adapter is notified, so a scroll event
							// cannot start a second load mid-update.
							isLoading = false;
							if (page == 1 && startups.size() == 0) {
								panelEmptyNotify.setVisibility(View.VISIBLE);
							}
							return false;
						}

						@Override
						public boolean onFailure(int statusCode, String errorInfo) {
							isLoading = false;
							// Example: a failed page 3 leaves currentPage 2, so the next idle
							// scroll retries page 3; a failed page 1 leaves 0, with totalPage
							// still 0, so nothing is retried.
							currentPage = page - 1;
							return super.onFailure(statusCode, errorInfo);
						}
					});
		}
	}

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Excludes the footer row, whose position equals startups.size().
			if (position < startups.size()) {
				selectedStartup = startups.get(position);
				// Redraws every row so getView moves the checkmark to the new selection.
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	View.OnClickListener onClickBtnBack = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	View.OnClickListener onClickBtnSend = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (selectedStartup == null) {
				ToastUtil.showToast(ReferStartup2Investor.this, "请选择提交的项目");
			} else {
				ReqReferStartup2Investor req = new ReqReferStartup2Investor();
				req.investor = investor.id;
				req.startupId = selectedStartup.id;
				NetworkManager.startQuery(req, new ProgressBarResponseHandler(ReferStartup2Investor.this, "提交中...", "提交成功", null) {

					@Override
					public boolean onSuccessJson(JsonElement response) {
                        // The follow-up work runs 700 ms after success, through the handler's
                        // postDelayed.
                        postDelayed(new Runnable() {
							@Override
							public void run() {
								// Adds the investor as a contact only when one is not already
								// stored, which avoids duplicates.
								if (!ContactService.getInstance().isContactExist(context, investor.id)) {
									ContactService.getInstance().saveUserAsContact(ReferStartup2Investor.this, investor, false);
								}
								// The card fields come from the selected startup: logo as the
								// thumbnail, name as the subtitle, concept as the sub-description,
								// and a web link built from its id.
								RequestReferMsgBody msgBody = new RequestReferMsgBody();
								msgBody.title = "你提交了一个项目";
								msgBody.desc = "desc 描述";
								msgBody.reqId = 0;
								msgBody.actTitle = "接受";
								msgBody.result = "已发送";
								msgBody.thumb = selectedStartup.logo;
								msgBody.subtitle = selectedStartup.name;
								msgBody.subdesc = selectedStartup.concept;
								msgBody.url = "http://www.projecthub.example/startups/" + selectedStartup.id;

								Message message = new Message();
								IMConfiguration imConfig = SolnoVioApplication.getIMConfig(ReferStartup2Investor.this);
								// The recipient JID is derived from the investor id by the IM
								// configuration, the creator is the user's own JID, and every
								// message gets a fresh random UUID.
								message.to = imConfig.getJabberId(investor.id);
								message.creator = imConfig.jid;
								message.uuid = UUID.randomUUID().toString();
								message.setMsgBody(msgBody);
								// Built as an outgoing message already marked sent or read, then
								// recorded through ChatService.
								ChatModel chat = ChatModel.buildFromMessage(message, ChatModel.Direction.OutGoing, ChatModel.DeliveryStatus.DSSendOrRead, true);

								ChatService.getInstance().addChatMessage(ReferStartup2Investor.this, chat);

								// Reuses the launching intent, so the caller receives its original
								// extras plus the chosen startup as JSON under "startup".
								Intent intent = getIntent();
								intent.putExtra("startup", GSONUtil.getGsonInstence().toJson(selectedStartup));
								setResult(RESULT_OK, intent);
								finish();
							}
						}, 700);
						return false;
					}

					@Override
					public boolean onFailure(int statusCode, String errorInfo) {
						// Sets a 1000 ms close delay before the superclass reports the failure,
						// and returns false whatever the superclass returns.
						setSucceedDialogCloseDelay(1000);
						super.onFailure(statusCode, errorInfo);
						return false;
					}
				});
			}
		}
	};

	private class MAdapter extends BaseAdapter {
		/**
		 * Shared by every row: placeholders while loading and for empty or failed URIs, memory and
		 * disk caching, and corners rounded to 20 dp.
		 */
		DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_default_head_loading)
				.showImageForEmptyUri(R.drawable.icon_default_head).showImageOnFail(R.drawable.icon_default_head).cacheInMemory(true).cacheOnDisk(true)
				.displayer(new RoundedBitmapDisplayer(ViewUtils.dp2px(20))).build();

		@Override
		public int getCount() {
			return startups == null ? 0 : startups.size();
		}

		@Override
		public Startup getItem(int position) {
			return startups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates only when no view is recycled; the holder kept in the tag avoids repeated
			// findViewById lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(ReferStartup2Investor.this).inflate(R.layout.refer_startup_2_investor_item, null);
				holder.imgPhoto = (ImageView) convertView.findViewById(R.id.imgPhoto);
				holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
				holder.vIconSelected = convertView.findViewById(R.id.vIconSelected);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Startup startup = getItem(position);
			ImageLoader.getInstance().displayImage(MediaUtils.logos(startup.logo), holder.imgPhoto, displayImageOptions);
			holder.lbName.setText(startup.name);
			// The checkmark shows only on the row whose id matches the selected startup, and every
			// other row hides it because views are recycled.
			if (selectedStartup != null && selectedStartup.id == startup.id) {
				holder.vIconSelected.setVisibility(View.VISIBLE);
			} else {
				holder.vIconSelected.setVisibility(View.GONE);
			}

			return convertView;
		}

		private class ViewHolder {
			private ImageView imgPhoto;
			private TextView lbName;
			private View vIconSelected;
		}

	}
}
