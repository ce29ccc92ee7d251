/*
 * Provides the common layout for incoming chat rows: sender avatar, time label, notification line
 * and a slot for a message body that each subclass supplies. Every constructor runs init, which
 * inflates the shared layout and asks the subclass for its body view through the abstract
 * createMsgBodyView. Subclass setMessage overrides call this setMessage first. It resolves the
 * sender's contact from a memory cache, falling back to the database, loads the avatar, and
 * decides whether to show the time from the previous message's date. The avatar click uses the
 * same cache-then-database lookup to open the sender's profile.
 */
package com.solnovio.ttt.view.im;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.investor.InvestorDetailActivity;
import com.solnovio.ttt.im.config.IMConfiguration;
import com.solnovio.ttt.im.db.ImDbHelper;
import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.model.ContactModel;
import com.solnovio.ttt.im.util.MessageUtils;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.Log;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.utils.MemCacheUtil;
import com.solnovio.ttt.view.base.IChatMessageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.util.List;

public abstract class ChatMsgIncomming extends FrameLayout implements IChatMessageView {
  private View mContentView;
  private View panelMsgBody;
  private ImageView imgUserHeader;
  private FrameLayout areaMsgBody;
  private TextView lbTime;
  private TextView lbNotification;
  /**
   * Photo path last handed to the image loader; setMessage compares it so that rebinding a row
   * from the same sender does not reload the avatar.
   */
  private String mImgUserHeader = null;
  private ChatModel mChat;
  /**
   * Cache of contacts keyed by user id, filled from the database when a lookup misses.
   */
  private MemCacheUtil<Long, ContactModel> memCache;

  public ChatMsgIncomming(Context context) {
    super(context);
    init();
  }

  public ChatMsgIncomming(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ChatMsgIncomming(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  /**
   * Called from every constructor, so the layout and listeners exist before any setMessage call.
   */
  private void init() {
    mContentView = LayoutInflater.from(getContext()).inflate(R.layout.chat_msg_incomming, this);
    panelMsgBody = mContentView.findViewById(R.id.panelMsgBody);
    lbTime = (TextView) mContentView.findViewById(R.id.lbTime);
    lbNotification = (TextView) mContentView.findViewById(R.id.lbNotification);
    imgUserHeader = (ImageView) mContentView.findViewById(R.id.imgUserHeader);
    areaMsgBody = (FrameLayout) mContentView.findViewById(R.id.areaMsgBody);
    // This runs inside the base constructor, before any subclass field initializers. Fields that a
    // subclass sets in createMsgBodyView keep their values only if they are declared without an
    // initializer.
    View mMsgBody = createMsgBodyView();
    areaMsgBody.addView(mMsgBody);
    
    memCache = MemCacheUtil.getMemCache(ContactModel.class);
    imgUserHeader.setOnClickListener(new OnClickListener() {
      
      @Override
      public void onClick(View v) {
        // Uses the chat stored by the last setMessage call to find whose profile to open.
        long contactId = IMConfiguration.getUserIdByJabberId(mChat.jid);
        if(contactId == ContactModel.ACCOUNT_SECRETARY) // account 189 has no profile page to open
          return;
        // A cache miss falls through to the database by id, and the result is cached; if nothing
        // is found, no profile opens.
        ContactModel contactModel = memCache.getCache(contactId);
        if(contactModel == null) {
          try {
            contactModel = ImDbHelper.getInstance().createDao(ContactModel.class).queryForId(contactId);
            Log.d("ChatMsgOutgoing", "get a contact form db. contactId:" + contactId + " name:" + (contactModel == null ? null : contactModel.name));
            memCache.cache(contactId, contactModel);
          } catch (SQLException e) {
            e.printStackTrace();
          }
        }
        if(contactModel != null)
          InvestorDetailActivity.showUser(getContext(), contactModel.id, null);
      }
    });
  }
  
  public void setMsgBodyVisibility(int visibility) {
    panelMsgBody.setVisibility(visibility);
  }
  
  public void showNotification(int visibility, String message) {
    lbNotification.setVisibility(visibility);
    lbNotification.setText((message == null) ? "" : message);
  }

  abstract public View createMsgBodyView();

  @Override
  public void setMessage(List<ChatModel> mChats, int idx) {
    ChatModel mChat = mChats.get(idx);
    this.mChat = mChat;
    // The contact is found through the chat's jid, by the same cache-then-database lookup as the
    // avatar click.
    long contactId = IMConfiguration.getUserIdByJabberId(mChat.jid);
    ContactModel contactModel = memCache.getCache(contactId);
    if(contactModel == null) {
      try {
        contactModel = ImDbHelper.getInstance().createDao(ContactModel.class).queryForId(contactId);
        memCache.cache(contactId, contactModel);
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
    if(contactModel != null) {
      if(contactModel.id == ContactModel.ACCOUNT_SECRETARY)
        contactModel.photo = ImageLoaderUtils.getResDrawablePath(R.drawable.ic_xiaoyan);
      // The image is reloaded only when the photo path differs from the last one shown. Resource
      // drawables and network images use different loader options.
      if (mImgUserHeader == null || !mImgUserHeader.equals(contactModel.photo)) {
        mImgUserHeader = contactModel.photo;
        if(ImageLoaderUtils.isResourceDrawable(contactModel.photo))
          ImageLoader.getInstance().displayImage(MediaUtils.logos(contactModel.photo), imgUserHeader, ImageLoaderUtils.getHeaderResourceDrawableOptions());
        else
          ImageLoader.getInstance().displayImage(MediaUtils.logos(contactModel.photo), imgUserHeader, ImageLoaderUtils.getHeaderImageOptions());
      }
    }
    ChatModel mChatBefore = null;
    if (idx > 0)
      mChatBefore = mChats.get(idx - 1);
    
    // The first row has no earlier message and passes 0, so the time helper compares against no
    // previous date.
    long chatBeforeTime = (mChatBefore == null) ? 0 : mChatBefore.date;
    String chatTime = MessageUtils.getChatMessageTime(mChat.date, chatBeforeTime);
    // A null time from the helper means no separator is wanted, and the label is removed from
    // layout.
    if (chatTime != null) {
      lbTime.setVisibility(View.VISIBLE);
      lbTime.setText(chatTime);
    } else {
      lbTime.setVisibility(View.GONE);
    }
    
    // Only a non-empty notification is shown; otherwise the line is hidden and its text cleared,
    // so a reused row never shows a stale notice.
    if(mChat.message != null && mChat.message._notification != null && mChat.message._notification.length() > 0) {
      showNotification(View.VISIBLE, mChat.message._notification);
    } else {
      showNotification(View.GONE, "");
    }
  }
}
