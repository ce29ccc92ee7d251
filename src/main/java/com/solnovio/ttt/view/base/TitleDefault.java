/*
 * Inflates the shared title layout into itself and wires a back button, a right-hand text panel
 * and a right-hand icon. By default the back button finishes the hosting Activity. Callers can
 * replace that listener, set the title text, and switch the right slot between a text button and
 * an icon button. The panel is hidden for empty text or a non-positive resource.
 */
package com.solnovio.ttt.view.base;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.utils.ViewUtils;

/**
 * 默认的TitleView，具有一个LeftView和一个RightButton;
 * <p/>
 * 基多数的实例页面都只需要使用这种直观方式。
 */
public class TitleDefault extends FrameLayout {


	private View btnBack;
    private View panelRightButton;
    public  TextView lbRightButton;
    private View vRightIcon;
	private View.OnClickListener onBackListener;

	/**
	 * Every constructor calls this. Inflating with this as root attaches the layout to this
	 * FrameLayout and returns this view itself, which is then kept in mContentView.
	 */
	public View initChildrenView() {
		mContentView = LayoutInflater.from(getContext()).inflate(R.layout.title, this);
		btnBack = mContentView.findViewById(R.id.btn_back);
        panelRightButton=mContentView.findViewById(R.id.panelRightButton);
        lbRightButton=(TextView)mContentView.findViewById(R.id.lbRightButton);
        vRightIcon=mContentView.findViewById(R.id.vRightIcon);
		// The default back action casts the context to Activity, so this view must be built with
		// an Activity context, or a click throws ClassCastException.
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) getContext()).finish();
			}
		});
        ViewUtils.onTouchStyleHelper(vRightIcon);
		return mContentView;
	}

	private View mContentView;

	public TitleDefault(Context context) {
		super(context);
		initChildrenView();
	}

	public TitleDefault(Context context, AttributeSet attrs) {
		super(context, attrs);
		initChildrenView();

	}

	public TitleDefault(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initChildrenView();
	}


	/**
	 * 设置标题
	 */
	public void setTitle(String string) {
		// The title label is looked up again on each call rather than cached in a field.
		if (mContentView != null) {
			TextView txtTitle = (TextView) mContentView.findViewById(R.id.txt_title);
			txtTitle.setText(string);
		}
	}

	/**
	 * 设置顶部回退事件
	 *
	 * @param onBackListener
	 */
	public void setOnBackListener(OnClickListener onBackListener) {
		// This replaces the default finish-on-click listener set in initChildrenView.
		this.btnBack.setOnClickListener(onBackListener);
	}

	/**
	 * BackPanel一出才处理
	 *
	 * @param title
	 * @param onClickListener
	 */
	public void setRightButton(String title, OnClickListener onClickListener) {
        // The icon is hidden first so a text button never shows an icon left over from an earlier
        // icon call. Null or empty text hides the whole panel and removes its listener.
        vRightIcon.setVisibility(INVISIBLE);

        if(title==null || title.length()==0){
            panelRightButton.setVisibility(INVISIBLE);
            panelRightButton.setOnClickListener(null);
            return;
        }

        panelRightButton.setVisibility(VISIBLE);
        lbRightButton.setText(title==null?"":title);
		panelRightButton.setOnClickListener(onClickListener);
	}

	public void setRightButton(int res,OnClickListener onClickListener){
        // The label is cleared so the icon shows alone. For res 0 or below, the panel is hidden
        // and its click removed, but vRightIcon keeps its earlier visibility and listener.
        lbRightButton.setText("");
        if (res>0){
            panelRightButton.setVisibility(VISIBLE);
            vRightIcon.setVisibility(VISIBLE);
            vRightIcon.setBackgroundResource(res);
            panelRightButton.setOnClickListener(onClickListener);
            vRightIcon.setOnClickListener(onClickListener);
        }else{
            panelRightButton.setVisibility(INVISIBLE);
            panelRightButton.setOnClickListener(null);
        }
    }

    /**
     * This changes only the label, not visibility or listener, so the text appears only if the
     * panel is already visible.
     */
    public void setRightButtonText(String txt){
        lbRightButton.setText(txt);
    }


}
