/*
 * Shows one team member (a Role) in a list row: a circular photo, a name, an optional title and an
 * optional description. init inflates the layout into this view itself. It also wires the photo,
 * name and title to one click handler, which opens InvestorDetailActivity for the member's User.
 * Clicks do nothing until setMember has stored a role with a member. Only User members are drawn;
 * for any other member type, the labels keep their earlier content.
 */
package com.solnovio.ttt.controller.startup;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.investor.InvestorDetailActivity;
import com.solnovio.ttt.model.Role;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.utils.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class StartupMemberView extends FrameLayout {
	private ImageView imgPhoto;
	private TextView lbName;
	private TextView lbDesc;
	private TextView lbMemberTitle;
	private View vBottomSeperator;
	/**
	 * The last role passed to setMember. The click handler reads it, so a recycled row opens the
	 * person it currently shows.
	 */
	private Role member;

	public StartupMemberView(Context context) {
		super(context);
		init();
	}

	public StartupMemberView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StartupMemberView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Attaches the inflated children to this FrameLayout, so the findViewById calls below
		// search them.
		LayoutInflater.from(getContext()).inflate(R.layout.startup_member_view, this);
		imgPhoto = (ImageView) this.findViewById(R.id.imgPhoto);
		lbName = (TextView) this.findViewById(R.id.lbName);
		lbMemberTitle = (TextView) this.findViewById(R.id.lbMemberTitle);
		lbDesc = (TextView) this.findViewById(R.id.lbDesc);
		vBottomSeperator = this.findViewById(R.id.vBottomSeperator);

		imgPhoto.setOnClickListener(onClickMember);
		lbName.setOnClickListener(onClickMember);
		lbMemberTitle.setOnClickListener(onClickMember);
	}

	/**
	 * Instance field initializers run right after super(...) returns, so this listener exists
	 * before init() assigns it.
	 */
	OnClickListener onClickMember = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (member == null || member.member == null) {
				return;
			}
			// Clicks on members that are not a User are ignored without any feedback.
			if (member.member instanceof User) {
				User user = (User) member.member;
				InvestorDetailActivity.showUser(getContext(), user.id, user);
			}
		}
	}; 
	
	/**
	 * Uses a placeholder while loading, for an empty URI and on failure, and caches images in
	 * memory and on disk. One options object is shared by every setMember call on this view.
	 */
	private DisplayImageOptions	displayImageOptions = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.icon_default_head_loading)
	.showImageForEmptyUri(R.drawable.icon_default_head)
	.showImageOnFail(R.drawable.icon_default_head)
	.cacheInMemory(true).cacheOnDisk(true)
	.displayer(new CircleBitmapDisplayer(1,Color.parseColor("#ffdddddd")))
	.build();

	public void setMember(Role member) {
		this.member = member;
		// member itself must be non-null, since unlike the click handler there is no check here.
		// If member.member is null, instanceof is false and nothing is updated.
		if (member.member instanceof User) {
			User user = (User) member.member;
			ImageLoader.getInstance().displayImage(user.photo, imgPhoto, displayImageOptions);
			lbName.setText(user.name);
			// The title is hidden only when it is null. An empty string keeps the label visible
			// but blank.
			if (member.title == null) {
				lbMemberTitle.setVisibility(View.GONE);
			} else {
				lbMemberTitle.setVisibility(View.VISIBLE);
				lbMemberTitle.setText(member.title == null ? "" : member.title);
			}

			// The role's own desc wins. The code falls back to the user's description when desc is
			// null or empty. For example, desc "" with description "CTO" shows "CTO". When both
			// are empty, the label is hidden.
			String desc = member.desc;
			if (desc == null || desc.length() == 0) {
				desc = user.description;
			}
			if (desc == null || desc.length() == 0) {
				lbDesc.setVisibility(View.GONE);
			} else {
				lbDesc.setVisibility(View.VISIBLE);
				lbDesc.setText(desc);
			}
		}

	}

	/**
	 * Nothing in this view shows the divider again, so a reused row keeps it hidden.
	 */
	public void hideBottomSeperator(){
		vBottomSeperator.setVisibility(View.GONE);
	}
}
