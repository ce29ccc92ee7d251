/*
 * A tile with a circular startup logo and the startup's name. It can be filled from a Role through
 * setRole, or from a Startup through setStartup, and tapping it opens that startup's detail
 * screen. showAsMoreStyle turns the tile into a "more" icon with no name. The two investor views
 * shown replace the click listener on such tiles with their own.
 */
package com.solnovio.ttt.view.investor;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.startup.StartupDetailActivity;
import com.solnovio.ttt.model.Role;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.utils.CircleBitmapDisplayer;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.utils.ViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class StartupPhotoNameView extends FrameLayout {

    private ImageView imgPhoto;
    private TextView lbName;
    /**
     * role and startup are set independently and neither setter clears the other. If both are set,
     * the click uses role.startup.
     */
    private Role role;
    private Startup startup;

    public StartupPhotoNameView(Context context) {
        super(context);
        init();
    }

    public StartupPhotoNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StartupPhotoNameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.startup_photo_name, this);

        imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
        lbName = (TextView) findViewById(R.id.lbName);

        ViewUtils.onTouchStyleHelper(this);
        // A view keeps only one OnClickListener, so a caller that sets its own, as the "more"
        // tiles do, replaces this one.
        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The role's startup is checked first. A tile set with setStartup only falls
                // through to the second branch.
                if (role != null && role.startup != null) {
                    StartupDetailActivity.showStartup(getContext(), role.startup.id, role.startup);
                }
                else if (startup != null) {
                    StartupDetailActivity.showStartup(getContext(), startup.id, startup);
                }
            }
        });
    }

    public void setRole(Role role) {
        this.role = role;

        // role.startup is dereferenced without a null check, so callers must pass a role that has
        // a startup.
        Startup startup = role.startup;
        ImageLoader.getInstance().displayImage(MediaUtils.logos(startup.logo), imgPhoto, getStartupDetailActionBgOptions());
        lbName.setText(startup.name);
    }

    public void setStartup(Startup startup) {
        this.startup = startup;

        ImageLoader.getInstance().displayImage(MediaUtils.logos(startup.logo), imgPhoto, getStartupDetailActionBgOptions());
        lbName.setText(startup.name);
    }

    public void showAsMoreStyle() {
        // Only the image and name change. The default click still does nothing unless a role or
        // startup has been set, which is why callers attach their own listener.
        imgPhoto.setImageDrawable(getResources().getDrawable(R.drawable.icon_more));
        lbName.setText("");
    }

    /**
     * This builds a new options object on every call. Apart from the #ffdddddd border colour, it
     * matches the avatar options in InvestorItemView.
     */
    public DisplayImageOptions getStartupDetailActionBgOptions() {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_default_head_loading)
                .showImageForEmptyUri(R.drawable.icon_default_head_loading)
                .showImageOnFail(R.drawable.icon_default_head_loading)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer(1, Color.parseColor("#ffdddddd")))
                .build();
    }
}
