/*
 * Edits the minimum and maximum amounts of the shared Prefer through two number fields that show
 * the stored values divided by 10000. onCreateView fills the fields from the Prefer. commitEdit
 * parses and checks them, then writes them back multiplied by 10000. When input is rejected it
 * returns true to keep the page open. onLeave hides the soft keyboard.
 */
package com.solnovio.ttt.controller.me.prefer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.solnovio.ttt.R;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.Log;
import com.solnovio.ttt.utils.ToastUtil;

public class MyPreferEditAmount extends MyPreferEditBaseFragment {
	private EditText txtMaxAmount;
	private EditText txtMinAmount;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.my_prefer_edit_amount, null);

		txtMaxAmount = (EditText) contentView.findViewById(R.id.txtMaxAmount);
		txtMinAmount = (EditText) contentView.findViewById(R.id.txtMinAmount);
		// A stored value of 0 or less leaves the field empty; 150000 shows as "15", and 15000
		// truncates to "1".
		if (getPrefer().maxAmount > 0) {
			txtMaxAmount.setText(String.valueOf(getPrefer().maxAmount / 10000));
			txtMaxAmount.setSelection(txtMaxAmount.getText().toString().length());
		}
		if (getPrefer().minAmount > 0) {
			txtMinAmount.setText(String.valueOf(getPrefer().minAmount / 10000));
			txtMinAmount.setSelection(txtMinAmount.getText().toString().length());
		}
		
		return contentView;
	}
	
	@Override
	public boolean commitEdit() {
		String strMax = txtMaxAmount.getText().toString();
		String strMin = txtMinAmount.getText().toString();
		
		try {
			int max = 0;
			int min = 0;
			// An empty field counts as 0.
			if (strMax.length() > 0) max = Integer.parseInt(strMax);
			if (strMin.length() > 0) min = Integer.parseInt(strMin);

			// Integer.MAX_VALUE / 10000 is 214748, so any larger input would overflow when
			// multiplied at the save below; 214749 is rejected.
			if (max > Integer.MAX_VALUE / 10000 || min > Integer.MAX_VALUE / 10000) {
				ToastUtil.showLongToast(getActivity(), "输入的金额过大");
				return true;
			}

			// A max of 0 skips the order check, so min 30 with max empty is accepted.
			if (max > 0 && min > max) {
				ToastUtil.showLongToast(getActivity(), "输入的“最小金额”大于“最大投资”");
				return true;
			}
			
			getPrefer().maxAmount = max * 10000;
			getPrefer().minAmount = min * 10000;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			ToastUtil.showLongToast(getActivity(), "输入的金额无效");
			return true;
		}
		
		Log.d("//", ">>>>>>> edit prefer:" + GSONUtil.getGsonInstence().toJson(getPrefer()));
		
		return false;
	}

	@Override
	public void onLeave() {
		try {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
