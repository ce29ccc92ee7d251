/*
 * Shared base for the multi-select bottom pop-ups. buildContentView inflates multi_check_pop_win,
 * keeps references to its buttons, title and panels, makes Cancel dismiss the window, and starts
 * in the loading state. Subclasses fill panelItems with ItemView buttons and call showDataPanel
 * when the content is ready. btnCommit is exposed with no listener, so callers attach their own
 * action.
 */
package com.solnovio.ttt.view.me;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.view.common.BaseSlideFromBottomPopWindow;
import com.solnovio.ttt.view.extra.AutoLineView;

public abstract class  MultiCheckPopBaseWin extends BaseSlideFromBottomPopWindow {

    public View btnCancel;
    public View btnCommit;


    public TextView lbTitle;

    /**
     * Container that receives the ItemView rows added by subclasses.
     */
    public AutoLineView panelItems;

    public ViewGroup panelLoading;
    public ViewGroup panelData;

    public MultiCheckPopBaseWin(Context ctx){
        super(ctx);

    }

    @Override
    protected View buildContentView() {
        // Inflated with a null root, because the view is returned to the base window class rather
        // than attached here.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.multi_check_pop_win,null);

        btnCancel = contentView.findViewById(R.id.btnCancel);
        btnCommit = contentView.findViewById(R.id.btnCommit);


        lbTitle = (TextView) contentView.findViewById(R.id.lbTime);


        panelItems = (AutoLineView) contentView.findViewById(R.id.panelItems);
        panelData = (ViewGroup) contentView.findViewById(R.id.panelData);
        panelLoading = (ViewGroup) contentView.findViewById(R.id.panelLoading);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiCheckPopBaseWin.this.dismiss();
            }
        });

        // Loading is the first state shown; subclasses switch to the data panel once their items
        // are in place.
        showLoadingPanel();
        return contentView;
    }

    /**
     * The two panels are exclusive: each method shows one and sets the other to GONE, so the
     * hidden one takes no space.
     */
    public void showLoadingPanel(){
        panelLoading.setVisibility(View.VISIBLE);
        panelData.setVisibility(View.GONE);
    }

    public void showDataPanel(){
        panelLoading.setVisibility(View.GONE);
        panelData.setVisibility(View.VISIBLE);
    }

    /**
     * Frame that wraps one styled Button, so the margins apply inside panelItems; subclasses store
     * each item's value in the button's tag.
     */
    public static class ItemView extends FrameLayout{

        public Button button;
        public ItemView(Context context) {
            super(context);
            init();
        }

        public ItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public ItemView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        private void init(){

            button = new Button(getContext());
            addView(button);

            // addView gave the button FrameLayout default params, so they can be changed in place
            // and cast to LayoutParams. Sizes come from ViewUtils.dp2px: 30 for the height, 20 for
            // the left margin, 15 for the top margin and 10 for the side padding.
            button.getLayoutParams().height = ViewUtils.dp2px(30);
            ((LayoutParams) button.getLayoutParams()).leftMargin = ViewUtils.dp2px(20);
            ((LayoutParams) button.getLayoutParams()).topMargin = ViewUtils.dp2px(15);
            button.setPadding(ViewUtils.dp2px(10),0,ViewUtils.dp2px(10),0);

            button.setBackgroundResource(R.drawable.multi_check_item_bg);
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
            button.setTextColor(getResources().getColor(R.color.text));
        }
    }
}
