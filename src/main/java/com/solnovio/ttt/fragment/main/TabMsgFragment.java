/*
 * Shows the message tab as a list whose first row is a fixed notification account and whose other
 * rows are contacts that have a stored last chat, newest first. Three collections are shared by
 * every path. contacts caches known contacts, userLastChatMsg maps a user id to its last chat and
 * also holds a built entry for the latest notification, and talkingContacts is rebuilt from the
 * other two by notifyDataSetChanged. onResume fills the map synchronously through reloadData.
 * Content observers registered in onCreateView patch the map when chats are inserted or updated or
 * contacts change, and onDestroyView unregisters them. asyncLoadLastChat queries last chats on a
 * worker thread and merges the results through the main-thread handler.
 */
package com.solnovio.ttt.fragment.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.im.ChatActivity;
import com.solnovio.ttt.controller.notification.NotificationsActivity;
import com.solnovio.ttt.im.config.IMConfiguration;
import com.solnovio.ttt.im.db.ImDbHelper;
import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.model.ContactModel;
import com.solnovio.ttt.im.model.message.msgbody.TextMsgBody;
import com.solnovio.ttt.im.provider.ChatProvider;
import com.solnovio.ttt.im.service.ChatService;
import com.solnovio.ttt.im.service.ContactService;
import com.solnovio.ttt.im.util.MessageUtils;
import com.solnovio.ttt.model.Notification;
import com.solnovio.ttt.service.NotifyService;
import com.solnovio.ttt.utils.DeviceUtil;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.Log;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.view.dialog.DialogConfirm;
import com.solnovio.ttt.view.main.TitleTabMsg;
import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabMsgFragment extends Fragment {
    public static final String TAG = TabMsgFragment.class.getSimpleName();

    private TitleTabMsg mTitle;
    private ListView lvChatRoom;
    private MAdapter mAdapter;

    /**
     * Cache of contact objects searched by getUserInfoByJid. reloadData and the chat observers
     * append contacts they find missing, and MSG_LOAD_CONTACTS replaces the whole list.
     */
    private List<ContactModel> contacts = new ArrayList<ContactModel>();
    /**
     * Backing list for adapter rows after row 0. Only notifyDataSetChanged rebuilds it: contacts
     * that have a key in userLastChatMsg, sorted by date.
     */
    private List<ContactModel> talkingContacts = new ArrayList<ContactModel>();
    /**
     * Keyed by user id, plus ContactModel.ACCOUNT_NOTIFICATION for the notification entry. Whether
     * a contact's id is a key decides whether the contact is listed.
     */
    private Map<Long, ChatModel> userLastChatMsg = new HashMap<Long, ChatModel>();

    private static final int MSG_LOAD_CONTACTS = 1;
    private static final int MSG_NOTIFIDATASETCHANGED = 2;    // 异步刷新userLastChatMsg完成后，回调更新聊天界面
    /**
     * Non-null from the moment asyncLoadContacts creates a load thread, so a second call in that
     * window does nothing.
     */
    private Thread loadDataThread;
    private Handler mLoadDataHandler;

    private ContentObserver chatNewMsgObserver;
    private ContentObserver chatUpdateObserver;
    private ContentObserver contactsObserver;

    private View contentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across onDestroyView/onCreateView. A view can have only one
        // parent, so it is detached from the old one before being returned again. Observers are
        // re-registered because onDestroyView removed them.
        if (contentView != null) {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
            registerContentObservers();
        } else {
            contentView = inflater.inflate(R.layout.tab_msg_fragment, null);
            bindView();
            initLoadDataHandler();

            // The Handler is created on the thread running onCreateView, the main thread, so
            // onChange runs there. That is what lets it touch the collections and the adapter
            // directly.
            chatNewMsgObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    Log.d("//", ">>>>>> msg fragment, chatNewMsgObserver uri:" + uri);
                    // The last path segment of the notified URI is read as the chat row id, e.g. a
                    // URI ending in /42 gives 42. A non-numeric segment is ignored.
                    String chatId = uri.getPathSegments().get(uri.getPathSegments().size() - 1);
                    if (TextUtils.isDigitsOnly(chatId))
                    {
                        ChatModel chat = ChatService.getInstance().getChat(getActivity(), Long.parseLong(chatId, 10));
                        if (chat != null) {
                            long userId = ChatService.getInstance().getUserIdByJid(chat.jid);
                            // A non-positive id means the jid did not resolve to a user, so the
                            // change is dropped.
                            if (userId > 0)
                            {
                                // The inserted chat becomes the user's shown last message. The
                                // contact is fetched and cached if unknown so the row can render.
                                userLastChatMsg.put(userId, chat);
                                ContactModel cm = getUserInfoByJid(chat.jid);
                                if (cm == null) {
                                    cm = ContactService.getInstance().getContact(getActivity(), userId);
                                    if (cm != null) {
                                        contacts.add(cm);
                                    }
                                }
                                notifyDataSetChanged();
                            }
                        }
                    }
                }

                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    if (DeviceUtil.isAndroidVersionOlderThan4_0()) {
                        asyncLoadLastChat();
                    }
                }
            };

            chatUpdateObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    String strchatId = uri.getPathSegments().get(uri.getPathSegments().size() - 1);
                    if (TextUtils.isDigitsOnly(strchatId)) {
                        long chatId = Long.parseLong(strchatId, 10);
                        boolean isUserLastMsg = false;
                        ChatModel updated = ChatService.getInstance().getChat(getActivity(), chatId);
                        // 0 stands in when the updated chat row cannot be read.
                        long updatedUserId = updated != null ? ChatService.getInstance().getUserIdByJid(updated.jid) : 0;
                        // The updated chat's user id is matched against the map's keys; only a
                        // match triggers a refetch of that user's last chat.
                        for (long cId: userLastChatMsg.keySet()) {
                            if (cId == updatedUserId) {
                                isUserLastMsg = true;
                                break;
                            }
                        }
                        // Updates to users without an entry in the map are ignored. An edit to a
                        // chat of someone not shown does not add a row.
                        if (isUserLastMsg) {
                            ChatModel chat = ChatService.getInstance().getChat(getActivity(), chatId);
                            if (chat != null) {
                                long userId = ChatService.getInstance().getUserIdByJid(chat.jid);
                                if (userId > 0)
                                {
                                    // The updated row may not be the newest one, so the user's
                                    // newest record is read. The updated chat is kept only if that
                                    // lookup returns null.
                                    ChatModel last = ChatService.getInstance().getUserLastChatRecord(getActivity(), userId);
                                    userLastChatMsg.put(userId, last != null ? last : chat);
                                    ContactModel cm = getUserInfoByJid(chat.jid);
                                    if (cm == null) {
                                        cm = ContactService.getInstance().getContact(getActivity(), userId);
                                        if (cm != null) {
                                            contacts.add(cm);
                                        }
                                    }
                                    notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    if (DeviceUtil.isAndroidVersionOlderThan4_0()) {
                        asyncLoadLastChat();
                    }
                }
            };

            // Any change under the contacts URI rebuilds the map synchronously on the main thread.
            contactsObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    reloadData();
                }

                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    if (DeviceUtil.isAndroidVersionOlderThan4_0()) {
                        reloadData();
                    }
                }
            };

            registerContentObservers();
        }
        return contentView;
    }

    /**
     * notifyForDescendants is true, so changes on URIs below these bases, such as a base followed
     * by a chat id, also reach the observers.
     */
    private void registerContentObservers() {
        getActivity().getContentResolver().registerContentObserver(ChatProvider.CHAT_INSERT_URI, true, chatNewMsgObserver);
        getActivity().getContentResolver().registerContentObserver(ChatProvider.CHAT_UPDATE_URI, true, chatUpdateObserver);
        getActivity().getContentResolver().registerContentObserver(ContactService.CONTACT_URL, true, contactsObserver);
    }

    @Override
    public void onDestroyView() {
        getActivity().getContentResolver().unregisterContentObserver(chatNewMsgObserver);
        getActivity().getContentResolver().unregisterContentObserver(chatUpdateObserver);
        getActivity().getContentResolver().unregisterContentObserver(contactsObserver);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the fragment re-reads the last chats and the latest notification on the
        // main thread.
        reloadData();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void bindView() {
        mTitle = (TitleTabMsg) contentView.findViewById(R.id.titleTagMsg);
        lvChatRoom = (ListView) contentView.findViewById(R.id.lvChatRooms);
        lvChatRoom.setOnItemClickListener(onRoomClicked);
        lvChatRoom.setOnItemLongClickListener(onRoomLongClicked);
        mAdapter = new MAdapter();
        lvChatRoom.setAdapter(mAdapter);
    }

    public void initLoadDataHandler() {
        // Bound to the main looper, so work posted from the loader threads mutates the lists and
        // adapter only on the UI thread.
        mLoadDataHandler = new Handler(getActivity().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_LOAD_CONTACTS:
                    {
                        if (msg.obj != null || msg.obj instanceof ArrayList<?>) {
                            // The loaded list replaces the cache wholesale. Last chats are then
                            // refreshed in the background for the new contact set.
                            List<ContactModel> list = (List<ContactModel>) msg.obj;
                            contacts.clear();
                            contacts.addAll(list);
                            notifyDataSetChanged();
                            asyncLoadLastChat();            // 异步刷新两个聊天记录和通知记录中最新的一条
                        }
                        break;
                    }
                    case MSG_NOTIFIDATASETCHANGED:
                        notifyDataSetChanged();
                        break;
                }
            }
        };
    }

    private void reloadData() {
        // One chat row per jid. Each is resolved to a cached or freshly fetched contact before its
        // entry is stored.
        List<ChatModel> lastChats = ChatService.getInstance().getLastChatsByUser(this.getActivity());
        if (lastChats != null) {
            for (ChatModel chat: lastChats) {
                ContactModel contact = getUserInfoByJid(chat.jid);
                if (contact == null) {
                    contact = ContactService.getInstance().getContact(getActivity(), IMConfiguration.getUserIdByJabberId(chat.jid));
                    if (contact != null) {
                        contacts.add(contact);
                    }
                }
                if (contact != null) {
                    // A chat whose contact cannot be loaded is not stored, so it never appears in
                    // the list. The grouped row is the jid's first, so its newest row is read.
                    ChatModel last = ChatService.getInstance().getUserLastChatRecord(getActivity(), contact.id);
                    userLastChatMsg.put(contact.id, last != null ? last : chat);
                }
            }

            // The latest notification is wrapped in a ChatModel carrying its time, read flag and
            // title as a text body. The adapter then renders it like a chat.
            Notification noti = NotifyService.getInstance().getLastNotifications(getActivity());
            if (noti != null) {
                ChatModel chat = new ChatModel();
                chat.date = noti.time;
                chat.hasRead = noti.read;
                com.solnovio.ttt.im.model.message.Message msg = new com.solnovio.ttt.im.model.message.Message();
                msg.setMsgBody(new TextMsgBody(noti.title));
                chat.message = msg;
                userLastChatMsg.put(ContactModel.ACCOUNT_NOTIFICATION, chat);
            }
            // Runs only when lastChats is non-null. A null result leaves the map, notification
            // entry included, as it was.
            notifyDataSetChanged();
        }
    }

    /**
     * Linear search of the cache by the user id resolved from the jid. Returns null when no cached
     * contact has that id or the scan throws.
     */
    private ContactModel getUserInfoByJid(String jid) {
        long userId = ChatService.getInstance().getUserIdByJid(jid);
        try {
            for (int i = 0; i < contacts.size() && i < contacts.size(); ++i) {
                ContactModel c = contacts.get(i);
                if (c.id == userId) {
                    return c;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * At most one loader thread runs at a time; a call made while one runs is dropped. The thread
     * reads a copy of contacts and fills its own map, so the main thread may keep changing both
     * originals meanwhile.
     */
    private void asyncLoadLastChat() {
        final Context ctx = getActivity();
        if (threadGetUserLastMsg == null)
        {
            final List<ContactModel> snapshot = new ArrayList<ContactModel>(contacts);
            final Map<Long, ChatModel> loaded = new HashMap<Long, ChatModel>();
            threadGetUserLastMsg = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An exception on one user ends the loop for the rest, but the
                        // notification entry is still loaded afterwards.
                        for (int i = 0; i < snapshot.size() && snapshot.size() > i; ++i) {
                            long userId = snapshot.get(i).id;
                            ChatModel lastChat = ChatService.getInstance().getUserLastChatRecord(ctx, userId);
                            if (lastChat != null) {
                                loaded.put(userId, lastChat);
                            }
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                    Notification noti = NotifyService.getInstance().getLastNotifications(ctx);
                    if (noti != null) {
                        ChatModel chat = new ChatModel();
                        chat.date = noti.time;
                        chat.hasRead = noti.read;
                        com.solnovio.ttt.im.model.message.Message msg = new com.solnovio.ttt.im.model.message.Message();
                        msg.setMsgBody(new TextMsgBody(noti.title));
                        chat.message = msg;
                        loaded.put(ContactModel.ACCOUNT_NOTIFICATION, chat);
                    }
                    // The results and UI refresh are posted to the main-thread handler; the field
                    // is cleared afterwards so the next call can start a new thread.
                    mLoadDataHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // putAll only adds or replaces entries; keys the thread did not load
                            // stay in the map.
                            userLastChatMsg.putAll(loaded);
                        }
                    });
                    // Queued on the same handler after the posted merge, so the list is rebuilt
                    // only once the new entries are in place.
                    mLoadDataHandler.sendEmptyMessage(MSG_NOTIFIDATASETCHANGED);
                    threadGetUserLastMsg = null;
                }
            });
            threadGetUserLastMsg.start();
        }
    }

    /**
     * Creates the load thread now but starts it 500 ms later through the handler. The thread sorts
     * the loaded contacts and sends them as MSG_LOAD_CONTACTS.
     */
    private void asyncLoadContacts() {
        if (loadDataThread == null) {
            loadDataThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    List<ContactModel> data = loadContacts();
                    if (data != null) {
                        orderContacts(data);
                        Message msg = mLoadDataHandler.obtainMessage(MSG_LOAD_CONTACTS);
                        msg.obj = data;
                        msg.sendToTarget();
                        loadDataThread = null;
                    }
                }
            });
            mLoadDataHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loadDataThread != null) {
                        loadDataThread.start();
                    }
                }
            }, 500);
        }
    }

    /**
     * Reads every ContactModel row through the OrmLite DAO. Returns null when the fragment has no
     * activity or the query throws SQLException.
     */
    private List<ContactModel> loadContacts() {
        List<ContactModel> list = null;
        Context ctx = getActivity();
        if (ctx == null)
            return null;
        ctx.getApplicationContext();
        ImDbHelper imDbHelper = ImDbHelper.getInstance();
        Dao<ContactModel,Long> dao = imDbHelper.createDao(ContactModel.class);
        try {
            list = dao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Sorts in place by the date of each contact's entry in userLastChatMsg, newest first; a
     * contact without an entry counts as date 0. Example: dates 300, none, 100 become 300, 100,
     * none. Collections.sort is stable, so equal dates keep their prior order.
     */
    private void orderContacts(List<ContactModel> list) {
        if (list == null || list.size() == 0) {
            return ;
        }
        Collections.sort(list, new Comparator<ContactModel>() {
            @Override
            public int compare(ContactModel lhs, ContactModel rhs) {
                ChatModel c1 = userLastChatMsg.get(lhs.id);
                ChatModel c2 = userLastChatMsg.get(rhs.id);
                long l = c1 != null ? c1.date : 0;
                long r = c2 != null ? c2.date : 0;
                // The dates are compared exactly; the later date comes first and equal dates
                // compare equal.
                return r > l ? 1 : (r < l ? -1 : 0);        // 按时间从大到小排序
            }
        });
    }

    /**
     * Position 0 is the notification row: all notifications are marked read before that screen
     * opens. Other positions open the chat of the contact at that row.
     */
    private AdapterView.OnItemClickListener onRoomClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0)
            {
                NotifyService.getInstance().setAllNotificationHasRead(getActivity());
                gotoNotification();
            }
            else if (position < mAdapter.getCount()) {
                final ContactModel contact = mAdapter.getItem(position);
                gotoChatWindow(contact.id);
            }
        }
    };

    /**
     * Long-pressing a contact row asks to delete that chat history; row 0 is excluded. Returning
     * true consumes the press, so no click follows it.
     */
    AdapterView.OnItemLongClickListener onRoomLongClicked = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (position != 0) {
                final ContactModel contact = mAdapter.getItem(position);
                new DialogConfirm(getActivity()).show("删除和" + contact.name + "的聊天记录？", null, "删除", new DialogConfirm.OnClickListener() {
                    @Override
                    public boolean onClick(AlertDialog dialog) {
                        deleteSession(contact);
                        return false;
                    }
                }, "取消", null, true);
            }
            return true;
        }
    };


    /**
     * The map entry is dropped only when messages were actually deleted. The rebuild in
     * notifyDataSetChanged then removes the contact's row.
     */
    private void deleteSession(ContactModel contact) {
        int delCount = ChatService.getInstance().deleteSessionMessage(getActivity(), contact.id);
        if (delCount > 0) {
            userLastChatMsg.remove(contact.id);
        }
        this.notifyDataSetChanged();
    }

    private void gotoNotification() {
        Intent intent = new Intent(getActivity(), NotificationsActivity.class);
        startActivity(intent);
    }

    private void gotoChatWindow(long contactId) {
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("contactId", contactId);
        startActivity(intent);
    }

    /**
     * Does nothing before bindView creates the adapter. Contacts with a null id are skipped
     * because the map is keyed by id.
     */
    private void notifyDataSetChanged() {
        if (mAdapter != null) {
            talkingContacts.clear();
            for (ContactModel c : contacts) {
                if (c.id != null && userLastChatMsg.containsKey(c.id)) {
                    talkingContacts.add(c);
                }
            }
            orderContacts(talkingContacts);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Row 0 is always the notification account, and row n is talkingContacts[n-1]. With 3 talking
     * contacts getCount returns 4, and position 2 maps to index 1.
     */
    class MAdapter extends BaseAdapter {
        private ContactModel notificationAccount;

        public MAdapter() {
            // The notification account is fetched once, when the adapter is built in bindView.
            notificationAccount = ContactService.getNotificationAccount();
        }

        @Override
        public int getCount() {
            int count = 0;
            if (talkingContacts != null)
                count = talkingContacts.size();
            return count + 1;
        }

        @Override
        public ContactModel getItem(int position) {
            return position == 0 ? notificationAccount : talkingContacts.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Row views are recycled. Child views are looked up once per inflated row and kept in
            // the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.chat_room_list_item, null);
                holder = new ViewHolder();
                holder.imgHeader = (ImageView) convertView.findViewById(R.id.imgHeader);
                holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
                holder.lbDate = (TextView) convertView.findViewById(R.id.lbDate);
                holder.lbLastMessage = (TextView) convertView.findViewById(R.id.lbLastMessage);
                holder.vNewFlag = convertView.findViewById(R.id.vNewFlag);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final ContactModel contact = getItem(position);
            final ChatModel lastChat = userLastChatMsg.get(contact.id);
            holder.lbName.setText(contact.name == null ? "" : contact.name);
            // Without a last chat the row shows the contact's intro and hides the unread marker.
            if (lastChat != null) {
                holder.lbLastMessage.setText(MessageUtils.getMessageSummary(lastChat));
                holder.lbDate.setText(MessageUtils.getDataFormat(lastChat.date));
                if (!lastChat.hasRead) {
                    holder.vNewFlag.setVisibility(View.VISIBLE);
                } else {
                    holder.vNewFlag.setVisibility(View.GONE);
                }
            } else {
                holder.lbLastMessage.setText(contact.intro);
                holder.lbDate.setText("");
                holder.vNewFlag.setVisibility(View.GONE);
            }
            // The ACCOUNT_SECRETARY contact's photo is overwritten on the model itself with the
            // bundled logo path.
            if (contact.id == ContactModel.ACCOUNT_SECRETARY)
                contact.photo = ImageLoaderUtils.getResDrawablePath(R.drawable.logo_ttt);
            // The image is requested only when the recycled row last showed a different photo
            // value, so rebinding the same contact does not reload it.
            if (holder.strHeaderUrl == null || !holder.strHeaderUrl.equals(contact.photo)) {
                holder.strHeaderUrl = contact.photo;
                // Bundled drawables and other photos are loaded with different display options
                // from ImageLoaderUtils.
                if (ImageLoaderUtils.isResourceDrawable(contact.photo)) {
                    ImageLoader.getInstance().displayImage(MediaUtils.logos(contact.photo), holder.imgHeader, ImageLoaderUtils.getHeaderResourceDrawableOptions());
                } else {
                    ImageLoader.getInstance().displayImage(MediaUtils.logos(contact.photo), holder.imgHeader, ImageLoaderUtils.getHeaderImageOptions());
                }
            }

            return convertView;
        }

        private class ViewHolder {
            public ImageView imgHeader;
            public String strHeaderUrl;
            public TextView lbName;
            public TextView lbDate;
            public TextView lbLastMessage;
            public View vNewFlag;
        }

    }

    /**
     * Non-null while a last-chat loader thread exists. The worker thread clears it at the end of
     * its run so the next asyncLoadLastChat call can start another.
     */
    private Thread threadGetUserLastMsg = null;

}
