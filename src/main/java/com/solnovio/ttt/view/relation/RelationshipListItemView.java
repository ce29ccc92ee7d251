/*
 * Renders one row of a relationship list: a user's photo, name, current company and title, a
 * degree badge, and either a relation text or an expandable list of mutual contacts. setUser binds
 * the row and reuses the RelationSubItem children it already created, hiding any extras, so the
 * same view can be rebound to another user. Tapping the more panel requests the next page of
 * mutuals from "/mutual/users/{id}". The results are appended both to the panel and to
 * user.mutuals, so a later rebind of that user shows them too. The callbacks compare against the
 * shared user field because the row may be rebound while a request is running.
 */
package com.solnovio.ttt.view.relation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.investor.InvestorDetailActivity;
import com.solnovio.ttt.model.Role;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.request.GetRequest;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.view.startup.TalkSendView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelationshipListItemView extends FrameLayout {

	ImageView imgPhoto;
	TextView lbName;
	TextView lbCompany;
	TextView lbDesc;
	View vRelationFlag;
	LinearLayout panelSubItems;
	LinearLayout panelSubItemMoreContainer;
	LinearLayout panelSubItemMore;
	LinearLayout panelSubItemMoreLoading;
	View vTopSeperator;
	View vBottomSeperator;
	View vButtomSpace;

	/**
	 * Bound user, read by the row click handler, the more-mutuals request and its callbacks; while
	 * it is null a row tap does nothing.
	 */
	public User user;

	public RelationshipListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RelationshipListItemView(Context context) {
		super(context);
		init();
	}

	public RelationshipListItemView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Read only inside setUser, so setShowSubItems must be called before setUser for the layout to
	 * match; true selects the mutuals layout.
	 */
	private boolean isShowSubItems = true;

	public void setShowSubItems(boolean isShowSubItems) {
		this.isShowSubItems = isShowSubItems;
	}

	/**
	 * Runs from every constructor after super(), when field initializers have already run, so
	 * onClickPanelSubItemMore is non-null when it is attached below.
	 */
	private void init() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.my_relationship_result_list_item, this);
		imgPhoto = findViewById(R.id.imgPhoto);
		lbName = findViewById(R.id.lbName);
		lbCompany = findViewById(R.id.lbCompany);
		lbDesc = findViewById(R.id.lbDesc);
		vRelationFlag = findViewById(R.id.vRelationFlag);
		panelSubItems = findViewById(R.id.panelSubItems);
		panelSubItemMoreContainer = findViewById(R.id.panelSubItemMoreContainer);
		panelSubItemMore = findViewById(R.id.panelSubItemMore);
		panelSubItemMoreLoading = findViewById(R.id.panelSubItemMoreLoading);
		vTopSeperator = findViewById(R.id.vTopSeperator);
		vBottomSeperator = findViewById(R.id.vBottomSeperator);
		vButtomSpace = findViewById(R.id.vButtomSpace);

		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (user != null) {
					InvestorDetailActivity.showUser(getContext(), user);
				}
			}
		});

		ViewUtils.onTouchStyleHelper(panelSubItemMore);
		panelSubItemMore.setOnClickListener(onClickPanelSubItemMore);
	}

	/**
	 * Acts only while fewer mutuals are held than mutualCount, so taps after the list is complete
	 * do nothing; the more button is swapped for the loading panel until a response arrives.
	 */
	OnClickListener onClickPanelSubItemMore = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (user.mutuals.size() < user.mutualCount) {
				panelSubItemMore.setVisibility(GONE);
				panelSubItemMoreLoading.setVisibility(VISIBLE);
				Map<String, Object> params = new HashMap<String, Object>();
				// Pages are counted as 20 users each: with 3 mutuals held the page is 3/20+1 = 1,
				// and with 40 held it is 40/20+1 = 3.
				final int page = user.mutuals.size() / 20 + 1;
				// Captured so both callbacks can tell whether the row still shows the user the
				// request was made for.
				final User requestUser = user;
				params.put("page", page);
				NetworkManager.startQuery(
						new GetRequest("/mutual/users/" + user.id, params),
						new UiSafeHttpJsonResponseHandler(getContext()) {

							@SuppressWarnings("serial")
							@Override
							public boolean onSuccessJson(JsonElement response) {
								// The row may have been rebound to another user meanwhile.
								if (user != requestUser) {
									return false;
								}
								panelSubItemMoreLoading.setVisibility(GONE);
								panelSubItemMore.setVisibility(VISIBLE);
								JsonObject res = response.getAsJsonObject();

								// The server count replaces mutualCount, so the more panel follows
								// the latest total.
								int count = res.get("count").getAsInt();
								user.mutualCount = count;

								List<User> mutuals = GSONUtil
										.getGsonInstence()
										.fromJson(
												res.get("data"),
												new TypeToken<List<User>>() {
												}.getType());
								if (mutuals != null && mutuals.size() > 0) {
									// Example: with 3 mutuals already held, start is 3, so only
									// items 3 onward of page 1 are added; later pages are appended
									// whole.
									int start = 0;
									// the first page repeats the mutuals already shown
									if (page == 1) {
										start = user.mutuals.size();
									}
									for (int i = start; i < mutuals.size(); i++) {
										User u = mutuals.get(i);
										RelationSubItem subItemView = new RelationSubItem(
												getContext());
										subItemView.setUser(u);
										panelSubItems.addView(subItemView);
										subItems.add(subItemView);
										user.mutuals.add(u);
									}

									// Once the held mutuals reach the total, the more panel is
									// hidden; otherwise it stays visible for another page.
									if (user.mutuals.size() >= user.mutualCount) {
										panelSubItemMoreContainer
												.setVisibility(GONE);
									}
								}
								return false;
							}

							@Override
							public boolean onFailure(int statusCode,
									String errorInfo) {
								// Restores the more button only if the row still shows the same
								// user, so a stale failure cannot change another user's row.
								if (user == requestUser) {
									panelSubItemMoreLoading.setVisibility(GONE);
									panelSubItemMore.setVisibility(VISIBLE);
								}
								return super.onFailure(statusCode, errorInfo);
							}

						});
			}
		}
	};

	/**
	 * Sub-item views created so far, kept across setUser calls and reused by index, so this list
	 * only grows.
	 */
	private List<RelationSubItem> subItems = new ArrayList<RelationSubItem>();

	/**
	 * Expects a non-null user, and writes a default degree of 0 back into that user object when
	 * its degree is null.
	 */
	public void setUser(User user) {
		this.user = user;
		ImageLoader.getInstance().displayImage(
				MediaUtils.logos(user.photo),
				imgPhoto,
				ImageLoaderUtils.getUserPhotoCircleOptions());
		lbName.setText(user.name);

		// Company text joins the startup name and the title with two spaces, e.g. a name plus
		// title "CEO" gives "name  CEO"; with no current role, or neither part set, a fixed
		// fallback text is shown.
		String company = "";
		Role curRole = user.getCurrentRole();
		if (curRole != null) {
			company = (curRole.startup != null ? curRole.startup.name : "")
					+ (curRole.title != null ? "  " + curRole.title : "");
		}
		if (company.length() > 0) {
			lbCompany.setText(company);
		} else {
			lbCompany.setText("所在公司未填写");

		}

		// A null degree becomes 0, which setRelationDegree treats as no badge.
		if (user.degree == null) {
			user.degree = 0;
		}
		setRelationDegree(user.degree);

		// Relation-text layout: shows user.relation, or empty text when it is null, and hides the
		// mutual list, the more panel and the top separator.
		if (!isShowSubItems) {
			lbDesc.setVisibility(VISIBLE);
			lbDesc.setText(user.relation == null?"":user.relation);
			panelSubItems.setVisibility(GONE);
			panelSubItemMoreContainer.setVisibility(GONE);
			vTopSeperator.setVisibility(GONE);
			LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams) vBottomSeperator
					.getLayoutParams();

			parms.leftMargin = ViewUtils.dp2px(15);

			vButtomSpace.setVisibility(GONE);
		} else {

			lbDesc.setVisibility(GONE);
			panelSubItems.setVisibility(VISIBLE);

			// Binds mutual i to sub-item i, creating and appending a view only when the mutuals
			// outnumber the existing children.
			if (user.mutuals != null && user.mutuals.size() > 0) {
				panelSubItems.setVisibility(VISIBLE);
				int i = 0;
				for (i = 0; i < user.mutuals.size(); i++) {
					RelationSubItem subItem;
					if (i >= subItems.size()) {
						subItem = new RelationSubItem(getContext());
						subItems.add(subItem);
						panelSubItems.addView(subItem);
					} else {
						subItem = subItems.get(i);
					}
					subItem.setVisibility(VISIBLE);
					subItem.setUser(user.mutuals.get(i));
				}
				// Hides leftover views: with 2 mutuals and 5 sub-items, i runs from 3 to 5 and
				// hides indices 2, 3 and 4.
				if (user.mutuals.size() < subItems.size()) {
					for (i = user.mutuals.size() + 1; i <= subItems.size(); i++) {
						subItems.get(i - 1).setVisibility(GONE);
					}
				}
				// Also resets the more panel to its button state, in case a load for a previous
				// user was still showing.
				if (user.mutuals.size() < user.mutualCount) {
					panelSubItemMoreContainer.setVisibility(VISIBLE);
					panelSubItemMore.setVisibility(VISIBLE);
					panelSubItemMoreLoading.setVisibility(GONE);
				} else {
					panelSubItemMoreContainer.setVisibility(GONE);
				}
			} else {
				// With no mutuals, the sub-list and the more panel are hidden even if mutualCount
				// is larger.
				panelSubItems.setVisibility(GONE);
				panelSubItemMoreContainer.setVisibility(GONE);
			}
		}
	}

	/**
	 * Maps degrees 1, 2 and 3 to the three connection icons; null and any other value hide the
	 * badge.
	 */
	public void setRelationDegree(Integer degree) {

		if (degree == null) {
			vRelationFlag.setVisibility(GONE);
			return;
		} else {
			vRelationFlag.setVisibility(VISIBLE);
		}
		switch (degree) {
		case 1:

			vRelationFlag.setBackgroundResource(R.drawable.img_me_connection_ico3);
			break;
		case 2:
			vRelationFlag.setBackgroundResource(R.drawable.img_me_connection_ico4);
			break;
		case 3:
			vRelationFlag.setBackgroundResource(R.drawable.img_me_connection_ico5);
			break;
		default:
			vRelationFlag.setVisibility(GONE);
			break;
		}

	}

	/**
	 * Inner (non-static) view for one mutual contact, so it can pass the enclosing row to
	 * TalkSendView.
	 */
	public class RelationSubItem extends FrameLayout {

		private ImageView imgPhoto;
		private TextView lbName;
		private TextView lbDesc;
		private User user;

		public RelationSubItem(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		public RelationSubItem(Context context) {
			super(context);
			init();
		}

		public RelationSubItem(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init();
		}

		private void init() {

			LayoutInflater.from(getContext()).inflate(
					R.layout.my_relationship_result_list_item_subitem, this);
			imgPhoto = findViewById(R.id.imgPhoto);
			lbName = findViewById(R.id.lbName);
			lbDesc = findViewById(R.id.lbDesc);
			// A tap starts a talk with the mutual last bound by setUser; before any setUser call
			// the user passed is null.
			findViewById(R.id.panelContainer).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							TalkSendView.startTalk(getContext(), user, RelationshipListItemView.this, null);
						}
					});
		}

		public void setUser(User user) {

			this.user = user;

			ImageLoader.getInstance().displayImage(
					MediaUtils.logos(user.photo),
					imgPhoto,
					ImageLoaderUtils.getUserPhotoCircleOptions());
			lbName.setText(user.name);
			Role curRole = user.getCurrentRole();
			// The description is the startup name, plus a space and the title when present; a
			// title without a startup shows nothing, unlike the outer row's company text.
			String desc = null;
			if (curRole != null && curRole.startup != null) {
				desc = curRole.startup.name;
				if (curRole.title != null) {
					desc += " " + curRole.title;
				}
			}
			lbDesc.setText(desc == null ? "" : desc);
		}

	}

}
