/*
 * Base for pages that each edit part of a shared Prefer; setPrefer must run before onCreateView,
 * where subclasses read it.
 */
package com.solnovio.ttt.controller.me.prefer;

import android.support.v4.app.Fragment;

import com.solnovio.ttt.model.Prefer;

public abstract class MyPreferEditBaseFragment extends Fragment{
	private Prefer prefer;
	public void setPrefer(Prefer prefer) {
		this.prefer = prefer;
	}
	public Prefer getPrefer() {
		return prefer;
	}
	
	/**
	 * 返回值表示是否阻止页面关闭
	 */
	public abstract boolean commitEdit();
	public void onLeave() {
		
	}
}
