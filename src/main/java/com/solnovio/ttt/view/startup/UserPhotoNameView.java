/*
 * Avatar-and-name tile that can be filled from a Role, a FundRecord or a User and opens the
 * matching detail screen when tapped. Each setter loads an image with the shared rounded options
 * and sets the name. The click handler tries the role first, then the fund record's user, then the
 * plain user, and the first one set decides the target. showAsMoreStyle only changes the look and
 * leaves the click behaviour as it was.
 */
package com.solnovio.ttt.view.startup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.investor.InvestorDetailActivity;
import com.solnovio.ttt.controller.startup.StartupDetailActivity;
import com.solnovio.ttt.model.FundRecord;
import com.solnovio.ttt.model.Role;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.utils.ViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class UserPhotoNameView extends FrameLayout {

	private ImageView imgPhoto;
	private TextView lbName;
	private Role role;
    private FundRecord fundRecord;
    private User user;

	/**
	 * Shared by every setter: corners rounded by 20 dp, default head images while loading, for an
	 * empty URI or on failure, and caching in memory and on disk.
	 */
	DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.icon_default_head_loading)
			.showImageForEmptyUri(R.drawable.icon_default_head)
			.showImageOnFail(R.drawable.icon_default_head)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.displayer(new RoundedBitmapDisplayer(ViewUtils.dp2px(20)))
			.build();

	public UserPhotoNameView(Context context) {
		super(context);
		init();
	}

	public UserPhotoNameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public UserPhotoNameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.user_photo_name,
				this);
		imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
		lbName = (TextView) findViewById(R.id.lbName);
		ViewUtils.onTouchStyleHelper(this);

		// Detail screens are opened with both the id and the object, and there is no flag that
		// turns navigation off.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // A role with a null member falls through to the fund record and user checks.
                if ( role != null && role.member != null) {
                    if (role.member instanceof Startup) {
                        Startup startup = (Startup) role.member;
                        StartupDetailActivity.showStartup(getContext(), startup.id, startup);
                    } else if (role.member instanceof User) {
                        User user = (User) role.member;
                        InvestorDetailActivity.showUser(getContext(), user.id, user);
                    }
                } else if (fundRecord!= null && fundRecord.user != null) {
                    InvestorDetailActivity.showUser(getContext(), fundRecord.user.id, fundRecord.user);
                } else if ( user != null) {
                    InvestorDetailActivity.showUser(getContext(), user.id, user);
                }
			}
		});
	}

	/**
	 * A member that is neither a Startup nor a User is still stored, and it controls the click,
	 * but image and name stay unchanged.
	 */
	public void setRole(Role role) {
		this.role = role;
		if (role.member instanceof Startup) {
			Startup startup = (Startup) (role.member);
			ImageLoader.getInstance().displayImage(
					MediaUtils.logos(startup.logo), imgPhoto, displayImageOptions);
			lbName.setText(startup.name);
		} else if (role.member instanceof User) {
			User user = (User) role.member;
			ImageLoader.getInstance().displayImage(
					MediaUtils.logos(user.photo), imgPhoto, displayImageOptions);
			lbName.setText(user.name);
		}
	}

    /**
     * When the record carries a user, that user supplies both the image and the name.
     */
    public void setFundRecord(FundRecord fundRecord) {
        this.fundRecord = fundRecord;
        if ( fundRecord.user != null) {
            User u = fundRecord.user;
            ImageLoader.getInstance().displayImage(MediaUtils.logos(u.photo), imgPhoto, displayImageOptions);
            lbName.setText(u.name);
        } else {
            ImageLoader.getInstance().displayImage(MediaUtils.logos(user.photo), imgPhoto, displayImageOptions);
            lbName.setText("");
        }
    }

    public void setUser(User user) {
        // A null argument does not clear an earlier user field, so a previous user still decides
        // where a tap goes.
        if ( user != null) {
            this.user = user;
            ImageLoader.getInstance().displayImage(MediaUtils.logos(user.photo), imgPhoto, displayImageOptions);
            lbName.setText(user.name);
        } else {
            ImageLoader.getInstance().displayImage(MediaUtils.logos(user.photo), imgPhoto, displayImageOptions);
            lbName.setText("");
        }
    }


	/**
	 * Only the look changes; any role, fund record or user still set keeps the tile clickable.
	 */
	public void showAsMoreStyle() {
		imgPhoto.setImageDrawable(getResources().getDrawable(R.drawable.icon_more));
		lbName.setText("");
	}
}
