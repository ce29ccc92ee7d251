/*
 * Shows a one-to-one chat with one contact: it loads stored messages from ChatProvider into a list
 * and sends text, voice and image messages through a bound XMPP chat service. Older messages are
 * read a page at a time on a worker thread when the list is scrolled to its top. Newer ones are
 * read when a content observer on the contact's chat URI fires, and every edit to the shared
 * messages list happens on mHandler's thread before ChatMsgAdapter refreshes. onActivityCreated
 * must set mContact and mJabberId before onResume binds the service and registers its observers,
 * and onPause undoes those registrations. A bottom panel switches between the keyboard,
 * hold-to-talk recording and an attachment panel for camera, gallery and referral actions.
 */
package com.solnovio.ttt.fragment.im;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.LongSparseArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.solnovio.ttt.SolnoVioApplication;
import com.solnovio.ttt.R;
import com.solnovio.ttt.constant.StatUtils;
import com.solnovio.ttt.controller.investor.ReferStartup2Investor;
import com.solnovio.ttt.im.aservice.IXMPPChatService;
import com.solnovio.ttt.im.aservice.XMPPChatServiceAdapter;
import com.solnovio.ttt.im.aservice.XMPPService;
import com.solnovio.ttt.im.config.IMConfiguration;
import com.solnovio.ttt.im.db.ImDbHelper;
import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.model.ContactModel;
import com.solnovio.ttt.im.provider.ChatProvider;
import com.solnovio.ttt.im.service.ChatService;
import com.solnovio.ttt.im.service.ContactService;
import com.solnovio.ttt.im.util.MessageUtils;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.service.FileStoreService;
import com.solnovio.ttt.utils.DeviceUtil;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.ImagePickerUtils;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.view.base.IChatMessageView;
import com.solnovio.ttt.view.common.ListViewFooter;
import com.solnovio.ttt.view.dialog.DialogWaittingProgress;
import com.solnovio.ttt.view.im.ChatMsgView;
import com.solnovio.ttt.view.im.MsgVoiceRecordPopView;
import com.googlecode.fenravia.AudioRecorder;
import com.j256.ormlite.dao.Dao;
import com.tencent.stat.StatService;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class ChatFragment extends Fragment {

    public static final String TAG = "ChatFragment";
    public static final String INTENT_USER_ID = "userId";

    /**
     * Static, so it is shared by every ChatFragment in the process: once statStartChat adds a
     * contact id here, that contact is reported only once, however many chat screens are opened.
     */
    private static List<Long> hasStatContactIds = new ArrayList<Long>();//已经统计了 聊天的联系人id。用于记录哪些联系人记录了聊天统计。

    private Dao<ChatModel, Long> chatDao;
    private Dao<ContactModel, Long> contactDao;
    private ImDbHelper imDbHelper;
    private Context mContext;
    private Handler mHandler;
    private ContentObserver chatMsgObserver;

    private View mContentView;
    private ListView lsMsg;
    private ChatMsgAdapter mAdapter;
    private ViewGroup footerLoadMore;

    //panel input
    private View panelInputArea;
    private Button btnVoiceTextToggle;
    private EditText txtMsgInput;
    private Button btnVoiceInput;
    private Button btnPickExpression;
    private Button btnAddAttachment;
    private Button btnSendMsg;

    //attachments
    private View panelAttachments;
    private Button btnTakePhoto;
    private Button btnPickPhoto;
    private Button btnReferStartup;

    /**
     * Rows per older-page query in loadOldDate; a page that returns fewer rows than this marks the
     * history as fully loaded.
     */
    private int pageSize = 10;
    /**
     * Set once an older page comes back short; after that the scroll listener stops asking for
     * more and the load-more header stays hidden.
     */
    private boolean hasLoadAllData = false;
    /**
     * True from the start of loadOldDate until mHandler runs the reset posted after the page, so
     * an idle scroll at the top cannot start a second overlapping query.
     */
    private boolean isLoadingOldData = false;
    /**
     * Ids of chats already in the list. Synchronized because loadOldDate adds to it on a worker
     * thread while loadNewMessage checks it to skip rows it already has.
     */
    private List<Long> existMsgIds = Collections.synchronizedList(new ArrayList<Long>());
    /**
     * Chats in ascending date order, the adapter's data source; handleMessage and the observer
     * callbacks change it, all on mHandler's thread.
     */
    private List<ChatModel> messages = new ArrayList<ChatModel>();
    /**
     * Newest date seen by either loader; each row read raises it when its date is larger.
     */
    private long lastMsgDate;
    private long mUserId;//当前的 userId
    private ContactModel mContact;
    private String mJabberId;
    private static final int MSG_LOAD_OLD_DATA = 1;
    private static final int MSG_LOAD_NEW_DATA = 2;
    private static final int REQUEST_CODE_TAKE_PHOTO = 1;
    private static final int REQUEST_CODE_PICK_PHOTO = 2;
    private static final int REQUEST_CODE_REFER_STARTUP = 3;
    private static final int DELAY_SET_MSG_READ = 2000;

    private XMPPChatServiceAdapter mXmppServiceAdapter;
    private IMConfiguration imConfig;


    /**
     * Per-message update and delete observers keyed by chat _id. getView creates them only on
     * devices older than Android 4.0; they are released in onPause or when their message is
     * deleted.
     */
    private LongSparseArray<ChatMsgObservers> msgContentObservers = new LongSparseArray<ChatMsgObservers>();

    public static final String BROADCAST_FRIENDS_STATUS_CHANGED = "com.solnovio.ttt.contact.friend_status";
    private BroadcastReceiver friendStatusChangedReceiver;

    /**
     * Binding callbacks for XMPPService. The send methods use mXmppServiceAdapter, which exists
     * only after onServiceConnected has run for this bind.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("ChatActivity", "called onServiceConnected()");
            // Wraps the binder for this contact's jabber id and clears the notifications of that
            // conversation.
            mXmppServiceAdapter = new XMPPChatServiceAdapter(
                    IXMPPChatService.Stub.asInterface(service), mJabberId);
            mXmppServiceAdapter.clearNotifications(mJabberId);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();

        // Created with no Looper argument, so it runs on the thread that called onCreate. The
        // loaders hand their rows here, and the content observers below are dispatched here too,
        // which keeps list edits on one thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int addSize;
                List<ChatModel> chats;
                switch (msg.what) {
                    // Rows arrive in ascending date order, and inserting them from last to first
                    // at index 0 keeps that order ahead of the existing rows. Example: messages
                    // [m5, m6] and chats [m2, m3, m4] insert m4, then m3, then m2, giving [m2, m3,
                    // m4, m5, m6].
                    case MSG_LOAD_OLD_DATA:
                        chats = (List<ChatModel>) msg.obj;
                        int oldSize = messages.size();
                        addSize = 0;
                        if (chats != null && chats.size() > 0) {
                            for (int i = chats.size() - 1; i >= 0; i--) {
                                messages.add(0, chats.get(i));
                            }
                            addSize = chats.size();
                        }

                        // A page smaller than pageSize means nothing older is left. With pageSize
                        // 10, a page of 3 sets hasLoadAllData and hides the load-more header; an
                        // empty or null page counts as 0 and does the same.
                        if (addSize < pageSize) {
                            hasLoadAllData = true;
                            footerLoadMore.setVisibility(View.GONE);
                        }
                        notifyAdapter();
                        // Runs only when rows existed before. The list has one header row at
                        // position 0, so in the example above setSelection(3) lands on m4, just
                        // above m5, which had been the top row, instead of the bottom position
                        // that notifyAdapter chose.
                        if (oldSize != 0) {
                            //重新定位
                            lsMsg.setSelection(addSize);
                        }
                        break;
                    // Rows from loadNewMessage have ids beyond the last listed row, so they are
                    // appended at the end.
                    case MSG_LOAD_NEW_DATA:
                        List<ChatModel> newChats = (List<ChatModel>) msg.obj;
                        if (newChats != null && newChats.size() > 0) {
                            messages.addAll(newChats);
                        }
                        notifyAdapter();
                        break;
                    default:
                        break;
                }

                super.handleMessage(msg);
            }
        };
        // Dispatched on mHandler. It expects a URI whose path has at least four segments, the
        // third naming the action and the fourth the chat id; shorter URIs are logged and ignored.
        // A fourth segment that is not a decimal number makes Long.parseLong throw.
        chatMsgObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                List<String> segs = uri.getPathSegments();
                if (segs.size() < 4) {
                    Log.w(TAG, "ContentObserver uri is not correct. uri:" + uri);
                    return;
                }
                String segment = segs.get(1);
                String strAction = segs.get(2);
                long chatId = Long.parseLong(segs.get(3), 10);
                // update re-reads one chat in place, insert runs the incremental load and delete
                // removes the chat; any other action is ignored.
                if ("update".equals(strAction)) {
                    loadUpdatedMessage(chatId);
                } else if ("insert".equals(strAction)) {
                    loadNewMessage();
                } else if ("delete".equals(strAction)) {
                    deleteMessage(chatId);
                }
            }

            @Override
            public void onChange(boolean selfChange) {
                loadNewMessage();
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        // Binds with the jabber id as the intent data; mJabberId comes from onActivityCreated,
        // which runs before onResume. onPause unbinds, so each resume makes a fresh binding and a
        // fresh adapter.
        Intent intent = new Intent(getActivity(), XMPPService.class);
        Uri chatURI = Uri.parse(mJabberId);
        intent.setData(chatURI);
        intent.setAction("com.solnovio.ttt.im.aservice.XMPPService");
        getActivity().bindService(intent, conn, Context.BIND_AUTO_CREATE);

        // mContact was read in onActivityCreated; the input panel is shown only for a friend.
        refreshFriendStatus();
        // For a non-friend, listens for BROADCAST_FRIENDS_STATUS_CHANGED carrying this contact's
        // id under INTENT_USER_ID. Each matching broadcast re-reads the contact. Once the contact
        // is a friend, the input panel appears and the receiver unregisters itself and clears the
        // field, so onPause skips it.
        if (!mContact.isFriend) {
            //没有加好友，则加个广播以触发后面切换至成为好友时切换
            friendStatusChangedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    long contactId = intent.getLongExtra(INTENT_USER_ID, 0);
                    com.solnovio.ttt.utils.Log.d("//", ">>>>>>>>>>> friend status has change. contactId:" + contactId);
                    if (contactId == mUserId) {
                        //更新 friend status
                        mContact = ContactService.getInstance().getContact(context, mUserId);
                        refreshFriendStatus();
                        //如果成为了好友，则注销读取
                        if (mContact.isFriend) {
                            getActivity().unregisterReceiver(friendStatusChangedReceiver);
                            friendStatusChangedReceiver = null;
                        }
                    }
                }
            };
            getActivity().registerReceiver(friendStatusChangedReceiver, new IntentFilter(BROADCAST_FRIENDS_STATUS_CHANGED));
        }


        // On the first resume the list is empty, so the newest page is loaded in the background;
        // on later resumes only rows with an _id beyond the last listed one are fetched.
        if (messages != null && messages.size() > 0) {
            loadNewMessage();
        } else {
            loadOldDate(0);
        }

        // Registered with descendants enabled, so changes notified on URIs beneath this contact's
        // chats URI also reach chatMsgObserver, which reads the action and chat id from them.
        getActivity().getContentResolver()
                .registerContentObserver(ChatProvider.getJidChatsUri(mJabberId),
                        true, chatMsgObserver);
    }

    /**
     * Keeps the input panel visible only while mContact is a friend.
     */
    private void refreshFriendStatus() {
        if (mContact.isFriend) {
            panelInputArea.setVisibility(View.VISIBLE);
        } else {
            panelInputArea.setVisibility(View.GONE);
        }
    }

    /**
     * Undoes the registrations of onResume: it unbinds the service, drops the chat observer and,
     * if it is still held, the friend-status receiver.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unbindService(conn);
        getActivity().getContentResolver().unregisterContentObserver(chatMsgObserver);
        // The field is non-null only while the receiver may still be registered; the catch keeps a
        // failed unregister from stopping the rest of onPause.
        if (friendStatusChangedReceiver != null) {
            try {
                getActivity().unregisterReceiver(friendStatusChangedReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //Android 4.0 以下版本注册了单条消息的观察者，需在此注销
        if (DeviceUtil.isAndroidVersionOlderThan4_0()
                && msgContentObservers != null && msgContentObservers.size() > 0) {
            ChatMsgObservers observers;
            // On pre-4.0 devices every per-message observer made in getView is unregistered and
            // the map is emptied; getView creates them again when rows are drawn.
            for (int i = 0; i < msgContentObservers.size(); i++) {
                observers = msgContentObservers.valueAt(i);
                observers.unregistObservers();
            }
            msgContentObservers.clear();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent. This runs before onActivityCreated, so nothing reached from
        // here reads mContact or mJabberId.
        mContentView = inflater.inflate(R.layout.chat_fragment, null);
        bindView();
        return mContentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        imConfig = SolnoVioApplication.getIMConfig(getActivity());
        imDbHelper = ImDbHelper.getInstance();
        chatDao = imDbHelper.createDao(ChatModel.class);
        contactDao = imDbHelper.createDao(ContactModel.class);
        // The contact id comes from the host activity's intent extra contactId, 0 when absent. If
        // the contact query throws, the activity is finished and mJabberId stays null.
        mUserId = getActivity().getIntent().getLongExtra("contactId", 0);
        try {
            mContact = contactDao.queryForId(mUserId);
        } catch (SQLException e) {
            e.printStackTrace();
            getActivity().finish();
            return;
        }
        mJabberId = imConfig.getJabberId(mUserId);
    }

    /**
     * Finds every control of the list and the input panels and attaches the listeners defined
     * below.
     */
    private void bindView() {
        lsMsg = (ListView) mContentView.findViewById(R.id.lv_msg);
        lsMsg.setOnItemClickListener(onMsgClicked);

        mAdapter = new ChatMsgAdapter();
        // The load-more view is wrapped in a FrameLayout and added as the list's header, so it
        // sits above the oldest message at list position 0 and every message position is shifted
        // by one.
        FrameLayout headerContainer = new FrameLayout(getActivity());
        footerLoadMore = new ListViewFooter(getActivity());
        headerContainer.addView(footerLoadMore);
        lsMsg.addHeaderView(headerContainer);
        lsMsg.setAdapter(mAdapter);

        lsMsg.setOnScrollListener(onScrollListener);

        panelInputArea = (View) mContentView.findViewById(R.id.panelInputArea);
        btnVoiceTextToggle = (Button) mContentView.findViewById(R.id.btnVoiceTextToggle);
        txtMsgInput = (EditText) mContentView.findViewById(R.id.txtMsgInput);
        btnVoiceInput = (Button) mContentView.findViewById(R.id.btnVoiceInput);
        btnPickExpression = (Button) mContentView.findViewById(R.id.btnPickExpression);
        btnAddAttachment = (Button) mContentView.findViewById(R.id.btnAddAttachment);
        btnSendMsg = (Button) mContentView.findViewById(R.id.btnSendMsg);

        panelAttachments = mContentView.findViewById(R.id.panelAttachments);
        btnTakePhoto = (Button) mContentView.findViewById(R.id.btnTakePhoto);
        btnPickPhoto = (Button) mContentView.findViewById(R.id.btnPickPhoto);
        btnReferStartup = (Button) mContentView.findViewById(R.id.btnReferStartup);

        btnVoiceTextToggle.setOnClickListener(onClickBtnVoiceTextToggle);
        btnVoiceInput.setOnTouchListener(onTouchBtnVoiceInput);
        txtMsgInput.setOnTouchListener(onTouchTxtMsgInput);
        txtMsgInput.addTextChangedListener(txtMsgInputWatcher);
        btnSendMsg.setOnClickListener(onClickBtnSendMsg);
        btnAddAttachment.setOnClickListener(onClickBtnAddAttachment);

        btnTakePhoto.setOnClickListener(onClickBtnTakePhoto);
        btnPickPhoto.setOnClickListener(onClickBtnPickPhoto);
        btnReferStartup.setOnClickListener(onClickBtnReferStartup);

        // The attachment panel starts hidden; onClickBtnAddAttachment toggles it.
        panelAttachments.setVisibility(View.GONE);
    }

    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Loads an older page only when the scroll has stopped, the list stacks from the
            // bottom, its first visible position is 0 (the load-more header) and no load is
            // running or finished. The page is requested before the date of the oldest listed row,
            // or with 0, meaning no date bound, when the list is empty.
            if (!hasLoadAllData && !isLoadingOldData && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lsMsg.isStackFromBottom()
                    && lsMsg.getFirstVisiblePosition() == 0) {
                //加载早期消息
                long date = messages.size() > 0 ? messages.get(0).date : 0;
                loadOldDate(date);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    private AdapterView.OnItemClickListener onMsgClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    };

    /**
     * 删除指定消息及其观察者
     */
    private void deleteMessage(long chatId) {
        ChatModel chat;
        // The loop stops at the first match. An id that is not listed leaves the list unchanged,
        // and the observer cleanup and refresh below still run.
        for (int i = 0; i < messages.size(); i++) {
            chat = messages.get(i);
            if (chat._id == chatId) {
                messages.remove(i);
                break;
            }
        }

        //释放消息变化观察者
        ChatMsgObservers observers = msgContentObservers.get(chatId);
        if (observers != null) {
            observers.unregistObservers();
            msgContentObservers.remove(chatId);
        }

        notifyAdapter();
    }

    /**
     * Re-reads one chat through ChatService and swaps it in for the listed row with the same _id.
     * Nothing happens if the chat is gone, the list is empty or the id is not listed.
     */
    private void loadUpdatedMessage(long chatId) {
        ChatModel chat = ChatService.getInstance().getChat(getActivity(), chatId);
        if (chat == null) return;
        if (messages == null || messages.size() == 0) return;
        chat.setMessage(MessageUtils.parserMessage(chat.body));
        ChatModel c;
        for (int i = 0; i < messages.size(); i++) {
            c = messages.get(i);
            if (c._id == chatId) {
                messages.set(i, chat);
                // Only a changed date can break the ascending order, so only then is the list
                // re-sorted. Example: dates [10, 20, 30] where the row at 20 becomes 35 sort to
                // [10, 30, 35].
                if (c.date != chat.date) {
                    Collections.sort(messages, new Comparator<ChatModel>() {
                        @Override
                        public int compare(ChatModel lhs, ChatModel rhs) {
                            return lhs.date < rhs.date ? -1 : (lhs.date == rhs.date ? 0 : 1);
                        }
                    });
                }
                notifyAdapter();
                break;
            }
        }
    }

    /**
     * Fetches this contact's chats that are newer than the last listed row and posts them to
     * mHandler as MSG_LOAD_NEW_DATA. The runnable is run directly, so the query happens on the
     * calling thread, which is the main thread when called from onResume or from chatMsgObserver.
     */
    private void loadNewMessage() {
        final Context ctx = getActivity();
        com.solnovio.ttt.utils.Log.d(TAG, ">>>>>>>>>>> loadNewMessage startup");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // With an empty list the bound is _id > 0. Example: a last listed _id of 42 passes
                // the args [jid, "42"], so only rows 43 and up come back.
                long lastMsgId = 0;
                if (messages != null && messages.size() > 0) {
                    lastMsgId = messages.get(messages.size() - 1)._id;
                }

                String selection = "jid=? and (_id>? )";
                String[] selectionArgs = {imConfig.getJabberId(mUserId), String.valueOf(lastMsgId)};
                // The limit and offset ride inside the sort order string, capping one load at 500
                // rows.
                String sortOrder = "date asc limit 500 offset 0";
                Cursor data = ctx.getContentResolver()
                        .query(ChatProvider.CONTENT_URI, null, selection, selectionArgs, sortOrder);
                if (data != null) {
                    data.moveToFirst();
                    com.solnovio.ttt.utils.Log.d(TAG, ">>>>>>>>>>> loadNewMessage cursor count:" + data.getCount());
                    if (data.getCount() > 0) {
                        ChatModel chat;
                        List<ChatModel> datas = new ArrayList<ChatModel>();
                        for (int i = 0; i < data.getCount(); i++) {
                            chat = ChatModel.fromCursor(data);
                            data.moveToNext();
                            // Rows already listed, for instance by loadOldDate, are skipped, so
                            // this path adds each chat id to the list only once.
                            if (existMsgIds.contains(chat._id)) continue;
                            existMsgIds.add(chat._id);

                            chat.setMessage(MessageUtils.parserMessage(chat.body));
                            if (!chat.hasRead) {
                                //如果收到新消息。立刻设置已经读取。
                                ChatService.getInstance().setChatHasRead(ctx, chat._id);
                            }

                            datas.add(chat);

                            if (chat.date > lastMsgDate) {
                                lastMsgDate = chat.date;
                            }
                        }

                        // Sent only when the cursor had rows; an empty result posts nothing.
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_LOAD_NEW_DATA, datas));
                    }

                    data.close();
                }
            }
        };
        runnable.run();
    }

    /**
     * Loads one page of up to pageSize chats older than date on a new thread and posts them to
     * mHandler; date 0 asks for the newest page.
     */
    private void loadOldDate(final long date) {
        com.solnovio.ttt.utils.Log.d(TAG, ">>>>>>>>>>> loadOldDate startup. date:" + date);
        isLoadingOldData = true;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String selection = "jid=?";
                String[] selectionArgs = {imConfig.getJabberId(mUserId)};
                // Only a positive date adds the bound, and it is a strict less-than on date.
                if (date > 0) {
                    selection += (" and date<" + date);
                }
                // Newest first, so the query returns the pageSize rows just before date; adding
                // each at index 0 below turns them back into ascending order. Example: rows dated
                // 9, 8, 7 become [7, 8, 9].
                String sortOrder = "date desc limit " + pageSize + " offset 0";
                Cursor data = getActivity().getContentResolver()
                        .query(ChatProvider.CONTENT_URI, null, selection, selectionArgs, sortOrder);
                if (data != null) {
                    com.solnovio.ttt.utils.Log.d(TAG, ">>>>>>>>>>> loadOldDate cursor count:" + data.getCount());
                    List<ChatModel> datas = new ArrayList<ChatModel>();

                    ChatModel chat;
                    data.moveToFirst();
                    for (int i = 0; i < data.getCount(); i++) {
                        chat = ChatModel.fromCursor(data);
                        existMsgIds.add(chat._id);
                        chat.setMessage(MessageUtils.parserMessage(chat.body));
                        if (chat.date > lastMsgDate) {
                            lastMsgDate = chat.date;
                        }
                        datas.add(0, chat);
                        data.moveToNext();
                    }

                    // Posted even when the page is empty, so handleMessage sees the short page and
                    // marks the history as fully loaded.
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_LOAD_OLD_DATA, datas));
                    data.close();
                }

                //set messages has read,
                ChatService.getInstance().setUserChatsHasRead(getActivity(), mUserId);
                // Posted after the page message on the same handler, so the flag clears only once
                // handleMessage has added the page; a null cursor still reaches this reset.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        isLoadingOldData = false;
                    }
                });
            }
        };
        new Thread(runnable).start();
    }

    /**
     * 更新消息列表的 Adapter
     */
    private void notifyAdapter() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adapter over messages; positions here are indices into that list and do not count the header
     * row.
     */
    class ChatMsgAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        /**
         * Every refresh goes through here. Each one ends by selecting position messages.size(),
         * which, with the header row, is the newest message, so the list jumps to the bottom after
         * any change.
         */
        @Override
        public void notifyDataSetChanged() {
            // Before layout the list height is 0, so it is estimated as the screen height minus
            // 125 dp.
            int lsHeight = lsMsg.getHeight();
            if (lsHeight == 0) {
                //这个高度只能说是近似
                lsHeight = getResources().getDisplayMetrics().heightPixels - ViewUtils.dp2px(125);
            }
            // When the list is not stacking from the bottom, rows are measured one by one until
            // their summed height passes the list height; the sum is only logged.
            if (!lsMsg.isStackFromBottom()) {//已经在底部了，就无需计算高度
                View listItem;
                int totalHeight = 0;
                for (int i = 0; i < getCount(); i++) {
                    listItem = getView(i, null, lsMsg);
                    listItem.measure(0, 0);
                    totalHeight += listItem.getMeasuredHeight();
                    com.solnovio.ttt.utils.Log.d("//", ">>>>>>>chat msg list height:" + lsHeight + " content total height:" + totalHeight);
                    if (totalHeight > lsHeight) {
                        break;
                    }
                }
            }
            lsMsg.setSelection(messages.size());

            super.notifyDataSetChanged();
        }

        @Override
        public ChatModel getItem(int position) {
            ChatModel model;
            // A position past the end triggers a refresh and yields null, which getView treats as
            // a row with nothing to bind.
            if (position > messages.size()) {
                notifyDataSetChanged();
                model = null;
            } else {
                model = messages.get(position);
            }

            return model;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift whenever rows are inserted at the top.
            return position;
        }

        /**
         * Rows are ChatMsgView instances; each row view receives the whole list and its position,
         * not only its own chat.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            com.solnovio.ttt.utils.Log.d("//", "getView posiztion:" + position);
            if (convertView == null) {
                com.solnovio.ttt.utils.Log.d("//", "getView posiztion:" + position + " new convertview");
                convertView = new ChatMsgView(getActivity());
            }

            ChatModel chat = getItem(position);
            if (chat != null) {
                if (convertView instanceof IChatMessageView) {
                    ((IChatMessageView) convertView).setMessage(messages, position);
                }

                // On devices older than Android 4.0, each drawn chat gets one ChatMsgObservers
                // entry keyed by its _id; later draws of the same chat reuse that entry.
                if (DeviceUtil.isAndroidVersionOlderThan4_0()) {
                    //注册消息变化观察者
                    ChatMsgObservers observers = msgContentObservers.get(chat._id);
                    if (observers == null) {
                        observers = new ChatMsgObservers(chat);
                        msgContentObservers.append(chat._id, observers);
                    }
                }
            }

            return convertView;
        }
    }

    /**
     * 监听消息变化
     */
    private class ChatMsgObservers {
        public ChatModel chat;
        public ContentObserver updateObserver;
        public ContentObserver deleteObserver;

        /**
         * Registers an update observer and a delete observer on the per-chat URIs from
         * ChatProvider, both dispatched on mHandler. The owner must call unregistObservers, as
         * onPause and deleteMessage do.
         */
        public ChatMsgObservers(ChatModel c) {
            chat = c;

            updateObserver = new ContentObserver(mHandler) {
                @Override
                public void onChange(boolean selfChange) {
                    // Re-reads the chat and replaces the listed row with the same _id; unlike
                    // loadUpdatedMessage, it does not re-sort when the date changes.
                    ChatModel updatedChat = ChatService.getInstance().getChat(getActivity(), chat._id);
                    if (updatedChat == null) return;
                    updatedChat.setMessage(MessageUtils.parserMessage(updatedChat.body));
                    ChatModel msg;
                    for (int i = 0; i < messages.size(); i++) {
                        msg = messages.get(i);
                        if (msg._id == chat._id) {
                            messages.set(i, updatedChat);
                            break;
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    super.onChange(selfChange);
                }
            };
            deleteObserver = new ContentObserver(mHandler) {
                @Override
                public void onChange(boolean selfChange) {
                    // Removal and observer cleanup both go through deleteMessage, which
                    // unregisters this object.
                    deleteMessage(chat._id);
                    super.onChange(selfChange);
                }
            };
            Uri updateUri = ChatProvider.getChatUpdateUri(chat._id);
            Uri deleteUri = ChatProvider.getChatDeleteUri(chat._id);
            ContentResolver resolver = getActivity().getContentResolver();
            resolver.registerContentObserver(updateUri, true, updateObserver);
            resolver.registerContentObserver(deleteUri, true, deleteObserver);
        }

        public void unregistObservers() {
            ContentResolver resolver = getActivity().getContentResolver();
            resolver.unregisterContentObserver(updateObserver);
            resolver.unregisterContentObserver(deleteObserver);
        }
    }


    /**
     * Null, empty and whitespace-only text such as "   " is dropped with a warning. Otherwise the
     * text goes out through the service adapter, the input is cleared and the first chat with this
     * contact is reported.
     */
    private void sendTextMsg(String strMsg) {
        if (TextUtils.isEmpty(strMsg) || strMsg.trim().length() == 0) {
            Log.w(TAG, "can not send a blank message.");
            return;
        }

        // Relies on onServiceConnected having run for the current binding; mXmppServiceAdapter is
        // set nowhere else.
        mXmppServiceAdapter.sendTextMessage(mContext, strMsg);
        clearMsgInput();

        statStartChat();
    }


    private void sendVoiceMsg(String voiceFilePath) {
        File file = new File(voiceFilePath);
        // A recording whose length from AudioRecorder.getVoiceLength is under 1000 is not sent;
        // instead a short notice is shown and dismissed 700 ms later.
        if (AudioRecorder.getVoiceLength(20, file) < 1000L) {
            final DialogWaittingProgress waittingProgress = new DialogWaittingProgress(getActivity(), R.style.dialogWaitting);
            waittingProgress.show();// 显示
            waittingProgress.updateInfo("说话时间太短!");
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    waittingProgress.dismiss();
                }
            }, 700);
            return;
        }

        mXmppServiceAdapter.sendVoiceMessage(mContext, voiceFilePath);

        statStartChat();
    }

    /**
     * deleteAfterSend is passed through to the service: true for camera photos written to the
     * cache, false for files picked from the gallery.
     */
    private void sendImage(String imagePath, boolean deleteAfterSend) {
        mXmppServiceAdapter.sendImageMessage(mContext, imagePath, deleteAfterSend);

        statStartChat();
    }

    /**
     * Path the camera was asked to write the last photo to; onActivityResult reads it back.
     */
    private String takePhotoPath = null;

    private void takePhoto() {
        // A random UUID name in the IM cache dir gives each capture its own file.
        takePhotoPath = FileStoreService.getIMCacheDir() + "/" + UUID.randomUUID() + ".jpg";
        Uri mImageUri = Uri.fromFile(new File(takePhotoPath));
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(openCameraIntent, REQUEST_CODE_TAKE_PHOTO);
    }

    private void pickPhoto() {
        ImagePickerUtils.startPickImage(this, REQUEST_CODE_PICK_PHOTO);
    }

    /**
     * Results other than RESULT_OK are logged and return before super is called. A camera result
     * is sent only if the file at takePhotoPath exists, and a gallery result is resolved to a file
     * path and sent only if that file exists. Other request codes, such as the referral, fall to
     * default.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            com.solnovio.ttt.utils.Log.i(TAG, "onActivityResult. requestCode:" + requestCode + " resultCode:" + resultCode);
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_TAKE_PHOTO:
                if (takePhotoPath == null || takePhotoPath.length() == 0) return;
                File photo = new File(takePhotoPath);
                if (!photo.exists()) return;
                sendImage(photo.getAbsolutePath(), true);
                break;
            case REQUEST_CODE_PICK_PHOTO:
                if(data == null || data.getData() == null){
                    com.solnovio.ttt.utils.Log.e(TAG, "onActivityResult. 无法获取从相册选取的图片。");
                    return;
                }
                Uri selectedImage = data.getData();
                String picturePath = ImagePickerUtils.getFilePathFromUri(getActivity(), selectedImage);
                File pickedFile = new File(picturePath);
                if(pickedFile.exists()) {
                    sendImage(picturePath, false);
                } else {
                    com.solnovio.ttt.utils.Log.d(TAG, "发送图片失败，无法加载选取的图片。");
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 发送消息后 清空消息输入框
     */
    private void clearMsgInput() {
        txtMsgInput.setText("");
        showBtnAddAttachment();
    }

    /**
     * 底部面板
     */
    private MsgVoiceRecordPopView vMsgVoiceRecordPopView = null;
    /**
     * Popup and recorder for one hold-to-talk recording; voiceStartRecord creates both, and the
     * popup view is reused across recordings.
     */
    private PopupWindow winVoiceRecord = null;
    private AudioRecorder recorder = null;

    private View.OnClickListener onClickBtnVoiceTextToggle = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Switches between the text field and the hold-to-talk button and swaps the toggle's
            // icon; the attachment panel is hidden either way.
            if (txtMsgInput.getVisibility() == View.VISIBLE) {
                txtMsgInput.setVisibility(View.GONE);
                btnVoiceInput.setVisibility(View.VISIBLE);
                btnVoiceTextToggle.setBackgroundResource(R.drawable.icon_keyboard);

                hidePanelAttachment();
                //hide input method
                InputMethodManager imm = null;
                try {
                    imm = (InputMethodManager) (mContext.getSystemService(Context.INPUT_METHOD_SERVICE));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                imm.hideSoftInputFromWindow(txtMsgInput.getWindowToken(), 0);
            } else {
                btnVoiceInput.setVisibility(View.GONE);
                txtMsgInput.setVisibility(View.VISIBLE);
                txtMsgInput.requestFocus();
                btnVoiceTextToggle.setBackgroundResource(R.drawable.icon_voice);


                hidePanelAttachment();
                // The keyboard is requested 100 ms later, after the field has been made visible
                // and given focus.
                txtMsgInput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //show input method
                        InputMethodManager imm = null;
                        try {
                            imm = (InputMethodManager) (mContext.getSystemService(Context.INPUT_METHOD_SERVICE));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        imm.showSoftInput(txtMsgInput, 0);
                    }
                }, 100);

            }
        }
    };

    private View.OnTouchListener onTouchBtnVoiceInput = new View.OnTouchListener() {

        // Set on the first move outside the button, so that moving back in, and further moves
        // outside, do not cancel again.
        boolean hasMovedSide = false;//记录 如果滑移出去，在滑移回 按钮区域的话，就不再触发 disabledRecord
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Pressing down starts recording. Releasing sends the recording unless a slide out
            // marked it cancelled, in which case only the popup closes, and sliding outside
            // cancels the recorder. Returning false leaves the event to the button as well.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    btnVoiceInput.setText("松开 发送");
                    hasMovedSide = false;
                    voiceStartRecord();
                    break;
                case MotionEvent.ACTION_UP:
                    btnVoiceInput.setText("按住 说话");
                    if (voiceRecordHasCancelled()) {
                        voiceDismissRecordView();
                    } else {
                        voiceFinishedRecord();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The button's bounds are in parent coordinates, while the touch point is
                    // relative to the button, so the point is offset by the button's left and top
                    // before the test. Example: a button at left 100 with width 200 and a touch at
                    // x 250 tests 350, outside 100 to 300.
                    Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    if (!hasMovedSide && !rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        hasMovedSide = true;
                        btnVoiceInput.setText("按住 说话");
                        voiceCancelRecord();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A press taken away (as by Home) sends nothing, like a slide out.
                    btnVoiceInput.setText("按住 说话");
                    voiceCancelRecord();
                    voiceDismissRecordView();
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * 监听 输入框文本的变化
     */
    private TextWatcher txtMsgInputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Non-empty text swaps the attachment button for the send button; clearing the field
            // swaps them back.
            String input = txtMsgInput.getText().toString();
            if (input.length() > 0) {
                if (btnSendMsg.getVisibility() != View.VISIBLE) {
                    showBtnSend();
                }
            } else {
                showBtnAddAttachment();
            }
        }
    };

    /**
     * 点击消息输入框时触发的监听者，用于在消息附件面板开启时，隐藏它，同时开启软键盘
     */
    private View.OnTouchListener onTouchTxtMsgInput = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Acts only when the finger lifts, and returns false so the field still handles the
            // touch and takes focus.
            if(event.getAction()!=MotionEvent.ACTION_UP)return false;
            if (panelAttachments.getVisibility() == View.VISIBLE) {
                hidePanelAttachment();
                txtMsgInput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //show input method
                        InputMethodManager imm = null;
                        try {
                            imm = (InputMethodManager) (mContext.getSystemService(Context.INPUT_METHOD_SERVICE));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        imm.showSoftInput(txtMsgInput, 0);
                    }
                }, 100);
            }
            return false;
        }
    };

    private View.OnClickListener onClickBtnSendMsg = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String strMsg = txtMsgInput.getText().toString();
            sendTextMsg(strMsg);
        }
    };

    private View.OnClickListener onClickBtnAddAttachment = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button's tag holds the current mode. Null or keyboard opens the attachment
            // panel, attachment goes back to the keyboard, and the tag is flipped to match.
            String inputType = (String) btnAddAttachment.getTag();
            if (inputType == null || "keyboard".equals(inputType)) {
                showPanelAttachment();
                btnAddAttachment.setTag("attachment");
            } else if ("attachment".equals(inputType)) {
                showPanelKeyboard();
                btnAddAttachment.setTag("keyboard");
            }
        }
    };

    private View.OnClickListener onClickBtnTakePhoto = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            takePhoto();
        }
    };

    private View.OnClickListener onClickBtnPickPhoto = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pickPhoto();
        }
    };

    private View.OnClickListener onClickBtnReferStartup = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a loaded contact there is nobody to refer a startup to.
            if (mContact == null) {
                return;
            }

            Activity activity = ChatFragment.this.getActivity();
            Intent it = new Intent(activity, ReferStartup2Investor.class);
            User user = new User();
            // The contact is copied into a User and passed as JSON under the investor extra.
            ContactService.getInstance().mixUserWithContact(user, mContact);
            it.putExtra("investor", GSONUtil.getGsonInstence().toJson(user));
            ChatFragment.this.startActivityForResult(it, REQUEST_CODE_REFER_STARTUP);

            statStartChat();
        }
    };

    /**
     * Shows the recording popup and starts a new AudioRecorder writing to a random file in the IM
     * voice dir. A second call while the popup is showing does nothing.
     */
    private void voiceStartRecord() {
        if (winVoiceRecord != null && winVoiceRecord.isShowing()) {
            return;
        }

        if (vMsgVoiceRecordPopView == null) {
            vMsgVoiceRecordPopView = new MsgVoiceRecordPopView(getActivity());
        }
        vMsgVoiceRecordPopView.setRecordState(MsgVoiceRecordPopView.RECORD_STATE_RECORDING);
        int popWidth = vMsgVoiceRecordPopView.getContentWidth();
        int popHeight = vMsgVoiceRecordPopView.getContentHeight();
        winVoiceRecord = new PopupWindow(vMsgVoiceRecordPopView, popWidth, popHeight);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Centres the popup on screen and lifts it by 40 dp. Example: a 1080 by 1920 screen and a
        // 400 by 300 popup give x 340 and y 810 minus 40 dp in pixels.
        winVoiceRecord.showAtLocation(btnVoiceInput, Gravity.NO_GRAVITY, (screenWidth - popWidth) / 2, (screenHeight - popHeight) / 2 - ViewUtils.dp2px(40));
        recorder = new AudioRecorder(getActivity());
        try {
            // If the voice dir cannot be prepared, the popup is marked cancelled and closed and
            // recorder is cleared, so nothing is recording.
            recorder.setSavePath(FileStoreService.getIMDir("voice") + "/" + UUID.randomUUID() + ".ilbc");
        } catch (IOException e) {
            e.printStackTrace();
            com.solnovio.ttt.utils.Log.e(TAG, "无法写入录音文件,无法启动录音");
            vMsgVoiceRecordPopView.setRecordState(MsgVoiceRecordPopView.RECORD_STATE_CANCELLED);
            voiceDismissRecordView();
            recorder = null;
            return;
        }
        // Only the volume callback is used, to drive the popup's level display.
        recorder.setListener(new AudioRecorder.RecordListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onError(String errorInfo) {

            }

            @Override
            public void onVolume(float volume) {
                vMsgVoiceRecordPopView.setRecordVolume(volume);
            }
        });
        recorder.start();
    }

    /**
     * Stops recording and hands the saved file to sendVoiceMsg, which may still reject it as too
     * short; it needs the recorder created by voiceStartRecord.
     */
    public void voiceFinishedRecord() {
        voiceDismissRecordView();
        recorder.stop();
        File recordFile = new File(recorder.getSavePath());
        sendVoiceMsg(recordFile.getAbsolutePath());
    }

    /**
     * While the popup is showing, marks it cancelled, which voiceRecordHasCancelled reads on
     * release, and cancels the recorder; the popup stays up until release.
     */
    private void voiceCancelRecord() {
        if (winVoiceRecord != null && winVoiceRecord.isShowing()) {
            vMsgVoiceRecordPopView.setRecordState(MsgVoiceRecordPopView.RECORD_STATE_CANCELLED);
        }
        if (recorder != null) {
            recorder.cancel();
        }
    }

    /**
     * 记录是否 已经取消
     */
    private boolean voiceRecordHasCancelled() {
        // Reads the state of the popup view, so voiceStartRecord must have created that view
        // first.
        return vMsgVoiceRecordPopView.currentRecordState == MsgVoiceRecordPopView.RECORD_STATE_CANCELLED;
    }

    private void voiceDismissRecordView() {
        if (winVoiceRecord != null && winVoiceRecord.isShowing()) {
            winVoiceRecord.dismiss();
        }
    }

    /**
     * The send button and the add-attachment button share one place; each of these two methods
     * shows one and hides the other.
     */
    private void showBtnSend() {
        if (btnSendMsg.getVisibility() != View.VISIBLE) {
            btnAddAttachment.setVisibility(View.GONE);
            btnSendMsg.setVisibility(View.VISIBLE);
        }
    }

    private void showBtnAddAttachment() {
        if (btnAddAttachment.getVisibility() != View.VISIBLE) {
            btnAddAttachment.setVisibility(View.VISIBLE);
            btnSendMsg.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the attachment button to the keyboard icon, shows the panel and hides the soft
     * keyboard.
     */
    private void showPanelAttachment() {
        btnAddAttachment.setBackgroundResource(R.drawable.icon_keyboard);
        panelAttachments.setVisibility(View.VISIBLE);

        //hide input method
        InputMethodManager imm = null;
        try {
            imm = (InputMethodManager) (mContext.getSystemService(Context.INPUT_METHOD_SERVICE));
        } catch (Exception e) {
            e.printStackTrace();
        }
        imm.hideSoftInputFromWindow(txtMsgInput.getWindowToken(), 0);
    }

    /**
     * Reverses showPanelAttachment: the add icon returns, the panel is hidden, and the field is
     * focused with the keyboard requested.
     */
    private void showPanelKeyboard() {
        btnAddAttachment.setBackgroundResource(R.drawable.icon_add);
        panelAttachments.setVisibility(View.GONE);
        //show input method
        txtMsgInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(txtMsgInput, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hidePanelAttachment() {
        panelAttachments.setVisibility(View.GONE);
    }

    /**
     * Reports an im_chat event with the contact's info only the first time for each contact id in
     * this process. Example: sending twice to contact 7 adds 7 to hasStatContactIds on the first
     * send and returns early on the second.
     */
    private void statStartChat() {
        if (mContact == null || mContact.id == null) {
            return;
        }

        if (hasStatContactIds == null || hasStatContactIds.contains(mContact.id)) {
            return;
        } else {
            hasStatContactIds.add(mContact.id);
        }

        Properties props = new Properties();
        props.put("user_info", StatUtils.buildUserInfo(mContact));
        StatService.trackCustomKVEvent(getActivity(), "im_chat", props);
    }
}
