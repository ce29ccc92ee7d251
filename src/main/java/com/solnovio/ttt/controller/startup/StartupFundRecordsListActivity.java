/*
 * Reads a Raising sent as JSON in the launching intent and lists its fund records, one
 * StartupFundRecordView per row, through the inner adapter. The activity finishes itself when the
 * extra is missing, empty or parses to null. The adapter reads the activity's fundRecords field
 * directly, so the rows show whatever list that field holds when the ListView asks for them.
 */
package com.solnovio.ttt.controller.startup;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.model.FundRecord;
import com.solnovio.ttt.model.Raising;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.view.base.TitleDefault;
import com.solnovio.ttt.view.startup.StartupFundRecordView;

import java.util.List;

public class StartupFundRecordsListActivity extends BaseActivity {
	/**
	 * Key for the intent extra. The caller must put the Raising under it as a JSON string, not as
	 * a parcelable object.
	 */
	public static final String INTENT_RAISING = "raising";
	private ListView lsFundRecords;
	private TitleDefault titleDefault;
	private Raising raising;
	private List<FundRecord> fundRecords = null;
	private MAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startup_fund_records_list_activity);
		titleDefault = (TitleDefault) findViewById(R.id.title);
		lsFundRecords = (ListView) findViewById(R.id.lsFundRecords);
		titleDefault.setTitle("投资人评论");
		
		String strRaising = getIntent().getStringExtra(INTENT_RAISING);
		// The return after finish() stops the rest of onCreate from dereferencing a null raising.
		if (strRaising == null || strRaising.length() == 0) {
			finish();
			return;
		} else {
			raising = GSONUtil.getGsonInstence().fromJson(strRaising, Raising.class);
			if (raising == null) {
				finish();
				return;
			}
		}
		// records may be null. In that case getCount reports 0 and the list shows empty.
		fundRecords = raising.records;
		mAdapter = new MAdapter();
		lsFundRecords.setAdapter(mAdapter);
	}

	public class MAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			if (fundRecords == null) {
				return 0;
			}
			return fundRecords.size();
		}

		@Override
		public FundRecord getItem(int position) {
			// There is no null check here because the ListView only asks for positions below
			// getCount, which is 0 when fundRecords is null.
			return fundRecords.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StartupFundRecordView startupFundRecordView;
			View view;
			// The cast of a recycled view holds because every row this adapter creates is a
			// StartupFundRecordView.
			if (convertView == null) {
				startupFundRecordView = new StartupFundRecordView(StartupFundRecordsListActivity.this);
				view = startupFundRecordView;
			} else {
				startupFundRecordView = (StartupFundRecordView) convertView;
				view = convertView;
			}

			FundRecord record = getItem(position);
			startupFundRecordView.setFundRecord(record);
			return view;
		}

	}

}
