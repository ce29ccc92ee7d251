/*
 * Dialog showing a title, a vertical list of icon-and-text rows and a cancel button. The
 * constructor inflates the content up front, so setTitle, setItems and setBtnCancel can fill it
 * before show, and onCreate only installs the prepared view. showDialogList runs those setters in
 * order and then shows the dialog. A row tap passes its index to the ItemOnClickListener, and the
 * dialog closes unless that listener returns true.
 */
package com.solnovio.ttt.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;

import java.util.List;

public class DialogList extends AlertDialog {
    /**
     * Inflated in the constructor and installed in onCreate, so it exists before any setter runs.
     */
    private ViewGroup contentView;

    private TextView lbTitle;
    private LinearLayout panelItems;
    private Button btnCancel;

    private String strTitle;
    private List<DialogListItem> items;
    private String strCancel;


    private ItemOnClickListener itemOnClickListener;


    private View.OnClickListener onClickBtnCanel;


    public static DialogList showDialogList(Context context, String strTitle, List<DialogListItem> items,
                                            ItemOnClickListener itemOnClickListener, String strCancel,
                                            View.OnClickListener onClickBtnCanel, boolean cancelable){
        DialogList dialogList = new DialogList(context);
        dialogList.setTitle(strTitle);
        dialogList.setItems(items);
        dialogList.setItemOnClickListener(itemOnClickListener);
        dialogList.setBtnCancel(strCancel, onClickBtnCanel);
        dialogList.setCancelable(cancelable);
        dialogList.show();
        return dialogList;
    }

    public DialogList(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);

        // Must run in the constructor, because setTitle and the other setters dereference the
        // views bound here.
        initContentView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(contentView);
    }

    private void initContentView() {
        contentView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.dialog_list, null);

        panelItems = (LinearLayout) contentView.findViewById(R.id.panelItems);
        lbTitle = (TextView) contentView.findViewById(R.id.lbTitle);
        btnCancel = (Button) contentView.findViewById(R.id.btnCancel);
        // Default cancel action; setBtnCancel replaces it only when given a non-null listener.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }


    /**
     * Overloads the dialog's setTitle for String arguments and writes to the layout's own title
     * label instead; null becomes an empty string.
     */
    public void setTitle(String title){
        this.lbTitle.setText(title == null ? "" : title);
    }

    /**
     * Rebuilds every row, removing the existing rows first so repeated calls do not stack. A null
     * or empty list leaves the panel empty.
     */
    public void setItems(final List<DialogListItem> items) {
        this.items = items;
        panelItems.removeAllViews();

        if (items != null && items.size() > 0) {
            for (int i=0; i<items.size(); i++) {
                // Copied to a final local so each click handler reports its own row index.
                final int position = i;
                DialogListItem item = items.get(i);

                final DialogListItemView itemView = new DialogListItemView(getContext());
                panelItems.addView(itemView);

                itemView.setListItem(item);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener field is read at click time, so setItemOnClickListener may
                        // be called after setItems.
                        if (itemOnClickListener == null
                                || !itemOnClickListener.onClick(position, itemView)) {
                            dismiss();
                        }
                    }
                });
            }
        }
    }

    public void setItemOnClickListener(ItemOnClickListener itemOnClickListener) {
        this.itemOnClickListener = itemOnClickListener;
    }

    /**
     * A custom listener replaces the default dismiss, so it has to close the dialog itself if
     * needed; a null label shows the default cancel text.
     */
    public void setBtnCancel(String strCancel, View.OnClickListener onClickBtnCanel) {
        this.strCancel = strCancel;
        this.onClickBtnCanel = onClickBtnCanel;
        btnCancel.setText(strCancel == null ? "取消": strCancel);
        if(onClickBtnCanel != null){
            btnCancel.setOnClickListener(onClickBtnCanel);
        }
    }


    public static interface ItemOnClickListener {
        /**
         * 默认是 关闭dialog
         *
         * @param position the position of the item,listView style
         * @param itemView the item view
         * @return false--默认处理，true--不再处理
         */
        public boolean onClick(int position, DialogListItemView itemView);
    }


    /**
     * Row data: icon is a drawable resource id, shown only when it is non-null and positive.
     */
    public static class DialogListItem{
        public Integer icon;
        public String title;

        public DialogListItem(){

        }

        public DialogListItem(Integer icon, String title){
            this.icon = icon;
            this.title = title;
        }
    }


    public static class DialogListItemView extends FrameLayout {
        private View vIcon;
        private TextView lbTitle;

        private DialogListItem listItem;

        public DialogListItemView(Context context) {
            super(context);
            init();
        }

        public DialogListItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public DialogListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        private void init(){
            LayoutInflater.from(getContext()).inflate(R.layout.dialog_list_item, this);
            vIcon = findViewById(R.id.vIcon);
            lbTitle = (TextView) findViewById(R.id.lbTitle);
        }

        /**
         * listItem must be non-null. The icon is applied as the view's background and is hidden
         * for null or non-positive ids.
         */
        public void setListItem(DialogListItem listItem) {
            this.listItem = listItem;

            if(listItem.icon != null && listItem.icon > 0){
                vIcon.setVisibility(View.VISIBLE);
                vIcon.setBackgroundResource(listItem.icon);
            } else{
                vIcon.setVisibility(View.GONE);
            }
            lbTitle.setText(listItem.title == null ? "": listItem.title);
        }

        public DialogListItem getListItem() {
            return listItem;
        }

        /**
         * Routes clicks to the inner container, so the tap area is that container and the listener
         * receives the container as its view argument.
         */
        @Override
        public void setOnClickListener(OnClickListener l) {
            View vPanelContainer = this.findViewById(R.id.panelContainer);

            vPanelContainer.setOnClickListener(l);
        }
    }

}
