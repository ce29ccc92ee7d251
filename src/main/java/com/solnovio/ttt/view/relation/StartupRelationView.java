/*
 * Shows a one-line relation hint inside a startup detail page and routes taps by the startup's
 * degree. setStartup decides visibility and text, and the click handler reads the same stored
 * startup. Degree -2 shows an invitation and a tap opens contact upload. Degrees 1 and 2 show
 * startup.relation, or a fixed fallback when it is null, and a tap opens the startup's relations
 * list. Null, 0, -1 and any other degree hide the view.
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
import com.solnovio.ttt.controller.relation.StartupRelationsActivity;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.view.startup.IStartupDetailItem;

public class StartupRelationView extends FrameLayout implements IStartupDetailItem {

	ViewGroup panelItem;
	TextView lbDesc;
	private Startup startup;

	public StartupRelationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StartupRelationView(Context context) {
		super(context);
		init();
	}

	public StartupRelationView(Context context, AttributeSet attrs, int defStyle) {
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
				// Degrees other than -2, 1 and 2 make taps do nothing, matching the cases where
				// setStartup hides the view.
				if (startup != null && startup.degree != null) {
					switch (startup.degree) {
					case -2:
						MyRelationshipActivity.startUploadContacts(getContext());
						break;
					case 1:
					case 2:
						StartupRelationsActivity.showStartupRelations(getContext(), startup);
						break;
					default:
						break;
					}
				}
			}
		});
	}

	/**
	 * Returns 0 for every instance.
	 */
	@Override
	public int getViewType() {
		return 0;
	}

	@Override
	public void setStartup(Startup startup) {
		// Expects a non-null startup; the view is hidden rather than removed, so a later call with
		// another degree can show it again.
		this.startup = startup;
		if (startup.degree == null || startup.degree == 0
				|| startup.degree == -1) {
			this.setVisibility(GONE);
		} else {
			this.setVisibility(VISIBLE);
			switch (startup.degree) {
			case -2:
				lbDesc.setText("开启二度人脉，找熟人推荐");
				break;
			case 1:
			case 2:
				lbDesc.setText(startup.relation == null?"该团队有成员在你的人脉圈中":startup.relation);
				break;
			default:
				this.setVisibility(GONE);
				break;
			}
		}
	}
}
