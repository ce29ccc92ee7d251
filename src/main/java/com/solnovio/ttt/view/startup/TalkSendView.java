/*
 * Shows a pop-up for sending a first meeting request to either a startup or a user, or opens the
 * chat straight away when that contact already exists. The static startTalk entry points check
 * that a phone is bound and decide between chat and pop-up. For the pop-up they create a
 * TalkSendView, fill it with setStartup or setUser plus setCallback, and show it in a
 * FullScreenPopWindow. Whichever of the startup or user fields is set decides what the send button
 * does: POST the note, show a success panel that closes itself after three seconds, write a local
 * IM chat entry and fire a statistics event. The last note sent is cached separately for startups
 * and for users and is restored into the text box the next time.
 */
package com.solnovio.ttt.view.startup;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovio.ttt.SolnoVioApplication;
import com.solnovio.ttt.R;
import com.solnovio.ttt.constant.StatUtils;
import com.solnovio.ttt.controller.im.ChatActivity;
import com.solnovio.ttt.im.config.IMConfiguration;
import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.model.message.Message;
import com.solnovio.ttt.im.model.message.msgbody.RequestHelloMsgBody;
import com.solnovio.ttt.im.model.message.msgbody.RequestIntroMsgBody;
import com.solnovio.ttt.im.service.ChatService;
import com.solnovio.ttt.im.service.ContactService;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.BaseRequest;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.ProgressBarResponseHandler;
import com.solnovio.ttt.net.request.GetRequest;
import com.solnovio.ttt.net.request.PostIntrosReq;
import com.solnovio.ttt.net.request.ReqPostHellos;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.service.CacheService;
import com.solnovio.ttt.service.PreferService;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.utils.ToastUtil;
import com.solnovio.ttt.view.common.FullScreenPopWindow;
import com.google.gson.JsonElement;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.stat.StatService;

import java.util.Properties;
import java.util.UUID;

/**
 * Holds one request target in either startup or user; onClickBtnSend checks startup first, so if
 * both were set the startup path would win.
 */
public class TalkSendView extends FrameLayout {


    /**
     * Public so the static startTalk helpers can reach txtNote to focus it; panelSend and
     * panelSucceed swap visibility after a successful send.
     */
    public ViewGroup panelSend;
    public ViewGroup panelSucceed;
    /**
     * Three seconds after a successful send, performClick is called on this view, so the dialog is
     * dismissed exactly as a user tap would dismiss it.
     */
    public View btnClose;
    public ImageView imgPhoto;
    public TextView lbName;
    public EditText txtNote;
    public Button btnSend;

    /**
     * If neither startup nor user is set, the send button does nothing beyond the empty-note
     * check.
     */
    private Startup startup;
    private User user;
    /**
     * Run after a successful send, after the IM entry is written and before the statistics event.
     */
    private Runnable callback;

    /**
     * A null operatorIds is read as a partly loaded startup, so the full record is fetched from
     * /startups/{id} and the talk continues in the success handler with the parsed copy; an empty
     * but non-null list skips the fetch.
     */
    public static void startTalk(final Context ctx, Startup startup, final View parentView, final Runnable callback) {

        if ( startup.operatorIds == null ) {

            NetworkManager.startQuery(new GetRequest("/startups/" + String.valueOf(startup.id), null),
                    new ProgressBarResponseHandler(ctx,null,null,0L) {
                        @Override
                        public boolean onSuccessJson(JsonElement response) {
                            Startup s = GSONUtil.getGsonInstence().fromJson(response, Startup.class);
                            startTalkStartup(ctx, s, parentView, callback);
                            return false;
                        }
                    });

        } else {
            startTalkStartup(ctx,startup,parentView,callback);
        }


    }


        /**
         * Nothing happens unless checkHasBindPhone returns true. whichIsFriendsStartup maps the
         * operator ids to a contact id: a positive id opens that chat, while null, zero or a
         * negative id opens the send pop-up instead.
         */
        private static void startTalkStartup(final Context ctx, Startup startup, final View parentView, final Runnable callback) {

            if ( AccountService.getInstance().checkHasBindPhone(ctx)) {

                Long contactId = ContactService.getInstance().whichIsFriendsStartup(ctx, startup.operatorIds);
                if ( contactId != null && contactId > 0) { // jump to chat activity
                    ChatActivity.startChat(ctx, contactId);
                } else { // jump to dlg
                    final TalkSendView dv = new TalkSendView(ctx);
                    dv.setStartup(startup);
                    dv.setCallback(callback);
                    final FullScreenPopWindow pw = new FullScreenPopWindow(dv);
                    pw.show(parentView);
                    // The 500 ms delay lets the pop-up lay out before update() and focusing the
                    // note, so the soft keyboard is requested for an EditText that is already
                    // shown; any exception from the input manager is printed and otherwise
                    // ignored.
                    dv.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pw.update();
                            dv.txtNote.requestFocus();

                            try {
                                InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(dv.txtNote, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 500);
                }
            }

        }

    /**
     * Same flow for a user, without a prior fetch: an existing friend opens ChatActivity with the
     * user id as the contactId extra, otherwise the same pop-up with the delayed keyboard is
     * shown.
     */
    public static void startTalk(final Context ctx, User user, final View parentView, final Runnable callback) {

        if (AccountService.getInstance().checkHasBindPhone(ctx)) {

            boolean isFriend = ContactService.getInstance().isFriend(ctx, user.id);
            if (isFriend) { //jump to chat activity
                Intent chatIntent = new Intent(ctx, ChatActivity.class);
                chatIntent.putExtra("contactId", user.id);
                ctx.startActivity(chatIntent);
            } else { // jump to dlg
                final TalkSendView dv = new TalkSendView(ctx);
                dv.setUser(user);
                dv.setCallback(callback);
                final FullScreenPopWindow pw = new FullScreenPopWindow(dv);
                pw.show(parentView);
                dv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pw.update();
                        dv.txtNote.requestFocus();

                        try {
                            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(dv.txtNote, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 500);

            }
        }
    }

    /**
     * Every constructor calls init, so the view works whether it is built in code or inflated from
     * XML.
     */
    public TalkSendView(Context context) {
        super(context);
        init();
    }

    public TalkSendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TalkSendView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflates talk_send into this FrameLayout and binds the children. onClickBtnSend is a field
     * initialiser, which runs right after super() and before init, so the listener is already set
     * when it is attached here.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.talk_send, this);
        panelSend = (ViewGroup) findViewById(R.id.panelSend);
        panelSucceed  = (ViewGroup) findViewById(R.id.panelSucceed);
        btnClose = findViewById(R.id.btnClose);
        imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
        lbName = (TextView) findViewById(R.id.lbName);
        txtNote = (EditText) findViewById(R.id.txtNote);
        btnSend = (Button) findViewById(R.id.btnSend);
        btnSend.setOnClickListener(onClickBtnSend);
    }


    /**
     * Shows the startup logo and name, then prefills the note with the last text sent to any
     * startup and puts the cursor at its end; with no cached text the box keeps its layout
     * content.
     */
    public void setStartup(Startup startup) {
        this.startup = startup;
        ImageLoader.getInstance().displayImage(MediaUtils.logom(startup.logo), imgPhoto, ImageLoaderUtils.getStartupLogoCircleBorderOptions());
        lbName.setText(startup.name);

        String strCache = null;
        if ( startup!= null) {
            strCache = CacheService.getInstance().getCache(getContext(), "startup_intro_default_note");
        }
        if ( strCache != null) {
            txtNote.setText(strCache);
            txtNote.setSelection(strCache.length());
        }
    }

    /**
     * Same as setStartup but uses its own cache key, so greetings to users and requests to
     * startups do not overwrite each other's saved note.
     */
    public void setUser(User user) {
        this.user = user;
        ImageLoader.getInstance().displayImage(MediaUtils.logom(user.photo), imgPhoto, ImageLoaderUtils.getUserPhotoCircleBorderOptions());
        lbName.setText(user.name);

        String strCache = null;
        if ( user != null ) {
            strCache = CacheService.getInstance().getCache(getContext(), "user_say_hello_default_note");
        }
        if ( strCache != null ) {
            txtNote.setText(strCache);
            txtNote.setSelection(strCache.length());
        }
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    View.OnClickListener onClickBtnSend = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // A null getText is treated like an empty string, so both reach the toast below; a
            // note of only spaces has a length above zero and is sent.
            String note = (txtNote.getText() == null) ?  "" : txtNote.getText().toString();
            if ( note.length() == 0) {
                ToastUtil.showToast(getContext(), "请输入约谈内容。");
                return;
            }
            if ( startup != null ) {
                // A startup needs at least one operator id before anything is cached or sent,
                // because the IM entry is addressed to an operator.
                if ( startup.operatorIds == null || startup.operatorIds.size()==0 ) {
                    ToastUtil.showLongToast(getContext(), "没有找到项目管理员。");
                    return;
                }
                // The note is cached before the request, so it is remembered even if the POST
                // fails.
                CacheService.getInstance().putCache(getContext(),"startup_intro_default_note",note);

                PostIntrosReq req = new PostIntrosReq();
                req.startupId = startup.id;
                req.note = note;
                NetworkManager.startQuery(req,
                        new ProgressBarResponseHandler(getContext(), "提交中...", null,0L) {
                            @Override
                            public boolean onSuccessJson(JsonElement response) {

                                panelSend.setVisibility(GONE);
                                panelSucceed.setVisibility(VISIBLE);
                                // After three seconds the close button is clicked
                                // programmatically, closing the dialog automatically after the
                                // success panel has been shown.
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnClose.performClick();
                                    }
                                }, 3000);
                                // The local intro counter and the set of requested startup ids are
                                // updated inside try/catch, so an exception there only prints a
                                // stack trace, and the IM entry, callback and statistics still
                                // run.
                                try {
                                    AccountService.getInstance().me.statistic.intro = AccountService.getInstance().me.statistic.intro + 1;
                                    PreferService.getInstance().introsStartupIds.add(startup.id);

                                } catch ( Exception exp ) {
                                    exp.printStackTrace();
                                }
                                // The IM chat entry is written only after the server has accepted
                                // the request.
                                putRequestIntroIntoIm(note);
                                if (callback != null) callback.run();

                                // 统计约谈事件
                                Properties p = new Properties();
                                // Records the startup summary from StatUtils under the
                                // intro_startup event.
                                p.put("startup_info", StatUtils.buildStartupInfo(startup));
                                StatService.trackCustomKVEvent(context, "intro_startup", p);

                                return false;
                            }

                            // Shows the server's message as a long toast, then leaves the rest of
                            // the handling to the base handler.
                            @Override
                            public boolean onFailure(int code, String msg) {
                                ToastUtil.showLongToast(getContext(),msg);
                                return super.onFailure(code, msg);
                            }
                        });
            } else if ( user != null) {

                // Cached before the request, as in the startup branch.
                CacheService.getInstance().putCache(getContext(),"user_say_hello_default_note", note);

                ReqPostHellos req = new ReqPostHellos();
                req.userId = user.id;
                req.message = note;
                NetworkManager.startQuery(req,
                        new ProgressBarResponseHandler(getContext(), "提交中...", null, 0L) {
                            @Override
                            public boolean onSuccessJson(JsonElement response) {

                                panelSend.setVisibility(GONE);
                                panelSucceed.setVisibility(VISIBLE);
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnClose.performClick();
                                    }
                                }, 3000);

                                // Unlike the startup branch, no local counters are updated here
                                // before the IM entry and callback.
                                putRequestHelloIntoIm(note);
                                if (callback != null) callback.run();

                                //统计用户间打招呼事件
                                Properties p = new Properties();
                                // Records the user summary from StatUtils under the intro_user
                                // event.
                                p.put("user_info", StatUtils.buildUserInfo(user));
                                StatService.trackCustomKVEvent(context, "intro_user", p);

                                return false;
                            }

                            @Override
                            public boolean onFailure(int code, String msg) {
                                ToastUtil.showLongToast(getContext(), msg);
                                return super.onFailure(code, msg);
                            }
                        });
            }
        }
    };

    /**
     * Builds an outgoing intro message and needs the operator's user record first. That record
     * comes through a cache handler whose lifetime is 86400000 ms, one day. On success the
     * operator is saved as a contact if missing, and a ChatModel marked outgoing and sent or read
     * is added to the chat store.
     */
    private void putRequestIntroIntoIm(String note) {

        RequestIntroMsgBody msgBody = new RequestIntroMsgBody();
        msgBody.title = "你对项目“" + startup.name + "”发起了约谈";
        msgBody.desc = note;
        msgBody.reqId = 0L;
        msgBody.actTitle = "";
        msgBody.result = "";

        if ( startup.operatorIds == null || startup.operatorIds.size()==0 ) {
            ToastUtil.showLongToast(getContext(),"没有找到项目管理员");
        }

        // Only the first operator in the list receives the local chat entry.
        long operationId = startup.operatorIds.get(0).longValue();
        BaseRequest request = new GetRequest("/users/" + operationId, null);
        NetworkManager.startQuery(request,
                new CacheJsonResponseHandler(getContext(), null, request.getUrl(), 86400000L) {
                    @Override
                    public boolean onSuccessJson(JsonElement response, boolean isCachedResponse) {
                        // Returns true only when the user record came from the cache and parsed; a
                        // fresh network response or a null parse returns false.
                        boolean isHandlerFinish = false;
                        User entity = GSONUtil.getGsonInstence().fromJson(response, User.class);
                        if ( entity!= null) {
                            if (!ContactService.getInstance().isContactExist(getContext(), entity.id)) {
                                ContactService.getInstance().saveUserAsContact(getContext(), entity, false);
                            }
                            Message msg = new Message();
                            IMConfiguration config = SolnoVioApplication.getIMConfig(getContext());
                            msg.to = config.getJabberId(entity.id);
                            msg.creator = config.jid;
                            // A random UUID gives each locally created message its own id.
                            msg.uuid = UUID.randomUUID().toString();
                            msg._notification = "你发起了一个约谈请求";
                            msg.setMsgBody(msgBody);
                            ChatModel chat = ChatModel.buildFromMessage(msg, ChatModel.Direction.OutGoing, ChatModel.DeliveryStatus.DSSendOrRead, true);
                            ChatService.getInstance().addChatMessage(getContext(), chat);

                            if (isCachedResponse) {
                                isHandlerFinish = true;
                            }
                        }
                        return isHandlerFinish;
                    }
                });
    }

    /**
     * Unlike the intro path, the user object is already at hand, so the contact is saved and the
     * chat entry added at once, without a network lookup.
     */
    private void putRequestHelloIntoIm(String note) {
        if (!ContactService.getInstance().isContactExist(getContext(), user.id)) {
            ContactService.getInstance().saveUserAsContact(getContext(), user, false); // add to  contact
        }

        RequestHelloMsgBody msgBody = new RequestHelloMsgBody();
        msgBody.title = "你发起了约谈";
        msgBody.desc = note;
        msgBody.reqId = 0L;
        msgBody.actTitle = "";
        msgBody.result = "";

        Message msg = new Message();
        IMConfiguration config = SolnoVioApplication.getIMConfig(getContext());
        // The recipient address is derived from the user id through the IM configuration, and the
        // creator is this account's own jid.
        msg.to = config.getJabberId(user.id);
        msg.creator = config.jid;
        msg.uuid = UUID.randomUUID().toString();
        msg._notification = "你发起了一个约谈请求";
        msg.setMsgBody(msgBody);
        ChatModel chat = ChatModel.buildFromMessage(msg, ChatModel.Direction.OutGoing, ChatModel.DeliveryStatus.DSSendOrRead, true);
        ChatService.getInstance().addChatMessage(getContext(), chat);
    }


}
