/*
 * The top header of a user's detail page: circular photo, name, company and title from the current
 * role, residence and intro. setUser loads the photo from the logos-sized URL, while a photo tap
 * opens the picb URL of the same photo full screen. Each optional line has its visibility set on
 * both branches, so a reused header shows or hides it to match the new user.
 */
package com.solnovio.ttt.view.investor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.common.SingleImageShowActivity;
import com.solnovio.ttt.model.Role;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.MediaUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class InvestorDetailHeader extends FrameLayout implements IUserDetailItem {
    public InvestorDetailHeader(Context context) {
        super(context);
        init();
    }

    public InvestorDetailHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InvestorDetailHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private ImageView imgPhoto;
    private TextView lbName;
    private TextView lbCompanyName;
    private TextView lbCompanyTitle;
    private TextView lbLocation;
    private TextView lbDesc;

    private void init() {
        LayoutInflater.from(getContext()).inflate(
                R.layout.investor_detail_header, this);

        imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
        lbName = (TextView) findViewById(R.id.lbName);
        lbCompanyName = (TextView) findViewById(R.id.lbCompanyName);
        lbCompanyTitle = (TextView) findViewById(R.id.lbCompanyTitle);
        lbLocation = (TextView) findViewById(R.id.lbLocation);
        lbDesc = (TextView) findViewById(R.id.lbDesc);

        imgPhoto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the stored user at tap time, so setUser must have run first. The tap uses
                // the picb URL, not the logos URL shown in the header.
                SingleImageShowActivity.showImage(getContext(), MediaUtils.picb(user.photo));
            }
        });
    }

    @Override
    public int getViewType() {
        return TYPE_ITEM_DETAIL;
    }

    private User user;

    @Override
    public void setUser(User u) {
        user = u;
        // Uses the logos-sized URL and the shared circular-border user photo options from
        // ImageLoaderUtils.
        ImageLoader.getInstance().displayImage(MediaUtils.logos(user.photo), imgPhoto,
                ImageLoaderUtils.getUserPhotoCircleBorderOptions());
        lbName.setText(user.name);
        Role r = user.getCurrentRole();
        // Company name and title are shown or hidden together, depending only on whether the
        // current role has a startup.
        if (r == null || r.startup == null) {
            lbCompanyName.setVisibility(GONE);
            lbCompanyTitle.setVisibility(GONE);
        } else {
            lbCompanyName.setVisibility(VISIBLE);
            lbCompanyTitle.setVisibility(VISIBLE);
            lbCompanyName.setText(r.startup.name);
            // A role without a title shows an empty title instead of keeping the old text.
            lbCompanyTitle.setText(r.title == null ? "" : r.title);
        }
        // A user without a residence gets no location line. These views are set back to
        // visible when the data is present.
        if (user.residence == null) {
            lbLocation.setVisibility(GONE);
        } else {
            lbLocation.setVisibility(VISIBLE);
            lbLocation.setText(user.residence == null ? "" : user.residence.name);
        }
        // A null intro becomes an empty string, clearing any earlier text.
        lbDesc.setText(user.intro == null ? "" : user.intro);
    }
}
