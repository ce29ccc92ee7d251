/*
 * Stores, reads, updates and deletes chat messages, mostly through the ChatProvider content URI
 * with selections on _id, jid and hasRead, and sends text by binding to XMPPService. Outgoing text
 * goes through an XMPPChatServiceAdapter kept in the singleton together with the jid it was built
 * for, so a send for another jid binds anew. Message bodies are held as XML: addChatMessage and
 * updateChatMessage serialise a Message with MessageUtils.toXml, while getChat and
 * getUserLastChatRecord parse the stored body back with MessageUtils.parserMessage. getJidByUserId
 * and getUserIdByJid convert between numeric user ids and jids of the form id@domain.
 */
package com.solnovio.ttt.im.service;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.solnovio.ttt.SolnoVioApplication;
import com.solnovio.ttt.im.aservice.IXMPPChatService;
import com.solnovio.ttt.im.aservice.XMPPChatServiceAdapter;
import com.solnovio.ttt.im.aservice.XMPPService;
import com.solnovio.ttt.im.db.ImDbHelper;
import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.model.message.Message;
import com.solnovio.ttt.im.provider.ChatProvider;
import com.solnovio.ttt.im.util.MessageUtils;
import com.solnovio.ttt.utils.Log;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class ChatService {

	/**
	 * Single shared instance created on the first getInstance call, so the adapter fields below
	 * persist across callers.
	 */
	private static ChatService instance;
	/**
	 * Adapter and jid are written together in the bind callback; sendTextMessage sends through the
	 * adapter only when mAdapterJid equals the jid it resolved, so one adapter serves one chat
	 * partner at a time.
	 */
	private XMPPChatServiceAdapter mXmppServiceAdapter;
	private String mAdapterJid;

	public static ChatService getInstance() {
		if (instance == null) {
			instance = new ChatService();
		}
		return instance;
	}

	private ChatService() {
	}

	/**
	 * A call with no stored adapter for its jid binds XMPPService with the jid as intent data. Once
	 * connected, it stores the adapter and calls itself again, which then takes the else branch and
	 * sends. Later calls for the same jid reuse the stored adapter without binding.
	 */
	public void sendTextMessage(final Context ctx, final long userId, final String message) {
		// Binding uses the application context, so the binding is not tied to the lifetime of the
		// passed-in context, such as an Activity.
		final Context appCtx = ctx.getApplicationContext();
		final String jid = SolnoVioApplication.getIMConfig(appCtx).getJabberId(userId);
		if (mXmppServiceAdapter == null || !TextUtils.equals(jid, mAdapterJid)) {
			Intent intent = new Intent(appCtx, XMPPService.class);
			// The jid itself is handed to the service as the intent's data URI.
			Uri chatURI = Uri.parse(String.valueOf(jid));
			intent.setData(chatURI);
			intent.setAction("com.solnovio.ttt.im.aservice.XMPPService");
			appCtx.bindService(intent, new ServiceConnection() {

				@Override
				public void onServiceDisconnected(ComponentName component) {
					Log.d("//", ">>>>>>>>>>> im service disconnected");
				}

				@Override
				public void onServiceConnected(ComponentName component, IBinder binder) {
					Log.d("//", ">>>>>>>>>>> im service connected");
					// Stored before the recursive call so that the retried sendTextMessage finds a
					// matching adapter and sends instead of binding again.
					ChatService.this.mXmppServiceAdapter = new XMPPChatServiceAdapter(IXMPPChatService.Stub.asInterface(binder), jid);
					ChatService.this.mAdapterJid = jid;
					// adapter is ready now, send through it
					sendTextMessage(ctx, userId, message);
				}
			}, Context.BIND_AUTO_CREATE);
		} else {
			mXmppServiceAdapter.sendTextMessage(appCtx, message);
		}
	}

	/**
	 * 标记聊天记录为已读
	 * 
	 * @param userId
	 *            好友ID
	 * @return the number of chats marked as read
	 */
	public int setUserChatsHasRead(Context context, long userId) {
		// Works in two passes: collect the _id of each unread row for the user's jid in ascending
		// order, close the cursor, then update the rows one by one.
		int updateCount = 0;
		ContentResolver cResolver = context.getContentResolver();
		Cursor cursor = cResolver.query(ChatProvider.CONTENT_URI, new String[] { "_id" }, "jid=? and hasRead=?", new String[] {
				getJidByUserId(context, userId), String.valueOf(0) }, "_id asc");

		// A null or empty cursor returns 0, closing the cursor first when there is one.
		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null) {
				cursor.close();
			}
			return updateCount;
		}

		long[] chatIds = new long[cursor.getCount()];

		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			chatIds[i] = cursor.getLong(cursor.getColumnIndex("_id"));
			cursor.moveToNext();
		}

		cursor.close();
		ContentValues cValues = new ContentValues();
		cValues.put("hasRead", true);
		cValues.put("isNotifyObserver", true);

		// isNotifyObserver stays true for each row except the last, which is updated with false;
		// e.g. unread ids 4, 7, 9 give updates on 4 and 7 with true, then 9 with false, and a
		// return of 3 when each update hits one row.
		for (int i = 0; i < chatIds.length; i++) {
			long chatId = chatIds[i];
			if (i == chatIds.length - 1) {
				cValues.put("isNotifyObserver", false);
			}
			int updateRow = cResolver.update(ChatProvider.CONTENT_URI, cValues, "_id=?", new String[] { String.valueOf(chatId) });
			updateCount += updateRow;
		}

		return updateCount;
	}

	/**
	 * Marks a single row read by _id; true when at least one row changed, false for an unknown id.
	 */
	public boolean setChatHasRead(Context context, long chatId) {
		ContentValues cValues = new ContentValues();
		cValues.put("hasRead", true);

		int updateRow = context.getContentResolver().update(ChatProvider.CONTENT_URI, cValues, "_id=?", new String[] { String.valueOf(chatId) });
		return updateRow > 0;
	}

	public ChatModel getUserLastChatRecord(Context context, long userId) {
		String jid = SolnoVioApplication.getIMConfig(context).getJabberId(userId);

		ContentResolver cResolver = context.getContentResolver();
		// LIMIT is appended to the sort order, so only the newest row for the jid by date comes
		// back; null is returned when there is none or the cursor is null.
		Cursor cursor = cResolver.query(ChatProvider.CONTENT_URI, null, "jid=?", new String[] { jid }, "date DESC LIMIT 1");

		ChatModel dbModel = null;

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();

				dbModel = ChatModel.fromCursor(cursor);
				// The stored body is XML and is parsed back into a Message, so callers get both
				// the raw body and the parsed form.
				Message msg = MessageUtils.parserMessage(dbModel.body);
				dbModel.setMessage(msg);
			}

			cursor.close();
		}

		return dbModel;
	}

	public List<ChatModel> getLastChatsByUser(Context ctx) {
		List<ChatModel> list = null;
		try {
			// Groups all chat rows by jid and orders by date descending through the ORMLite DAO
			// rather than the provider; on SQLException the error is printed and null returned, so
			// callers must handle null as well as an empty list.
			Dao<ChatModel, Long> dao = ImDbHelper.getInstance().createDao(ChatModel.class);
			list = dao.queryBuilder().groupBy("jid").orderBy("date", false).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Looks up one row by _id; returns null when no row matches or the query gives no cursor.
	 */
	public ChatModel getChat(Context context, long chatId) {
		ChatModel chat = null;
		Cursor cursor = context.getContentResolver().query(ChatProvider.CONTENT_URI, null, "_id=?", new String[] { String.valueOf(chatId) }, null);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				chat = ChatModel.fromCursor(cursor);
				chat.setMessage(MessageUtils.parserMessage(chat.body));
			}
			cursor.close();
		}

		return chat;
	}

	public long addChatMessage(Context context, ChatModel chat) {
		// Body is filled from the Message object only when it is empty, so a body the caller set
		// takes precedence over chat.message.
		if (TextUtils.isEmpty(chat.body) && null != chat.message) {
			chat.body = MessageUtils.toXml(chat.message);
		}
		long _id = addChatMessageToDB(context, chat.direction, chat.jid, chat.body, chat.deliveryStatus, chat.date, chat.packetId, chat.hasRead);
		// Writes the new id back into the model; it is 0 when the insert failed.
		chat._id = _id;
		return _id;
	}

	/**
	 * Add a ChatModel message to the internal database for a ChatProvider.
	 * 
	 * @param direction
	 *            the direction of the message (incoming or outgoing)
	 * @param JID
	 *            the jabberID of the chat participant.
	 * @param message
	 *            the ChatModel message
	 * @param delivery_status
	 *            the delivery status of the message
	 * @param ts
	 *            the timestamp for the message, 0 for now.
	 * @param packetID
	 *            the packet ID of the message
	 * @param hasRead
	 *            whether the message has been read
	 * @return the id of the inserted message, or 0 on failure.
	 */

	private long addChatMessageToDB(Context context, ChatModel.Direction direction, String JID, String message, ChatModel.DeliveryStatus delivery_status, long ts,
			String packetID, boolean hasRead) {
		ContentValues values = new ContentValues();

		values.put("direction", direction.value);
		values.put("jid", JID);
		values.put("body", message);
		values.put("deliveryStatus", delivery_status.value);
		values.put("date", ts == 0 ? System.currentTimeMillis() : ts);
		values.put("packetId", packetID);
		values.put("hasRead", hasRead);

		Uri uri = context.getContentResolver().insert(ChatProvider.CONTENT_URI, values);

		if (uri != null) {
			// The new row id is read from the second path segment of the returned URI; for a path
			// of the form /<table>/42 the segments are the table name and 42, giving 42. A
			// non-numeric segment falls through to 0.
			String strId = uri.getPathSegments().get(1);

			if (TextUtils.isDigitsOnly(strId)) {
				return Long.parseLong(strId);
			}
		}
		return 0;
	}

	public boolean updateChatMessage(Context context, ChatModel chat) {
		ContentValues values = new ContentValues();
		// Rewrites only body, re-serialised from chat.message, and deliveryStatus; other columns
		// keep their stored values. The row is addressed both by the id appended to the URI and by
		// the _id selection.
		values.put("body", MessageUtils.toXml(chat.message));
		values.put("deliveryStatus", chat.deliveryStatus.value);

		int u = context.getContentResolver().update(Uri.withAppendedPath(ChatProvider.CONTENT_URI, String.valueOf(chat._id)), values, "_id=?",
				new String[] { String.valueOf(chat._id) });
		return u > 0;
	}

	public boolean deleteChatMessage(Context context, long id) {
		// Deletes by the id appended to the URI with no selection; true when the provider reports
		// at least one deleted row.
		int u = context.getContentResolver().delete(Uri.withAppendedPath(ChatProvider.CONTENT_URI, String.valueOf(id)), null, null);
		return u > 0;
	}

	public int deleteSessionMessage(Context context, long id) {
		String selection = "jid=?";
		// Removes every chat row for the user's jid, i.e. the whole conversation; any exception
		// from the provider is printed and 0 returned.
		String[] selectionArgs = new String[] { SolnoVioApplication.getIMConfig(context).getJabberId(id) };

		int u = 0;
		try {
			u = context.getContentResolver().delete(ChatProvider.CONTENT_URI, selection, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return u;
	}

	/**
	 * Lets the caller choose which columns to change in one row, using the same addressing as the
	 * ChatModel overload.
	 */
	public boolean updateChatMessage(Context context, long chatId, ContentValues values) {
		int u = context.getContentResolver().update(Uri.withAppendedPath(ChatProvider.CONTENT_URI, String.valueOf(chatId)), values, "_id=?",
				new String[] { String.valueOf(chatId) });
		return u > 0;
	}

	public String getJidByUserId(Context ctx, long userId) {
		// E.g. userId 42 with configured domain d gives "42@d"; getUserIdByJid reverses this.
		return userId + "@" + SolnoVioApplication.getIMConfig(ctx).domain;
	}

	public long getUserIdByJid(String jid) {
		// The part before the first '@' must be digits: "42@d/res" yields 42, while "bob@d", a jid
		// without '@', or null yields 0.
		if (jid != null && jid.contains("@") && TextUtils.isDigitsOnly(jid.split("@")[0])) {
			return Long.parseLong(jid.split("@")[0]);
		} else {
			return 0;
		}
	}
}
