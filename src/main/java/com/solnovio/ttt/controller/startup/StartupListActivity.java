/*
 * Shows a project list, choosing its fragment from a filter string passed in the intent.
 * showStartupList packs a title and a filter. onCreate reads them back, sets the title bar,
 * falling back to a default label when no title is given, and places one fragment in
 * panelContainer. A filter containing "/succeeds" gets StartupSucceedListFragment. Any other
 * filter gets StartupListFragment, which also receives the isEnableHidden flag.
 */
package com.solnovio.ttt.controller.startup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.fragment.startup.StartupListFragment;
import com.solnovio.ttt.fragment.startup.StartupSucceedListFragment;
import com.solnovio.ttt.view.base.TitleDefault;

public class StartupListActivity extends BaseActivity {
	public static final String INTENT_STRING_FILTER = "strFilter";
	/**
	 * Boolean extra. showStartupList never sets it, so lists opened that way read it as false.
	 */
	public static final String INTENT_IS_ENABLE_HIDDEN = "isEnableHidden";
	public static final String INTENT_TITLE = "title";
	private String strFilter;
	private Boolean isEnableHidden;

	private ViewGroup contentView;
	private TitleDefault title;

	public static void showStartupList(Context ctx, String title, String strFilter) {
		Intent intent = new Intent(ctx, StartupListActivity.class);
		intent.putExtra(StartupListActivity.INTENT_TITLE, title);
		intent.putExtra(StartupListActivity.INTENT_STRING_FILTER, strFilter);
		ctx.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		strFilter = getIntent().getStringExtra(INTENT_STRING_FILTER);
		isEnableHidden = getIntent().getBooleanExtra(INTENT_IS_ENABLE_HIDDEN, false);
		String strTitle = getIntent().getStringExtra(INTENT_TITLE);

		// Inflates with a null parent so the root can be kept as contentView and searched with
		// findViewById right away.
		contentView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.startup_list_activity, null);
		setContentView(contentView);
		title = (TitleDefault) contentView.findViewById(R.id.title);
		title.setTitle(strTitle == null ? "项目列表" : strTitle);

		// strFilter comes straight from the intent and must be non-null here. Any filter holding
		// the substring "/succeeds" anywhere selects the succeeded-projects fragment.
		if (strFilter.contains("/succeeds")) {
			StartupSucceedListFragment fragment = new StartupSucceedListFragment();
			Bundle bundle = new Bundle();
			// The fragment receives the filter in its arguments under the same key the activity
			// uses for its own intent extra.
			bundle.putString(INTENT_STRING_FILTER, strFilter);
			fragment.setArguments(bundle);
			// replace leaves exactly one fragment in panelContainer and removes any fragment
			// already there.
			getSupportFragmentManager().beginTransaction().replace(R.id.panelContainer, fragment).commit();
		} else {
			StartupListFragment fragment = new StartupListFragment();
			Bundle bundle = new Bundle();
			bundle.putString(INTENT_STRING_FILTER, strFilter);
			bundle.putBoolean(INTENT_IS_ENABLE_HIDDEN, isEnableHidden);
			fragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction().replace(R.id.panelContainer, fragment).commit();
		}
	}

}
