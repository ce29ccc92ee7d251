/*
 * A list-row container that picks a type-specific child view for each ChatModel and hands binding
 * to it. setMessage builds a key from direction and content type. On first use of a key it creates
 * the child through ChatMsgViewHelper, adds it and caches it. It then shows only that child and
 * hides the rest. Children for earlier keys stay attached but GONE, so the row holds at most one
 * child per key.
 */
package com.solnovio.ttt.view.im;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.utils.Log;
import com.solnovio.ttt.view.base.IChatMessageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMsgView extends FrameLayout implements IChatMessageView {
    public static final String TAG = "ChatMsgView";

    private View mContentView;

    /**
     * Key to child view. Entries are added for each new key and never removed.
     */
    private Map<String, View> cacheMsgView = new HashMap<String, View>();

    private List<ChatModel> mChats;
    private int mPosition;
    private ContentObserver mMsgUpdateObserver;
    private Uri mUpdateObserverUri;
    private ContentObserver mMsgDeleteObserver;
    private Uri mDeleteObserverUri;

    public ChatMsgView(Context context) {
        super(context);
        init();
    }

    public ChatMsgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatMsgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mContentView = new FrameLayout(getContext());

    }

    /**
     * Every cached child except the target is set GONE; the target is always in the map because
     * setMessage adds it before calling this.
     */
    private void showMsgView(View willShowChildView) {
        for (String key : cacheMsgView.keySet()) {
            View childView = cacheMsgView.get(key);
            if (childView == willShowChildView) {
                childView.setVisibility(View.VISIBLE);
            } else {
                childView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setMessage(List<ChatModel> chats, int position) {
        mChats = chats;
        mPosition = position;
        ChatModel chat = chats.get(position);
        // one cached child view per direction and content type
        String cacheKey = chat.direction + ":" + chat.message.contentType;
        View msgView = cacheMsgView.get(cacheKey);
        if (msgView == null) {
            msgView = ChatMsgViewHelper.getMsgViewByMessage(getContext(), chat);
            addView(msgView);

            // addView gave the child default FrameLayout params; they are changed here to full
            // width and wrap-content height.
            msgView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            msgView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            cacheMsgView.put(cacheKey, msgView);
        }

        showMsgView(msgView);

        // A child that does not implement IChatMessageView is shown but never bound.
        if (msgView instanceof IChatMessageView) {
            ((IChatMessageView) msgView).setMessage(chats, position);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d("//", ">>>>>>>>>>>>>>>>>>>>>ChatMsgView onDetachedFromWindow. msg：");
        super.onDetachedFromWindow();
    }
}
