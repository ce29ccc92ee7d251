/*
 * Edits which funding stages the shared Prefer holds, using four checkboxes for Seed, PreA,
 * SeriesA and SeriesB. onCreateView checks the box for each stage already in the list. commitEdit
 * rebuilds the list from the boxes and never blocks closing.
 */
package com.solnovio.ttt.controller.me.prefer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.solnovio.ttt.R;
import com.solnovio.ttt.model.Const.FundStage;
import com.solnovio.ttt.model.Prefer;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.Log;
import com.solnovio.ttt.view.base.TitleDefault;

import java.util.ArrayList;

public class MyPreferEditFundStage extends MyPreferEditBaseFragment {
	private CheckBox ckbSeed;
	private CheckBox ckbPreA;
	private CheckBox ckbA;
	private CheckBox ckbB;
	
	private TitleDefault title;

	@Override
	public View onCreateView(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState) {
		getPrefer();
					
		ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.my_prefer_edit_fund_stage, null);
		
		title = (TitleDefault) contentView.findViewById(R.id.title);
		

		ckbSeed = (CheckBox) contentView.findViewById(R.id.ckbSeed);
		ckbPreA = (CheckBox) contentView.findViewById(R.id.ckbPreA);
		ckbA = (CheckBox) contentView.findViewById(R.id.ckbA);
		ckbB = (CheckBox) contentView.findViewById(R.id.ckbB);
		if (getPrefer().stages != null && getPrefer().stages.size() > 0) {
			for (FundStage fs : getPrefer().stages) {
				// The switch has no default, so any other FundStage value in the list leaves all
				// boxes unchanged.
				switch (fs) {
				case Seed:
					ckbSeed.setChecked(true);
					break;
				case PreA:
					ckbPreA.setChecked(true);
					break;
				case SeriesA:
					ckbA.setChecked(true);
					break;
				case SeriesB:
					ckbB.setChecked(true);
					break;
					
				}
				
			}
		}
		
		return contentView;
	}
	
	@Override
	public boolean commitEdit() {
		Prefer prefer = getPrefer();
		
		if (prefer.stages == null) prefer.stages = new ArrayList<FundStage>();
		// Cleared and refilled in place, so the same list object stays on the Prefer; any stage
		// outside these four is dropped here.
		prefer.stages.clear();
		
		// Order is fixed by these lines, not by click order: checking B then Seed saves [Seed,
		// SeriesB].
		if (ckbSeed.isChecked()) prefer.stages.add(FundStage.Seed);
		if (ckbPreA.isChecked()) prefer.stages.add(FundStage.PreA);
		if (ckbA.isChecked()) prefer.stages.add(FundStage.SeriesA);
		if (ckbB.isChecked()) prefer.stages.add(FundStage.SeriesB);
		
		Log.d("//", ">>>>>>> edit prefer:" + GSONUtil.getGsonInstence().toJson(prefer));
		
		return false;
	}
	

}
