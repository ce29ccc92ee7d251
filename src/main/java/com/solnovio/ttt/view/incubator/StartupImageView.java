/*
 * A tappable tile showing one startup's circular logo and name. The width-taking constructor
 * stores the pixel width through setScale, which then runs init. init inflates the layout, applies
 * that width as this view's layout params, and wires a click handler. Content comes from setRole
 * or setStartup. A click sends unauthenticated users to login; otherwise it opens the detail
 * screen for the role's startup, falling back to the directly set startup.
 */
package com.solnovio.ttt.view.incubator;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.login.LoginFragment;
import com.solnovio.ttt.controller.startup.StartupDetailActivity;
import com.solnovio.ttt.model.Role;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.CircleBitmapDisplayer;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.utils.ViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class StartupImageView extends FrameLayout {

    private TextView lbName;
    private ImageView imgPhoto;

    /**
     * init applies width as the layout width. It is zero unless setScale stored a value before
     * init ran, as the three standard constructors do not.
     */
    private int width, height;
    public StartupImageView(Context context) {
        super(context);
        init();
    }

    public StartupImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StartupImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    /**
     * This constructor does not call init itself. setScale does, after storing the width, so the
     * layout params pick up the given width and a height argument of 0.
     */
    public StartupImageView(Context context, int width) {
        super(context);
        setScale(width, 0);
    }

    /**
     * Each call runs init again, so the layout is inflated, the fields are re-bound and the click
     * listener is set once more on every call.
     */
    public void setScale (int w, int h) {
        width = w;
        height = h;

        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(
                R.layout.startup_image_view, this);

        // These params stay with the view, so a parent that adds this tile with plain addView, as
        // IncubatorStartup does, uses this fixed width with wrap-content height.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(lp);

        imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
        lbName = (TextView) findViewById(R.id.lbName);

        ViewUtils.onTouchStyleHelper(StartupImageView.this);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a logged-in account the click only opens login and never navigates to a
                // startup.
                if (!AccountService.getInstance().isAuthed()) {
                    LoginFragment.startLogin(getContext());
                    return;
                }

                // If both setRole and setStartup have been called, the role's startup takes
                // precedence.
                if (role != null && role.startup != null) {
                    StartupDetailActivity.showStartup(getContext(),role.startup.id,role.startup);
                } else if (startup != null) {
                    StartupDetailActivity.showStartup(getContext(), startup.id, startup);
                }
            }
        });
    }

    private Role role;
    public void setRole(Role r) {
        role = r;
        Startup startup = role.startup;
        // Both role and role.startup are dereferenced here, so a non-null role with a non-null
        // startup is required.
        ImageLoader.getInstance().displayImage(MediaUtils.logos(startup.logo), imgPhoto,getStartupDetailActionBgOptions());
        lbName.setText(startup.name);
    }

    private Startup startup;
    public void setStartup(Startup s) {
        startup = s;
        // The logo URL comes from MediaUtils.logos, and the same placeholder and circle options as
        // setRole are used.
        ImageLoader.getInstance().displayImage(MediaUtils.logos(startup.logo), imgPhoto,getStartupDetailActionBgOptions());
        lbName.setText(startup.name);
    }

    /**
     * Only the picture and label change. Any role or startup set earlier stays, so a click still
     * navigates to it.
     */
    public void showAsMoreStyle() {
        imgPhoto.setImageDrawable(getResources().getDrawable(R.drawable.icon_more));
        lbName.setText("");
    }

    /**
     * A new options object is built on every call. The same placeholder drawable covers loading,
     * an empty URI and failure, and images are cached in memory and on disk before being drawn
     * through the circle displayer.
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
