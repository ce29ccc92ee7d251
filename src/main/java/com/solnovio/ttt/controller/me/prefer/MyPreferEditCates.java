/*
 * Lets the user pick preferred categories for the shared Prefer as checkboxes. onCreateView starts
 * an asynchronous load of the category list from a static JSON resource, cached under the same
 * path. The callback builds one CheckBox per Tag and checks those whose id is already in
 * Prefer.cates. commitEdit later reads the boxes back through the Tag stored on each one and
 * replaces cates with the checked ids.
 */
package com.solnovio.ttt.controller.me.prefer;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.solnovio.ttt.R;
import com.solnovio.ttt.model.Tag;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.request.GetStaticResourceRequest;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.Log;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class MyPreferEditCates extends MyPreferEditBaseFragment {
	public static final String INTENT_PREFER = "prefer";
	
	private LinearLayout panelItems;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.my_prefer_edit_cates, null);
		
		panelItems = (LinearLayout) contentView.findViewById(R.id.panelItems);
		
		loadCategories();
		
		return contentView;
	}

	@Override
	public boolean commitEdit() {
		// Rebuilt from the checkboxes on each commit; if categories haven't loaded yet, no boxes
		// exist and the saved list is kept as it is.
		if (panelItems.getChildCount() == 0) return false;
		if (getPrefer().cates == null) getPrefer().cates = new ArrayList<Long>();
		getPrefer().cates.clear();
		
		// Each child is cast to CheckBox, since the panel is filled only by loadCategories.
		for (int i = 0; i < panelItems.getChildCount(); i++) {
			CheckBox checkBox = (CheckBox) panelItems.getChildAt(i);
			if (checkBox.isChecked()) {
				Tag tag = (Tag) checkBox.getTag();
				getPrefer().cates.add(tag.id);
			}
		}
		
		Log.d("//", ">>>>>>> edit prefer:" + GSONUtil.getGsonInstence().toJson(getPrefer()));
		
		return false;
	}
	
	private void loadCategories() {
		NetworkManager.startQuery(new GetStaticResourceRequest("/static/prefer_cates.json", null), 
				new CacheJsonResponseHandler(getActivity(), "/static/prefer_cates.json") {
			@Override
			public boolean onSuccessJson(JsonElement response, boolean isCache) {
				if (response != null) {
					List<Tag> categories = GSONUtil.getGsonInstence().fromJson(response, new TypeToken<List<Tag>>(){}.getType());
					
					// Clearing first keeps boxes from doubling if the callback runs more than
					// once.
					panelItems.removeAllViews();
					// A null or empty list leaves the panel empty, so commitEdit then keeps the
					// saved cates.
					if (categories != null && categories.size() > 0) {
						for (Tag tag : categories) {
							CheckBox ckb = new CheckBox(context);
							panelItems.addView(ckb);
							ckb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
							ckb.setText(tag.name);
							// The Tag kept on the box is where commitEdit reads the id from.
							ckb.setTag(tag);
							if (getPrefer().cates != null && getPrefer().cates.size() > 0) {
								// Linear scan per tag; cates holding 3 and 7 checks only the boxes
								// whose tag id is 3 or 7.
								for (long id : getPrefer().cates) {
									if (id == tag.id) {
										ckb.setChecked(true);
										break;
									}
								}
							}
						}
					}
				}
				
				return false;
			}
		});
	}


}
