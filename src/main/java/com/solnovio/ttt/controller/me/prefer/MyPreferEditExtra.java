/*
 * Edits the free-text extra field of the shared Prefer in a single text box. onCreateView shows
 * any saved text with the cursor at its end. commitEdit copies the box's text back and never
 * blocks closing, and onLeave hides the soft keyboard.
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

public class MyPreferEditExtra extends MyPreferEditBaseFragment {
	private EditText txtExtra;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.my_prefer_edit_extra, null);

		txtExtra = (EditText) contentView.findViewById(R.id.txtExtra);
		if (getPrefer().extra != null && getPrefer().extra.length() > 0) {
			txtExtra.setText(getPrefer().extra);
			txtExtra.setSelection(txtExtra.getText().toString().length());
		}
		
		return contentView;
	}
	
	@Override
	public boolean commitEdit() {
		String strExtra = txtExtra.getText().toString();
		
		// Stored as typed, with no trimming; an empty box saves an empty string rather than null.
		getPrefer().extra = strExtra;
		
		Log.d("//", ">>>>>>> edit prefer:" + GSONUtil.getGsonInstence().toJson(getPrefer()));
		
		return false;
	}

	@Override
	public void onLeave() {
		try {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// With no focused view getCurrentFocus returns null; that exception is caught and
			// logged.
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
