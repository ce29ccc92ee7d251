/*
 * Shows a one-line relation hint inside a user detail page, reusing the startup relation layout,
 * and routes taps by the user's degree. setUser decides visibility and text, and the click handler
 * reads the same stored user. Degree -2 shows an invitation and a tap opens contact upload.
 * Degrees 1 and 2 show user.relation, or a fixed fallback when it is null, and a tap opens that
 * user's relations list. Null, 0, -1 and any other degree hide the view.
 */
package com.solnovio.ttt.view.relation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.relation.MyRelationshipActivity;
import com.solnovio.ttt.controller.relation.UserRelationsActivity;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.view.investor.IUserDetailItem;

public class UserRelationView extends FrameLayout implements IUserDetailItem {

	ViewGroup panelItem;
	TextView lbDesc;
	private User user;

	public UserRelationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public UserRelationView(Context context) {
		super(context);
		init();
	}

	public UserRelationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.startup_relation_view, this);
		panelItem = findViewById(R.id.panelItem);
		lbDesc = findViewById(R.id.lbDesc);

		panelItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any degree other than -2, 1 or 2 leaves taps with no effect, the same set that
				// setUser hides.
				if (user != null && user.degree != null) {
					switch (user.degree) {
					case -2:
						MyRelationshipActivity.startUploadContacts(getContext());
						break;
					case 1:
					case 2:
						UserRelationsActivity.showUserRelations(getContext(), user);
						break;
					default:
						break;
					}
				}
			}
		});
	}

	@Override
	public int getViewType() {
		return 0;
	}

	@Override
	public void setUser(User user) {
		this.user = user;
		if (user.degree == null || user.degree == 0
				|| user.degree == -1) {
			this.setVisibility(GONE);
		} else {
			this.setVisibility(VISIBLE);
			switch (user.degree) {
			case -2:
				lbDesc.setText("开启二度人脉，找熟人推荐");
				break;
			case 1:
			case 2:
				lbDesc.setText(user.relation == null?"该团队有成员在你的人脉圈中":user.relation);
				break;
			default:
				this.setVisibility(GONE);
				break;
			}
		}
	}

}
