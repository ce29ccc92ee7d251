/*
 * Avatar, name and title tile for a Role or a User that opens the matching detail screen when
 * tapped. setRole fills it from role.member, which may be a Startup or a User, and setUser fills
 * it from a plain user. The click handler checks role before user. showAsMoreStyle turns the tile
 * into a "more" icon with empty text and stops it from navigating.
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
import com.solnovio.ttt.model.Role;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.utils.CircleBitmapDisplayer;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.utils.ViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class UserPhotoNameTitleView extends FrameLayout {

    public ImageView imgPhoto;
    public TextView lbName;
    public TextView lbTitle;

    private Role role;
    private User user;


    /**
     * Set only by showAsMoreStyle and never cleared, so once the tile is shown as "more" it never
     * navigates again.
     */
    private boolean isShowAsMoreStype = false;


    public UserPhotoNameTitleView(Context context) {
        super(context);
        init();
    }

    public UserPhotoNameTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UserPhotoNameTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.user_photo_name_title, this);
        imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
        lbName = (TextView) findViewById(R.id.lbName);
        lbTitle = (TextView) findViewById(R.id.lbTitle);
        ViewUtils.onTouchStyleHelper(this);


        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Role takes priority over user; a role whose member is neither a User nor a
                // Startup makes the tap do nothing.
                if (!isShowAsMoreStype) {
                    if (role != null) {
                        if (role.member instanceof User) {
                            User user = (User) role.member;
                            InvestorDetailActivity.showUser(getContext(), user);
                        } else if (role.member instanceof Startup) {
                            Startup startup = (Startup) role.member;
                            StartupDetailActivity.showStartup(getContext(), startup);
                        }
                    } else if (user != null) {
                        InvestorDetailActivity.showUser(getContext(), user);
                    }
                }
            }
        });

    }

    /**
     * A member of any other type leaves image and name unchanged but still sets the title; a null
     * title is shown as empty text.
     */
    public void setRole(Role role) {
        this.role = role;
        if (role.member instanceof Startup) {
            Startup startup = (Startup) (role.member);
            ImageLoader.getInstance().displayImage(MediaUtils.logos(startup.logo), imgPhoto, getStartupDetailActionBgOptions());
            lbName.setText(startup.name);
        } else if (role.member instanceof User) {
            User user = (User) role.member;
            ImageLoader.getInstance().displayImage(MediaUtils.logos(user.photo), imgPhoto, getStartupDetailActionBgOptions());
            lbName.setText(user.name);
        }
        lbTitle.setText((role.title == null) ? "" : role.title);
    }


    /**
     * Does not touch lbTitle, so a title set earlier by setRole stays visible.
     */
    public void setUser(User user) {
        this.user = user;
        ImageLoader.getInstance().displayImage(MediaUtils.logos(user.photo), imgPhoto, getStartupDetailActionBgOptions());
        lbName.setText(user.name);
    }


    /**
     * Overwrites whatever image and text were set; a later setRole or setUser shows data again,
     * but navigation stays off.
     */
    public void showAsMoreStyle() {
        isShowAsMoreStype = true;
        imgPhoto.setImageDrawable(getResources().getDrawable(R.drawable.icon_more));
        lbName.setText("");
        lbTitle.setText("");
    }

    /**
     * Builds a new options object on each call: circular display with a border width of dp2px(0),
     * default head images while loading, for an empty URI or on failure, and caching in memory and
     * on disk.
     */
    public DisplayImageOptions getStartupDetailActionBgOptions() {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_default_head_loading)
                .showImageForEmptyUri(R.drawable.icon_default_head)
                .showImageOnFail(R.drawable.icon_default_head)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer(ViewUtils.dp2px(0)))
                .build();
    }
}
