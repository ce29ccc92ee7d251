/*
 * Exposes the chat table through a content provider. Queries, inserts, updates and deletes all run
 * on the ImDbHelper database, and the write steps are serialized on ImDbHelper.WRITE_LOACK. Only
 * chat and chat/# are routed. The insert, update, delete and jidchats URIs are built only to be
 * notified, so observers can follow changes to one row or to one contact's jid. Insert escapes the
 * body through MessageUtils and, for unread incoming messages, raises a stored newMsgCount and
 * announces the new value. An update can skip all notifications through a flag placed in its
 * values.
 */
package com.solnovio.ttt.im.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.solnovio.ttt.im.db.ImDbHelper;
import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.util.MessageUtils;
import com.solnovio.ttt.utils.ConfigUtil;
import com.solnovio.ttt.utils.Log;
import com.tencent.stat.StatService;

public class ChatProvider extends ContentProvider {

    public static final String AUTHORITY = "com.solnovio.ttt.im.provider.Chat";
    /**
     * A caller may add this key to update values. Update strips it before writing, and a true
     * value suppresses every notification despite the key's wording.
     */
    public static final String FLAG_IGNORE_NOTIFY_OBSERVER = "isNotifyObserver";
    public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
            + "/chat");
    public static final Uri CHAT_INSERT_URI = Uri.parse("content://"
            + AUTHORITY + "/insert");
    public static final Uri CHAT_DELETE_URI = Uri.parse("content://"
            + AUTHORITY + "/delete");
    public static final Uri CHAT_UPDATE_URI = Uri.parse("content://"
            + AUTHORITY + "/update");
    /**
     * Not registered with URI_MATCHER, so passing this or any URI built from it to query, insert,
     * update or delete throws. It serves only as a base for notifications.
     */
    public static final Uri JID_CHATS_URI = Uri.parse("content://" + AUTHORITY
            + "/jidchats");
    /**
     * Notified with the new unread count as the last path segment, for example .../newMsgCount/5.
     */
    public static final Uri URI_NEW_MSG_COUNT = Uri.parse("content://"
            + AUTHORITY + "/newMsgCount");
    public static final String TAG = "ChatProvider";
    private final static int MESSAGES = 1;
    private final static int MESSAGE_ID = 2;
    private final static UriMatcher URI_MATCHER;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, "chat", MESSAGES);
        // # matches only a numeric segment, so chat/12 routes to MESSAGE_ID while chat/abc matches
        // nothing and falls to each method's default branch.
        URI_MATCHER.addURI(AUTHORITY, "chat/#", MESSAGE_ID);
    }

    /**
     * Uri.encode keeps the jid inside a single path segment, for example a@b becomes
     * jidchats/a%40b.
     */
    public static Uri getJidChatsUri(String JID) {
        return Uri.parse(JID_CHATS_URI + "/" + Uri.encode(JID));
    }

    /**
     * Produces jidchats/<jid>/insert/<id>, a child of the jid's chats URI, so an observer of that
     * URI that also watches descendants receives it.
     */
    public static Uri getJidInsertChatUri(String JID, long id) {
        return Uri.parse(JID_CHATS_URI + "/" + Uri.encode(JID) + "/insert/"
                + String.valueOf(id));
    }

    public static Uri getJidUpdateChatUri(String JID, long id) {
        return Uri.parse(JID_CHATS_URI + "/" + Uri.encode(JID) + "/update/"
                + String.valueOf(id));
    }

    public static Uri getJidDeleteChatUri(String JID, long id) {
        return Uri.parse(JID_CHATS_URI + "/" + Uri.encode(JID) + "/delete/"
                + String.valueOf(id));
    }

    /**
     * Appends the id as a segment, for example id 42 gives .../update/42.
     */
    public static Uri getChatUpdateUri(long id) {
        return Uri.withAppendedPath(CHAT_UPDATE_URI, String.valueOf(id));
    }

    public static Uri getChatInsertUri(long id) {
        return Uri.withAppendedPath(CHAT_INSERT_URI, String.valueOf(id));
    }

    public static Uri getChatDeleteUri(long id) {
        return Uri.withAppendedPath(CHAT_DELETE_URI, String.valueOf(id));
    }


    private ImDbHelper mDbHelper;


    public ImDbHelper getDBHelper() {
        return ImDbHelper.getInstance();
    }

    /**
     * Nothing is opened here. The helper is fetched through getDBHelper when an operation runs, so
     * creation always reports success.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String orderBy) {
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // For chat/#, path segment 0 is "chat" and segment 1 is the digits the pattern guaranteed,
        // giving for example _id=42. SQLiteQueryBuilder ANDs this with any selection the caller
        // passes.
        switch (URI_MATCHER.match(uri)) {
            case MESSAGES:
                qb.setTables("chat");
                break;
            case MESSAGE_ID:
                qb.setTables("chat");
                qb.appendWhere("_id=");
                qb.appendWhere(uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        if (TextUtils.isEmpty(orderBy)) {
            // 聊天记录排序方式为升序
            orderBy = "date" + " asc";
        }
        final SQLiteDatabase db = getDBHelper().getReadableDatabase();
        final Cursor ret = qb.query(db, projection, selection, selectionArgs,
                null, null, orderBy);
        // A query that yields no cursor is only logged, and null is returned. Otherwise the cursor
        // is tied to the requested URI, so notifications on that URI or its descendants, such as
        // chat/42 for a chat cursor, mark it changed.
        if (ret == null) {
            logInfo("ChatProvider.query: failed");
        } else {
            ret.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return ret;
    }

    /**
     * Returns the directory MIME type for chat and the item type for chat/#. Every other URI
     * throws.
     */
    @Override
    public String getType(Uri uri) {
        String resUrl = null;
        switch (URI_MATCHER.match(uri)) {
            case MESSAGES:
                resUrl = "vnd.android.cursor.dir/vnd.solnovio.ttt.im.chat";
                break;
            case MESSAGE_ID:
                resUrl = "vnd.android.cursor.item/vnd.solnovio.ttt.im.chat";
                break;
            default:
                throw new IllegalArgumentException("Unknown URL");
        }
        return resUrl;
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        // Only the bare chat URI accepts inserts. chat/# and every helper URI throw.
        if (URI_MATCHER.match(url) != MESSAGES) {
            throw new IllegalArgumentException("Cannot insert into URL: " + url);
        }
        ContentValues values;
        // Copying leaves the caller's values untouched while the body is rewritten. A null input
        // starts from an empty set.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        // 转义msg body
        String msgBody_before = values.getAsString("body");
        String msgBody_after = MessageUtils.tranStrToXmlBody(msgBody_before);
        values.put("body", msgBody_after);

        long rowId = 0;
        // On failure insert returns -1. The error is reported and logged, and the method then
        // returns null without notifying.
        synchronized (ImDbHelper.WRITE_LOACK) {
            // Passing date as the null-column hack lets SQLite insert a row even when the values
            // are empty.
            rowId = getDBHelper().getWritableDatabase().insert("chat",
                    "date", values);
            if (rowId < 0) {
                try {
                    StatService.reportError(this.getContext(),
                            "Failed to insert row into " + url + " contentValues:"
                                    + values.toString());
                    throw new SQLException("Failed to insert row into " + url);
                } catch (SQLException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        // Read from initialValues. Direction must be present and must be a valid ordinal of
        // ChatModel.Direction, or the unboxing or the array lookup throws; for example 0 maps to
        // the first constant.
        String JID = initialValues.getAsString("jid");
        int iDirection = initialValues.getAsInteger("direction");
        ChatModel.Direction messageDirection = ChatModel.Direction.values()[iDirection];
        boolean hasRead = false;
        // hasRead is optional and defaults to false, so an incoming row without it counts as
        // unread.
        if (initialValues.containsKey("hasRead")) {
            hasRead = initialValues.getAsBoolean("hasRead");
        }
        if (messageDirection == ChatModel.Direction.Incoming && !hasRead) {
            int oldMsgCount;
            // The read, increment and write run under the write lock so two concurrent inserts
            // cannot both read the same count. For example, a stored 4 becomes 5 and
            // .../newMsgCount/5 is notified.
            synchronized (ImDbHelper.WRITE_LOACK) {
                oldMsgCount = ConfigUtil.getIntConfig("newMsgCount", 0);
                oldMsgCount = oldMsgCount + 1;
                ConfigUtil.setConfig("newMsgCount", oldMsgCount, true);// 保存新消息数目
            }
            getContext().getContentResolver().notifyChange(
                    Uri.withAppendedPath(URI_NEW_MSG_COUNT,
                            String.valueOf(oldMsgCount)), null);
        }
        Uri result = ContentUris.withAppendedId(CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(result, null);
        // notfiy chats to a jid
        getContext().getContentResolver().notifyChange(
                getJidInsertChatUri(JID, rowId), null);
        // notfiy inserted chat by id
        Uri newChatUri = ContentUris.withAppendedId(CHAT_INSERT_URI, rowId);
        getContext().getContentResolver().notifyChange(newChatUri, null);
        return result;
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        // rowId stays 0 for a bulk delete on chat, which skips the per-row and per-jid
        // notifications and leaves only the notification on url.
        int count = 0;
        long rowId = 0;
        String jid = null;
        synchronized (ImDbHelper.WRITE_LOACK) {
            SQLiteDatabase db = getDBHelper().getWritableDatabase();
            switch (URI_MATCHER.match(url)) {
                case MESSAGES:
                    count = db.delete("chat", where, whereArgs);
                    break;
                case MESSAGE_ID:
                    String segment = url.getPathSegments().get(1);
                    // The # pattern guarantees digits, so parseLong succeeds unless the number
                    // overflows a long.
                    rowId = Long.parseLong(segment);
                    // get before delete
                    final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                    qb.setTables("chat");
                    qb.appendWhere("_id=");
                    qb.appendWhere(String.valueOf(rowId));
                    // The row will no longer exist after the delete, so the jid for the per-jid
                    // notification must be read now. A missing row leaves jid null.
                    Cursor c = qb.query(db, new String[]{"jid"},
                            null, null, null, null, null);
                    if (null != c) {
                        if (c.getCount() > 0) {
                            c.moveToFirst();
                            jid = c.getString(0);
                        }
                        c.close();
                    }
                    // The id restriction is always kept, and a caller's where is ANDed in
                    // parentheses. For example, id 42 with where read=1 becomes _id=42 AND
                    // (read=1).
                    if (TextUtils.isEmpty(where)) {
                        where = "_id=" + segment;
                    } else {
                        where = "_id=" + segment + " AND (" + where + ")";
                    }
                    count = db.delete("chat", where, whereArgs);
                    break;
                default:
                    throw new IllegalArgumentException(
                            "Cannot delete from URL: " + url);
            }
        }
        // notify deleted chat
        if (rowId > 0) {
            Uri newChatUri = getChatDeleteUri(rowId);
            getContext().getContentResolver().notifyChange(newChatUri, null);
            // notify deleted chat in same jid
            if (jid != null && jid.length() > 0) {
                getContext().getContentResolver().notifyChange(
                        getJidDeleteChatUri(jid, rowId), null);
            }
        }
        // notify chats to any jid
        getContext().getContentResolver().notifyChange(url, null);
        // The count is returned after notifying, and the notifications are sent even when no row
        // was deleted.
        return count;
    }

    @Override
    public int update(Uri url, ContentValues updateValues, String where,
                      String[] whereArgs) {
        int count = 0;
        long rowId = 0;
        synchronized (ImDbHelper.WRITE_LOACK) {
            // The flag is removed before the write so SQLite never receives it as a column. An
            // absent flag means notify as usual.
            final Boolean isIgnoreNotifyObserver = updateValues
                    .getAsBoolean(FLAG_IGNORE_NOTIFY_OBSERVER);
            if (null != isIgnoreNotifyObserver) {
                updateValues.remove(FLAG_IGNORE_NOTIFY_OBSERVER);
            }
            SQLiteDatabase db = getDBHelper().getWritableDatabase();
            switch (URI_MATCHER.match(url)) {
                case MESSAGES:
                    count = db.update("chat", updateValues, where, whereArgs);
                    break;
                case MESSAGE_ID:
                    String segment = url.getPathSegments().get(1);
                    rowId = Long.parseLong(segment);
                    // The id form ignores where and whereArgs, so only _id decides which row
                    // changes.
                    count = db.update("chat", updateValues,
                            "_id=" + rowId, null);
                    break;
                default:
                    // Unlike query and delete, an unknown URI here throws
                    // UnsupportedOperationException rather than IllegalArgumentException.
                    throw new UnsupportedOperationException(
                            "Cannot update URL: " + url);
            }
            logInfo("*** notifyChange() rowId: " + rowId + " url " + url);
            // Returning inside the lock skips every notification, including the per-row and
            // per-jid ones.
            if (null != isIgnoreNotifyObserver && isIgnoreNotifyObserver) {
                return count;
            }
        }
        // Notifications are sent after the lock is released.
        getContext().getContentResolver().notifyChange(url, null);
        if (rowId > 0) {
            // notify updated chat
            Uri newChatUri = getChatUpdateUri(rowId);
            getContext().getContentResolver().notifyChange(newChatUri, null);
            // notify updated chat in same jid
            String jid = null;
            // Unlike delete, the jid is read after the write, so it reflects a new jid if the
            // update changed it. A missing row leaves jid null and skips the per-jid notification.
            final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("chat");
            qb.appendWhere("_id=");
            qb.appendWhere(String.valueOf(rowId));
            final SQLiteDatabase db = getDBHelper().getReadableDatabase();
            Cursor c = qb.query(db, new String[]{"jid"}, null,
                    null, null, null, null);
            if (null != c) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    jid = c.getString(0);
                }
                c.close();
            }
            if (jid != null && jid.length() > 0) {
                getContext().getContentResolver().notifyChange(
                        getJidUpdateChatUri(jid, rowId), null);
            }
        }
        return count;
    }

    private void logInfo(String content) {
        Log.i(TAG, content);
    }

}
