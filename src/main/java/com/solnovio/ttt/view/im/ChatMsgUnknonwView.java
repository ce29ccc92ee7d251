/*
 * A fallback row that ChatMsgViewHelper creates when a message's direction or content type is
 * null, or when the direction is neither incoming nor outgoing. Its only child is a TextView that
 * every constructor adds through init.
 */
package com.solnovio.ttt.view.im;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.view.base.IChatMessageView;

import java.util.List;

public class ChatMsgUnknonwView extends FrameLayout implements IChatMessageView {

    private TextView txtView;

    public ChatMsgUnknonwView(Context context) {
        super(context);
        init();
    }

    public ChatMsgUnknonwView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatMsgUnknonwView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs from each constructor, so the child exists whether the view is built in code or
     * inflated.
     */
    private void init() {
        txtView = new TextView(getContext());
        this.addView(txtView);
    }

    @Override
    public void setMessage(List<ChatModel> chats, int position) {
        ChatModel chat = chats.get(position);
    }

}
