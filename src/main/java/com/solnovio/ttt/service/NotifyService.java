/*
 * Keeps the local notification table in step with the server and turns some notifications into
 * incoming chat messages. getNewNotificationFromServer fetches notifications newer than a stored
 * timestamp and updates the read flag of rows already stored. For each new one it runs
 * processNotif, then insertToIm (which relies on buildMsgBody), marks the row hidden when a chat
 * message was made, and then saves it. The list queries return only rows that are not hidden,
 * newest first. auditNotification sends a decision and copies the server's result onto the stored
 * row, and addContact builds on it to accept a contact request; database writes are wrapped in
 * EvcDbHelper.WRITE_LOACK.
 */
package com.solnovio.ttt.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.solnovio.ttt.SolnoVioApplication;
import com.solnovio.ttt.db.EvcDbHelper;
import com.solnovio.ttt.im.config.IMConfiguration;
import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.model.ContactModel;
import com.solnovio.ttt.im.model.message.Message;
import com.solnovio.ttt.im.model.message.msgbody.MsgBody;
import com.solnovio.ttt.im.model.message.msgbody.MsgBodySystemNotification;
import com.solnovio.ttt.im.model.message.msgbody.RequestHelloMsgBody;
import com.solnovio.ttt.im.model.message.msgbody.RequestIntroMsgBody;
import com.solnovio.ttt.im.model.message.msgbody.RequestMsgBody;
import com.solnovio.ttt.im.model.message.msgbody.RequestPlanApplyMsgBody;
import com.solnovio.ttt.im.model.message.msgbody.RequestReferMsgBody;
import com.solnovio.ttt.im.service.ChatService;
import com.solnovio.ttt.im.service.ContactService;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.Notification;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.HttpJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.UiSafeHttpResponseHandler;
import com.solnovio.ttt.net.request.GetNotifications;
import com.solnovio.ttt.net.request.NotificationAudit;
import com.solnovio.ttt.net.request.NotificationContactReq;
import com.solnovio.ttt.utils.ConfigUtil;
import com.solnovio.ttt.utils.FileUtils;
import com.solnovio.ttt.utils.GSONUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class NotifyService {
    public static final String TAG = "Notification";

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static NotifyService instance;

    /**
     * Map from key to action config, parsed from the JSON asset; it stays null until a load
     * succeeds, so a failed load is tried again on the next getConfig call.
     */
    private HashMap<String, NotificationActionConfig> config;

    /**
     * One entry of the asset map: an entity key plus the actions shown on the left and right.
     */
    public static class NotificationActionConfig {
        public String entityKey;
        public NotificationAction left;
        public NotificationAction right;
    }

    public static class NotificationAction {
        public String key;
        public String title;
        public String action;
        public String icon;
        public boolean canDisable;
        public String userInfo;
    }

    public static NotifyService getInstance() {
        if (instance == null) {
            instance = new NotifyService();
        }
        return instance;
    }

    /**
     * Returns the action config for key, reading the asset only the first time; it returns null
     * both when the asset could not be read or parsed and when the key is absent.
     */
    public NotificationActionConfig getConfig(Context context, String key) {
        if (config == null) {
            InputStream is = null;
            try {
                is = context.getApplicationContext().getAssets().open("notificationActionConfig.json");
                this.config = GSONUtil.getGsonInstence().fromJson(new InputStreamReader(is),
                        new TypeToken<HashMap<String, NotificationActionConfig>>(){}.getType());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on success and on failure, so the asset stream is closed even when parsing
                // throws.
                FileUtils.closeQuietly(is);
            }
        }
        if (config == null) {
            Log.e(TAG, "can not read notification config");
            return null;
        }

        return config.get(key);
    }

    /**
     * Looks a notification up by primary key; a missing row and a SQLException both give null.
     */
    public Notification getNotification(Context ctx, long notifId) {
        Context appCtx = ctx.getApplicationContext();
        EvcDbHelper dbHelper = EvcDbHelper.getInstance();
        Dao<Notification, Long> notifDao = dbHelper.createDao(Notification.class);
        Notification notification = null;
        try {
            notification = notifDao.queryForId(notifId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return notification;
    }

    /**
     * Returns the newest notification that is not hidden, or null when there is none or the query
     * fails.
     */
    public Notification getLastNotifications(Context context) {
        EvcDbHelper dbHelper = EvcDbHelper.getInstance();
        Dao<Notification, Long> notifDao = dbHelper.createDao(Notification.class);

        try {
            QueryBuilder<Notification, Long> queryBuilder = notifDao.queryBuilder().offset(0L)
                    .limit(1L).orderBy("time", false);
            queryBuilder.where().eq("hidden", false);
            List<Notification> notifications = queryBuilder.query();
            if (notifications != null && notifications.size() > 0) {
                return notifications.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Pages through visible notifications, newest first. Page numbers start at 1, so page 3 with
     * pageSize 10 gives offset 20; a page or size of zero or less falls back to 1 and 10. Returns
     * null if the query throws.
     */
    public List<Notification> getNotifications(Context context, int page, int pageSize) {
        if (page <= 0) page = 1;
        if (pageSize <= 0) pageSize = 10;
        int offset = pageSize * (page - 1);

        Context ctx = context.getApplicationContext();
        EvcDbHelper dbHelper = EvcDbHelper.getInstance();
        Dao<Notification, Long> notifDao = dbHelper.createDao(Notification.class);

        List<Notification> notifications = null;
        try {
            QueryBuilder<Notification, Long> queryBuilder = notifDao.queryBuilder().offset((long)offset)
                    .limit((long)pageSize).orderBy("time", false);
            queryBuilder.where().eq("hidden", false);
            notifications = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return notifications;
    }

    /**
     * Marks every unread row as read with one raw UPDATE and returns the number of rows changed,
     * or 0 if the update throws. The read column is compared as 0 and 1.
     */
    public int setAllNotificationHasRead(Context ctx) {
        Context appCtx = ctx.getApplicationContext();
        EvcDbHelper dbHelper = EvcDbHelper.getInstance();
        Dao<Notification, Long> notifDao = dbHelper.createDao(Notification.class);
        int result = 0;
        synchronized (EvcDbHelper.WRITE_LOACK) {
            try {
                result = notifDao.updateRaw("UPDATE notification SET read=? where read=?",
                        String.valueOf(1), String.valueOf(0));
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Loads the stored notification first, so the overload below gets a null notification when the
     * id is not in the database.
     */
    public void addContact(final Context ctx, long notifId, final UiSafeHttpResponseHandler handler) {
        Notification notif = getNotification(ctx, notifId);
        this.addContact(ctx, notif, handler);
    }

    /**
     * Accepts the request through auditNotification. On success it sends a fixed text message to
     * the requesting user, fetches that user's profile and saves it as a contact. Failures of the
     * audit call are forwarded to handler.
     */
    public void addContact(Context context, final Notification notification, final UiSafeHttpResponseHandler handler) {
        final Context appCtx = context.getApplicationContext();
        auditNotification(appCtx, notification.id, Const.Audit.Accepted, new UiSafeHttpJsonResponseHandler(appCtx) {
            @Override
            public boolean onSuccessJson(JsonElement response) {
                if (notification.user != null) {
                    ChatService.getInstance().sendTextMessage(appCtx, notification.user.id, "我已添加你为好友，现在可以聊天了.");
                    // The caller's handler is passed into this wrapper, so the profile request's
                    // outcome is the one tied to handler on this path.
                    ContactService.getInstance().getUserInfoFromServer(appCtx, notification.user.id, new UiSafeHttpJsonResponseHandler(appCtx, handler) {
                        @Override
                        public boolean onSuccessJson(JsonElement response) {
                            User user = GSONUtil.getGsonInstence().fromJson(response, User.class);
                            ContactService contactService = ContactService.getInstance();
                            ContactModel contactModel = new ContactModel();
                            contactService.fillWithUser(contactModel, user);
                            contactService.saveOrUpdateContactToDb(appCtx, contactModel);
                            return false;
                        }
                    });
                }
                else {
                    // This branch runs only when user is null, so Gson serialises it as the
                    // literal "null" and those bytes are passed to the caller as the success
                    // payload.
                    String s = GSONUtil.getGsonInstence().toJson(notification.user);
                    handler.trigSuccess(s.getBytes());
                }
                return false;
            }

            @Override
            public boolean onFailure(int statusCode, String errorInfo) {
                handler.trigFailure(statusCode, errorInfo);
                return super.onFailure(statusCode, errorInfo);
            }
        });
    }

    /**
     * Sends a contact request for the notification id, passing the caller's handler straight to
     * the network layer; nothing is stored locally.
     */
    public void contact(Context context, long notifId, UiSafeHttpResponseHandler handler) {
        Context ctx = context.getApplicationContext();
        NotificationContactReq request = new NotificationContactReq();
        request.notificationId = notifId;

        NetworkManager.startQuery(request, handler);
    }

    /**
     * Sends the audit decision for one notification. On success it copies the server's "result"
     * string onto the stored row, if that row exists.
     */
    public void auditNotification(Context context, final long notifId, Const.Audit audit, final UiSafeHttpResponseHandler handler) {
        final Context appContext = context.getApplicationContext();
        NotificationAudit request = new NotificationAudit();
        request.notificationId = notifId;
        request.audit = audit;

        NetworkManager.startQuery(request, new UiSafeHttpJsonResponseHandler(appContext, handler) {
            @Override
            public boolean onSuccessJson(JsonElement res) {
                JsonObject response = res.getAsJsonObject();
                EvcDbHelper dbHelper = EvcDbHelper.getInstance();
                Dao<Notification, Long> notifDao = dbHelper.createDao(Notification.class);
                try {
                    Notification notif = notifDao.queryForId(notifId);
                    if (notif != null) {
                        // A reply without a "result" field throws here; the catch below only logs
                        // it, so the row stays unchanged.
                        notif.result = response.get("result").getAsString();
                        synchronized (EvcDbHelper.WRITE_LOACK) {
                            notifDao.update(notif);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
    }

    /**
     * Timestamp in milliseconds sent as "since"; while it is 0 it is read from the
     * "last_get_notif" config value.
     */
    public long lastGetNotifFromServer = 0;
    public void getNewNotificationFromServer(Context context) {
        Context ctx = context.getApplicationContext();
        // Taken before the request is sent, so the next "since" also covers notifications created
        // while this request was in flight.
        final long currentTime = System.currentTimeMillis();
        if (lastGetNotifFromServer == 0) {
            lastGetNotifFromServer = ConfigUtil.getLongConfig("last_get_notif", 0);
        }
        GetNotifications query = new GetNotifications();
        query.page = 1;
        query.since = lastGetNotifFromServer;

        NetworkManager.startQuery(query, new HttpJsonResponseHandler() {
           @Override
           public boolean onSuccessJson(JsonElement res) {
               JsonObject response = res.getAsJsonObject();
               int count = response.get("count").getAsInt();
               // A count of zero ends the work early and leaves the stored timestamp unchanged.
               if (count == 0) {
                   return false;
               }
               JsonElement data = response.getAsJsonArray("data");
               List<Notification> notifications = GSONUtil.getGsonInstence().fromJson(data, new TypeToken<ArrayList<Notification>>() {
               }.getType());
               if (notifications == null || notifications.size() == 0) {
                   return false;
               }

               EvcDbHelper dbHelper = EvcDbHelper.getInstance();
               Dao<Notification, Long> notifDao = dbHelper.createDao(Notification.class);

               for (Notification notif : notifications) {
                   Notification existOne = null;
                   try {
                       existOne = notifDao.queryForId(notif.id);
                   } catch (SQLException e) {
                       e.printStackTrace();
                   }
                   // Rows already stored only take over the server's read flag and are written
                   // only when that flag differs; they are not processed again or turned into chat
                   // messages.
                   if (existOne != null) {
                       if (existOne.read != notif.read) {
                           existOne.read = notif.read;
                           try {
                               synchronized (EvcDbHelper.WRITE_LOACK) {
                                   notifDao.update(existOne);
                               }
                           } catch (SQLException e) {
                               e.printStackTrace();
                           }
                       }
                       continue;
                   }

                   notif.afterQuery();

                   // Runs before insertToIm so that for AcceptTalk the sender is already saved as
                   // a friend; insertToIm then finds that contact and does not create a non-friend
                   // one.
                   processNotif(getContext(), notif);

                   ChatModel chatModel = insertToIm(getContext(), notif);
                   // A notification that became a chat message is stored hidden, so
                   // getNotifications and getLastNotifications skip it.
                   if (chatModel != null) {
                       notif.hidden = true;
                   }

                   notif.beforeSave();
                   synchronized (EvcDbHelper.WRITE_LOACK) {
                       try {
                           notifDao.create(notif);
                       } catch (SQLException e) {
                           e.printStackTrace();
                       }
                   }
               }
               // Saved only after every notification in the page has been handled; a reply that
               // throws before this point keeps the old timestamp.
               ConfigUtil.setConfig("last_get_notif", currentTime, true);
               return false;
           }
        });
    }

    /**
     * Only AcceptTalk has an effect: the sender becomes a friend contact, either by saving a new
     * contact or by setting isFriend on an existing one. A broadcast with the user id is sent only
     * when that friend status actually changed.
     */
    private void processNotif(Context ctx, Notification notif) {
        switch (notif.type) {
            case AcceptTalk:
                if (notif.user != null) {
                    ContactModel contact = ContactService.getInstance().getContact(ctx, notif.user.id);
                    boolean isFriendStatChanged = false;
                    if (contact == null) {
                        isFriendStatChanged = true;
                        ContactService.getInstance().saveUserAsContact(ctx, notif.user, true);
                    }
                    else if (!contact.isFriend) {
                        isFriendStatChanged = true;
                        contact.isFriend = true;
                        ContactService.getInstance().saveOrUpdateContactToDb(ctx, contact);
                    }
                    if (isFriendStatChanged) {
                        Intent intent = new Intent("com.solnovio.ttt.contact.friend_status");
                        intent.putExtra("userId", notif.user.id);
                        ctx.sendBroadcast(intent);
                    }
                }
                break;
        }
    }

    /**
     * Turns a notification with no result yet into an incoming chat message from its user and
     * returns that message, or null when a result is already set or buildMsgBody returns null. It
     * creates a non-friend contact for a sender who is not yet stored.
     */
    public ChatModel insertToIm(Context context, Notification notif) {
        ChatModel chatModel = null;
        if ((notif.result != null && notif.result.length() > 0) == false) {
            MsgBody msgBody = buildMsgBody(context, notif);
            if (msgBody != null) {
                User user = notif.user;
                AccountService accountService = AccountService.getInstance();
                final IMConfiguration imConfig = SolnoVioApplication.getIMConfig(context);
                Message message = new Message();
                message.setMsgBody(msgBody);
                // The message is addressed from the notification's user to the signed-in account,
                // both given as jabber ids from the IM config.
                message.to = imConfig.getJabberId(accountService.userId);
                message.creator = imConfig.getJabberId(notif.user.id);
                message.uuid = UUID.randomUUID().toString();
                if (msgBody instanceof MsgBodySystemNotification) {
                    message._notification = ((MsgBodySystemNotification)msgBody).notification;
                }

                chatModel = new ChatModel();
                chatModel.setMessage(message);
                chatModel.jid = message.creator;
                // The chat entry takes the notification's time and read state, so it sorts and
                // shows as unread the same way the notification did.
                chatModel.date = notif.time;
                chatModel.direction = ChatModel.Direction.Incoming;
                chatModel.deliveryStatus = ChatModel.DeliveryStatus.DSSendOrRead;

                chatModel.hasRead = notif.read;
                if (!TextUtils.isEmpty(notif.result)) {
                    chatModel.hasRead = true;
                }

                ContactService contactService = ContactService.getInstance();
                ContactModel contactModel = contactService.getContact(context, user.id);
                if (contactModel == null) {
                    contactModel = new ContactModel();
                    contactService.fillWithUser(contactModel, user);
                    contactModel.isFriend = false;
                    contactService.createContactToDB(context, contactModel);
                }

                ChatService.getInstance().addChatMessage(context, chatModel);
            }
        }

        return chatModel;
    }

    /**
     * Chooses the message body by notification type. Intro, hello and plan-apply requests get a
     * request body with an accept action, StartupRefered gets a refer body filled from the startup
     * when one is present, and PlanAudit and AcceptTalk get a plain system notification. Any other
     * type returns null.
     */
    private MsgBody buildMsgBody(Context context, Notification notif) {
        MsgBody msgBody = null;

        if (notif.type == Const.NotifyType.IntroApply || notif.type == Const.NotifyType.HelloApply
                || notif.type == Const.NotifyType.PlanApply) {
            RequestMsgBody msg = null;
            if (notif.type == Const.NotifyType.IntroApply) {
                msg = new RequestIntroMsgBody();
                msgBody = msg;
                msg.title = "约谈请求";
            }
            else if (notif.type == Const.NotifyType.HelloApply) {
                msg = new RequestHelloMsgBody();
                msgBody = msg;
                msg.title = "约谈请求";
            }
            else {
                msg = new RequestPlanApplyMsgBody();
                msgBody = msg;
                msg.title = "项目查阅请求";
            }

            msg.desc = notif.message;
            msg.reqId = notif.id;
            msg.actTitle = "接受";
            msg.result = notif.result;
        }
        else if (notif.type == Const.NotifyType.StartupRefered) {
            RequestReferMsgBody m = new RequestReferMsgBody();
            msgBody = m;
            m.title = "向你提交一个项目";
            m.desc = notif.message;
            m.reqId = notif.id;
            m.actTitle = "立即约谈";
            m.result = notif.result;
            if (notif.startup != null) {
                m.thumb = notif.startup.logo;
                m.subtitle = notif.startup.name;
                m.subdesc = notif.startup.concept;
                m.url = "http://www.venturehub.example/startups/" + notif.startup.id;
            }
        }
        else if (notif.type == Const.NotifyType.PlanAudit || notif.type == Const.NotifyType.AcceptTalk) {
            MsgBodySystemNotification msg = new MsgBodySystemNotification();
            msgBody = msg;
            msg.notification = notif.title;
        }

        return msgBody;
    }
}
