/*
 * Renders an incoming request message as a chat row with a title, a description and either an
 * action button or an accepted panel, on top of the shared incoming-row layout. The base
 * constructor calls createMsgBodyView, which inflates this body and wires the button. setMessage
 * then binds a chat and chooses the accepted or the pending state from whether the request body
 * already holds a result. A button click sends an accept audit for the request id. On success it
 * stores the returned result in the message, saves the chat, switches to the accepted state and
 * marks the sender as a friend.
 */
package com.solnovio.ttt.view.im;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.im.config.IMConfiguration;
import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.model.ContactModel;
import com.solnovio.ttt.im.model.message.msgbody.RequestMsgBody;
import com.solnovio.ttt.im.model.message.msgbody.RequestPlanApplyMsgBody;
import com.solnovio.ttt.im.service.ChatService;
import com.solnovio.ttt.im.service.ContactService;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.service.NotifyService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

public class ChatMsgInRequestView extends ChatMsgIncomming {
  public static final String TAG = "ChatMsgInRequestView";

  private View mMsgBodyView = null;
  private TextView lbTitle;
  private TextView lbDesc;
  private Button btnAction;
  private View panelAccepted;
  /**
   * Chat from the last setMessage call whose body was a RequestMsgBody; the button's click handler
   * reads it to find the request to accept.
   */
  private ChatModel mChat;

  public ChatMsgInRequestView(Context context) {
    super(context);
  }

  public ChatMsgInRequestView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ChatMsgInRequestView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public View createMsgBodyView() {
    // Inflated without a parent, so the layout's own root params are not applied; the MATCH_PARENT
    // by WRAP_CONTENT params set just below take their place.
    mMsgBodyView = LayoutInflater.from(getContext()).inflate(R.layout.chat_msg_incomming_request, null);
    lbTitle = (TextView) mMsgBodyView.findViewById(R.id.lbTitle);
    lbDesc = (TextView) mMsgBodyView.findViewById(R.id.lbDesc);
    btnAction = (Button) mMsgBodyView.findViewById(R.id.btnAction);
    panelAccepted = mMsgBodyView.findViewById(R.id.panelAccepted);
    mMsgBodyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    btnAction.setOnClickListener(new OnClickListener() {
      
      @Override
      public void onClick(View v) {
        // The audit needs a request id, so the click does nothing but log unless a request message
        // has been bound.
        if(mChat != null && 
            mChat.message.getMsgBody() != null &&
            mChat.message.getMsgBody() instanceof RequestMsgBody) {
          final RequestMsgBody msgBody = ((RequestMsgBody)mChat.message.getMsgBody());
          // The sender's user id is read from the message creator at click time, so the callback
          // marks the sender of the clicked message as a friend.
          final long contactId = IMConfiguration.getUserIdByJabberId(mChat.message.creator);
          // Captured because setMessage may rebind this view to another chat before the audit
          // response arrives; the callback must save the chat that was clicked.
          final ChatModel finalChat = mChat;
          NotifyService.getInstance().auditNotification(getContext(), msgBody.reqId, Const.Audit.Accepted, new UiSafeHttpJsonResponseHandler(getContext()) {
            @Override
            public boolean onSuccessJson(JsonElement res) {
              JsonObject response = res.getAsJsonObject();
              // Writing the server's result into the body means a later setMessage sees a
              // non-empty result and shows the accepted state instead of the button.
              msgBody.result = response.get("result").getAsString();
              ChatService.getInstance().updateChatMessage(context, finalChat);
              setRequestAccepted(msgBody.result, contactId);
              return false;
            }
          });
          
        } else
          Log.e(TAG, "can not audit notification, the mChat model is not correct");
      }
    });
    return mMsgBodyView;
  }
  
  /**
   * Hides the button and shows the accepted panel, then sets the sender's stored contact to friend
   * only if it exists and is not one yet. It broadcasts the change, carrying the user id, only
   * when the id is positive.
   */
  private void setRequestAccepted(String result, long contactId) {
    // 变为已接受
    btnAction.setVisibility(View.GONE);
    panelAccepted.setVisibility(View.VISIBLE);

    // 确定acceped后，设置为好友
    ContactService contactService = ContactService.getInstance();
    ContactModel mContact = contactService.getContact(getContext(), contactId);
    if (mContact != null && !mContact.isFriend) {
      mContact.isFriend = true;
      contactService.updateContactToDB(getContext(), mContact);
    }
    
    // 广播好友状态变化
    Intent intent = new Intent("com.solnovio.ttt.contact.friend_status");
    if (contactId > 0) {
      intent.putExtra("userId", contactId);
      getContext().sendBroadcast(intent);
    }
  }
  
  /**
   * Used for unanswered requests. A plan-apply request always shows the button, with a notice
   * whose wording depends on friendship. Any other request shows the button with actTitle only
   * when the sender is not already a friend, and otherwise hides both the button and the panel.
   */
  private void setRequestPending(String actTitle, long contactId) {
    // 如果已发起，则显示为请求中
    if (mChat != null && mChat.message != null && mChat.message.getMsgBody() instanceof RequestPlanApplyMsgBody) {
      btnAction.setVisibility(View.VISIBLE);
      panelAccepted.setVisibility(View.GONE);

      if (ContactService.getInstance().isFriend(getContext(), contactId)) {
        // This replaces the notification that the base setMessage set, which works only because
        // super.setMessage runs first in this class's setMessage.
        showNotification(View.VISIBLE, "对方向你发起项目查看请求。");
      }
      else {
        showNotification(View.VISIBLE, "对方向你发起项目查看请求，接受后可与TA对话。");
      }
    } else {
      if (ContactService.getInstance().isFriend(getContext(), contactId)) {
        btnAction.setVisibility(View.GONE);
        panelAccepted.setVisibility(View.GONE);
      } else {
        btnAction.setText(actTitle);
        btnAction.setVisibility(View.VISIBLE);
        panelAccepted.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void setMessage(List<ChatModel> mChats, int idx) {
    // The base binds the avatar, time and notification first, so the request state set below can
    // override the notification text.
    super.setMessage(mChats, idx);
    ChatModel mChat = mChats.get(idx);
    if (mChat != null && mChat.message.getMsgBody() instanceof RequestMsgBody) {
      this.mChat = mChat;
      RequestMsgBody msgBody = (RequestMsgBody) mChat.message.getMsgBody();
      lbTitle.setText((msgBody.title == null) ? "" : msgBody.title);
      lbDesc.setText((msgBody.desc == null) ? "" : msgBody.desc);

      // A non-empty result marks the request as handled. For example, a result returned by an
      // earlier accept leads to setRequestAccepted, while null or "" leads to the pending branch.
      if (msgBody.result != null && msgBody.result.length() > 0) { // 如果已处理，则显示结果
        setRequestAccepted(msgBody.result, IMConfiguration.getUserIdByJabberId(mChat.message.creator));
      }
      else { // 如果未处理，则显示提示动作
        setRequestPending(msgBody.actTitle == null ? "" : msgBody.actTitle, IMConfiguration.getUserIdByJabberId(mChat.message.creator));
      }
    }
  }
}
