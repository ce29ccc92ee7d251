/*
 * Compound view that shows one mentor's photo, name and description from a Role whose member is a
 * User. Tapping the photo or name opens that user's detail screen. Every constructor calls init,
 * which sets the layout and listeners once; setMember then fills in the content and keeps the role
 * for the click handler.
 */
package com.solnovio.ttt.controller.incubator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.investor.InvestorDetailActivity;
import com.solnovio.ttt.controller.login.LoginFragment;
import com.solnovio.ttt.model.Role;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class IncubatorMentor extends FrameLayout {

    private ImageView imgPhoto;
    private TextView lbName;
    private TextView lbDesc;
    private View vBottomSeperator;
    private Role member;

    public IncubatorMentor(Context context) {
        super(context);
        init();
    }

    public IncubatorMentor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IncubatorMentor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs after the field initializers, so onClickMember and displayImageOptions already exist
     * when the listeners are attached.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.incubator_mentor_view, this);
        imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
        lbName = (TextView) findViewById(R.id.lbName);
        lbDesc = (TextView) findViewById(R.id.lbDesc);

        imgPhoto.setOnClickListener(onClickMember);
        lbName.setOnClickListener(onClickMember);
    }

    /**
     * Stores the role even when its member is not a User, and in that case changes no view. The
     * description falls back from the role's desc to the user's description. If both are null or
     * empty, a grey italic placeholder is shown; otherwise the text is trimmed.
     */
    public void setMember(Role member) {
        this.member = member;
        if (member.member instanceof User) {
            User user = (User) member.member;
            ImageLoader.getInstance().displayImage(user.photo, imgPhoto,
                    displayImageOptions);
            lbName.setText(user.name);

            String desc = member.desc;
            if (desc == null || desc.length() == 0) {
                desc = user.description;
            }
            if (desc == null || desc.length() == 0) {
                lbDesc.setVisibility(View.VISIBLE);
                lbDesc.setTextColor(Color.parseColor("#a7a7af"));
                lbDesc.setText("暂无简介");
                lbDesc.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
            } else {
                lbDesc.setVisibility(View.VISIBLE);
                lbDesc.setText(desc.trim());
            }
        }
    }

    public void hideBottomSeperator() {
        vBottomSeperator.setVisibility(View.GONE);
    }

    /**
     * Login is checked before the role, so a tap while not logged in always goes to login; a
     * logged-in tap with no User member does nothing.
     */
    View.OnClickListener onClickMember = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!AccountService.getInstance().isAuthed()) {
                LoginFragment.startLogin(getContext());
                return;
            }
            if (member == null || member.member == null
                    || !(member.member instanceof User)) {
                return;
            }
            User user = (User) member.member;
            InvestorDetailActivity.showUser(getContext(), user.id, user);

        }
    };

    /**
     * Round avatar settings: default head drawables for loading, an empty URI and failure, with
     * memory and disk caching, drawn through CircleBitmapDisplayer.
     */
    private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.icon_default_head_loading)
            .showImageForEmptyUri(R.drawable.icon_default_head)
            .showImageOnFail(R.drawable.icon_default_head)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .displayer(
                    new CircleBitmapDisplayer(1, Color
                            .parseColor("#ffdddddd")))
            .build();
}
