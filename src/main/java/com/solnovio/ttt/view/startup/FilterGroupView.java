/*
 * Shows one labelled group of filter options as a wrapping row of toggle buttons. setFilterGroup
 * builds one button per option and stores that option as the button's tag. Clicks keep at most one
 * button selected, setSelectedItems marks buttons whose tag value matches the given items, and
 * getSelected reads the tags of selected buttons back. The group object passed in is kept so
 * callers can match this view to saved selections by key.
 */
package com.solnovio.ttt.view.startup;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.service.FilterService;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.view.extra.AutoLineView;

import java.util.ArrayList;
import java.util.List;

public class FilterGroupView extends FrameLayout{
    public TextView lbGroupTitle;
    public AutoLineView panelItemContaienr;
    private FilterService.FilterGroup filterGroup;

    /**
     * Makes the group single-choice. Tapping an already selected button is ignored, so a tap never
     * clears the group. Tapping another button selects it and deselects every other button in the
     * container.
     */
    private View.OnClickListener onClickItem = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.isSelected()) return;
            v.setSelected(true);
            for (int i = 0 ; i < panelItemContaienr.getChildCount();i ++){
                ItemView itemView = ((ItemView)panelItemContaienr.getChildAt(i));
                View item = itemView.button;
                if (item == v) continue;
                if (item.isSelected()) item.setSelected(false);
            }
        }
    };

    public FilterGroupView(Context context) {
        super(context);
        init();
    }
    public FilterGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public FilterGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        LayoutInflater.from(getContext()).inflate(R.layout.filter_group_view, this);
        lbGroupTitle = (TextView)findViewById(R.id.lbGroupTitle);
        panelItemContaienr = (AutoLineView)findViewById(R.id.panelItemContainer);
    }

    public FilterService.FilterGroup getFilterGroup() {
        return filterGroup;
    }

    /**
     * Converts the items to their val strings and matches buttons by value instead of by object
     * identity. That lets selections built from other FilterItem instances still restore. With
     * null or empty input it passes one empty-string value, so the length check below does not
     * skip the comparison.
     */
    public void setSelectedItems(List<FilterService.FilterItem> selItems){
        if (selItems == null || selItems.size() == 0){
            setItemSelectedByTag("");
        }else{
            String[] selValues = new String[selItems.size()];
            for (int i = 0 ;i < selItems.size();i ++){
                selValues[i] = selItems.get(i).val;
            }
            setItemSelectedByTag(selValues);
        }
    }

    /**
     * Clears the old buttons before the early return. A group with no options therefore shows no
     * buttons, and its title is left unchanged.
     */
    public void setFilterGroup(FilterService.FilterGroup filterGroup){
        this.filterGroup = filterGroup;
        panelItemContaienr.removeAllViews();
        if (filterGroup.options == null || filterGroup.options.size() == 0) return;
        lbGroupTitle.setText(filterGroup.label);
        for (FilterService.FilterItem filterItem : filterGroup.options){
            ItemView itemView = new ItemView(getContext());
            panelItemContaienr.addView(itemView);
            // The FilterItem is stored on the button itself; getSelected and setItemSelectedByTag
            // read it back from there.
            itemView.button.setTag(filterItem);
            itemView.button.setText(filterItem.label);
            itemView.button.setOnClickListener(onClickItem);
        }
    }


    /**
     * Returns the tagged items of the selected buttons in display order. The list is empty when
     * none is selected. Given the click handler, it usually holds at most one item.
     */
    public List<FilterService.FilterItem> getSelected(){
        List<FilterService.FilterItem> list = new ArrayList<>();
        for (int i = 0 ; i < panelItemContaienr.getChildCount();i ++){
            ItemView itemView = ((ItemView)panelItemContaienr.getChildAt(i));
            if (!itemView.button.isSelected()) continue;
            list.add((FilterService.FilterItem)itemView.button.getTag());
        }
        return list;
    }

    /**
     * Each button is selected only if its item's val equals one of the given values. For example,
     * values ["b"] with options a, b, c select just b and deselect the others.
     */
    private void setItemSelectedByTag(String... selItemValues){
        for (int i = 0 ; i < panelItemContaienr.getChildCount();i ++){
            ItemView itemView = (ItemView)panelItemContaienr.getChildAt(i);
            View itemButton = itemView.button;
            FilterService.FilterItem filterItem = (FilterService.FilterItem)itemButton.getTag();
            boolean isSelected = false;
            if (selItemValues.length != 0){
                for (String val : selItemValues){
                    if (val.equals(filterItem.val)){
                        isSelected = true;
                        break;
                    }
                }
            }
            itemButton.setSelected(isSelected);
        }
    }

    /**
     * A wrapper is needed because FrameLayout params on the inner TextView allow the margins set
     * below. The wrapper is what AutoLineView lays out.
     */
    private class ItemView extends FrameLayout{
        public TextView button;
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
            button = new TextView(getContext());
            addView(button);
            // A fixed 30dp height, an 8dp right and top margin and 10dp side padding give spacing
            // between wrapped buttons.
            button.getLayoutParams().height = ViewUtils.dp2px(30);
            ((LayoutParams)button.getLayoutParams()).rightMargin = ViewUtils.dp2px(8);
            ((LayoutParams)button.getLayoutParams()).topMargin = ViewUtils.dp2px(8);
            button.setPadding(ViewUtils.dp2px(10), 0, ViewUtils.dp2px(10), 0);
            button.setBackgroundResource(R.drawable.btn_startup_filter_item);
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            button.setTextColor(getResources().getColorStateList(R.color.btn_text_startup_filter_item));
            button.setGravity(Gravity.CENTER_VERTICAL);
        }

    }

}
