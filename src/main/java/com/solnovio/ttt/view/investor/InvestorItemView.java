/*
 * A list row that shows one investor: a circular avatar, name, intro, a location-and-tags line,
 * current startup and title, a referral marker, and a relation badge. setInvestor fills every part
 * and hides the parts that have no data. Tapping the row opens the login screen when no account is
 * signed in. Otherwise it opens the investor's detail screen, but only once setInvestor has been
 * called.
 */
package com.solnovio.ttt.view.investor;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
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
import com.solnovio.ttt.model.Tag;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.CircleBitmapDisplayer;
import com.solnovio.ttt.utils.MediaUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class InvestorItemView extends FrameLayout {

	private ImageView imgPhoto;
	private TextView lbName;
	private View vRelation;
	private TextView lbCompany;
	private TextView lbIntro;
	private TextView lbTags;
	private View vRefered;
	private View vIconTags;

	private User investor;

    /**
     * Built once per row. The same placeholder is used while loading, for an empty URI and on
     * failure, and the avatar is drawn as a circle with a 1-pixel #d0d0d0 border.
     */
    DisplayImageOptions displayImageOptions =
            new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.icon_default_head_loading)
                    .showImageForEmptyUri(R.drawable.icon_default_head_loading)
                    .showImageOnFail(R.drawable.icon_default_head_loading)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new CircleBitmapDisplayer(1, Color.parseColor("#d0d0d0")))
                    .build();

	public InvestorItemView(Context context) {
		super(context);
		init();
	}

	public InvestorItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public InvestorItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.investor_item, this);

		imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
		lbName = (TextView) findViewById(R.id.lbName);
		vRelation = findViewById(R.id.vRelation);
		lbCompany = (TextView) findViewById(R.id.lbCompany);
		lbIntro = (TextView) findViewById(R.id.lbIntro);
		lbTags = (TextView) findViewById(R.id.lbTags);
		vRefered = findViewById(R.id.vRefered);
		vIconTags = findViewById(R.id.vIconTags);

        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The login check comes first, so a signed-out tap opens login even if no investor
                // has been set yet.
                if (!AccountService.getInstance().isAuthed()) {
                    LoginFragment.startLogin(getContext());
                }
                else if (investor != null) {
                    InvestorDetailActivity.showUser(getContext(), investor.id, investor);
                }
            }
        });
	}

	public void setInvestor(User investor) {
		this.investor = investor;

        ImageLoader.getInstance().displayImage(MediaUtils.logos(investor.photo),
                imgPhoto, displayImageOptions);

		lbName.setText(investor.name);

		// A null or empty intro hides the label entirely instead of leaving a blank line.
		if (investor.intro == null || investor.intro.length() == 0) {
			lbIntro.setVisibility(View.GONE);
		} else {
			lbIntro.setVisibility(View.VISIBLE);
			lbIntro.setText(investor.intro);
		}

		// The residence name comes first, then each tag. A grey " / " separator goes in only when
		// the builder already has text, so there is no leading slash. For example, a residence
		// plus tags A and B gives "residence / A / B".
		StringBuilder sbTags = new StringBuilder();
		if (investor.residence != null) {
			sbTags.append(investor.residence.name);
		}
		if (investor.tags != null) {
			for (Tag tag : investor.tags) {
				if (sbTags.length() > 0) {
					sbTags.append("<font color=\"#c0c0c0\"> / </font>");
				}
				sbTags.append(tag.name);
			}
		}
		// When there is neither a residence nor any tags, the tag icon is hidden along with the
		// label.
		if (sbTags.length() == 0) {
			lbTags.setVisibility(View.GONE);
			vIconTags.setVisibility(View.GONE);
		}
		else {
			lbTags.setVisibility(View.VISIBLE);
			vIconTags.setVisibility(View.VISIBLE);
			// Html.fromHtml is needed so the grey font markup around each separator is rendered
			// rather than shown as text.
			lbTags.setText(Html.fromHtml(sbTags.toString()));
		}

		Role curRole = investor.getCurrentRole();
		if (curRole != null && curRole.startup != null) {
			lbCompany.setVisibility(View.VISIBLE);
			// A null title becomes an empty string, which leaves the startup name followed by a
			// single trailing space.
			lbCompany.setText(curRole.startup.name
					+ " "
					+ (curRole.title == null ? "" : curRole.title));
		}
		else {
			lbCompany.setVisibility(View.GONE);
		}
		vRefered.setVisibility(investor.refered ? View.VISIBLE : View.GONE);

        // The badge is shown only for someone other than the signed-in account whose degree is set
        // and whose relation is non-empty. investor.id must be non-null here because equals is
        // called on it.
        if (!investor.id.equals(AccountService.getInstance().userId)
                && investor.degree != null
                && investor.relation != null && investor.relation.length() != 0) {

            vRelation.setVisibility(View.VISIBLE);
            // Degree 1 and degree 2 each pick their own badge drawable. Any other degree hides the
            // badge even though it was just made visible.
            switch (investor.degree) {
                case 1:
                    vRelation.setBackgroundResource(R.drawable.icon_ydrm_150413);
                    break;
                case 2:
                    vRelation.setBackgroundResource(R.drawable.icon_edrm_150413);
                    break;
                default:
                    vRelation.setVisibility(View.GONE);
                    break;
            }
        }
        else {
            vRelation.setVisibility(View.GONE);
        }
	}
}
