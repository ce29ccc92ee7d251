/*
 * One row of the chat table per message. The row keeps the wrapped Message serialized as XML in
 * body. buildFromMessage derives the peer jid from the direction and stamps the local time.
 * getContentValues and parseCursor convert to and from Android ContentValues and Cursor using the
 * Fields column names, storing both enums by ordinal.
 */
package com.solnovio.ttt.im.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.solnovio.ttt.im.model.message.Message;
import com.solnovio.ttt.im.util.MessageUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Persistence
 * 
 */
@DatabaseTable(tableName = ChatModel.TABLE_NAME)
public class ChatModel {

	// message direction
	public static enum Direction {
		/**
		 * Each value equals the ordinal, which ENUM_INTEGER and the ordinal-based conversions
		 * below rely on. Reordering the constants would misread rows already stored.
		 */
		Incoming(0), OutGoing(1);

		public int value;

		Direction(int dir) {
			value = dir;
		}
	}

	// delivery Status
	public static enum DeliveryStatus {
		/**
		 * Stored by ordinal, so stored 3 reads back as DSAcked. Constant order must stay fixed.
		 */
		DSNew(0), DSSending(1), DSSendOrRead(2), DSAcked(3), DSFailed(4);

		public int value;

		DeliveryStatus(int s) {
			this.value = s;
		}
	}

	public static class Fields {
		public static final String ID = "_id";
		public static final String JID = "jid";
		public static final String DIRECTION = "direction";
		public static final String BODY = "body";
		public static final String DATE = "date";
		public static final String DELIVERY_STATUS = "deliveryStatus";
		public static final String PACKET_ID = "packetId";
		public static final String TYPE = "type";
		public static final String HASREAD = "hasRead";
	}
	/**
	 * Neither contentType nor message has a DatabaseField, so neither is persisted. A row loaded
	 * from a cursor leaves both null, and only body keeps the content.
	 */
	public String contentType;
	public Message message;

	/**
	 * Regenerates body and contentType from the message on every call. A null message is logged,
	 * and the previous body and contentType are kept.
	 */
	public void setMessage(Message message) {
		this.message = message;

		if (message != null) {
			this.body = MessageUtils.toXml(message);
			this.contentType = message.contentType;
		} else {
			Log.e("ChatModel", "set a null message to chat.");
		}
	}
	
	/**
	 * For an incoming message the jid is its creator. For an outgoing one it is the recipient. The
	 * date is the device's current time, not a time taken from the message, and packetId is left
	 * unset.
	 */
	public static ChatModel buildFromMessage(Message message, Direction direction, DeliveryStatus deliveryStatus, boolean hasRead) {
		ChatModel chat = new ChatModel();
		chat.direction = direction;
		if (direction == Direction.Incoming) {
			chat.jid = message.creator;
		}else if (direction == Direction.OutGoing) {
			chat.jid = message.to;
		}
		chat.date = System.currentTimeMillis();
		chat.deliveryStatus = deliveryStatus;
		chat.hasRead = hasRead;
		chat.setMessage(message);
		
		return chat;
	}

	/**
	 * Returns the column name of the first missing required value, checking direction before
	 * deliveryStatus, or null when both are set.
	 */
	public String validate() {

		if (this.direction == null) {
			return Fields.DIRECTION;
		}

		if (this.deliveryStatus == null) {
			return Fields.DELIVERY_STATUS;
		}

		return null;
	}

	// Table Name
	public static final String TABLE_NAME = "chat";
	// Default sort order
	public static final String DEFAULT_SORT_ORDER = "date asc";
	// Mime type for entire table
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solnovio.ttt.im.chat";
	// Mime type for single messages
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solnovio.ttt.im.chat";
	// local id
	@DatabaseField(generatedId = true)
	public long _id;
	// jabber id
	@DatabaseField(canBeNull = false, index = true)
	public String jid;
	// message direction
	@DatabaseField(canBeNull = true, dataType = DataType.ENUM_INTEGER, defaultValue = "0")
	public Direction direction;
	// chat content
	@DatabaseField
	public String body;
	// message date
	@DatabaseField
	public long date;
	// message delivery stauts
	@DatabaseField(dataType = DataType.ENUM_INTEGER)
	public DeliveryStatus deliveryStatus;
	// packet id
	@DatabaseField
	public String packetId;
	// has the message been read
	@DatabaseField(defaultValue="false")
	public boolean hasRead;

	/**
	 * Passing true leaves _id out so the database assigns one, and false includes the current _id.
	 * direction and deliveryStatus must be non-null, as validate checks, because their ordinals
	 * are read.
	 */
	public ContentValues getContentValues(boolean append_id) {
		ContentValues values = new ContentValues();

		if (!append_id) {
			values.put(Fields.ID, _id);
		}

		values.put(Fields.JID, jid);
		values.put(Fields.DIRECTION, direction.ordinal());
		values.put(Fields.BODY, body);
		values.put(Fields.DATE, date);
		values.put(Fields.DELIVERY_STATUS, deliveryStatus.ordinal());
		values.put(Fields.PACKET_ID, packetId);
		values.put(Fields.HASREAD, hasRead);

		return values;
	}

	public static ChatModel fromCursor(Cursor cursor) {
		ChatModel message = new ChatModel();
		message.parseCursor(cursor);
		return message;
	}

	/**
	 * Each Fields column must be present in the cursor. Enums are rebuilt from the stored ordinal,
	 * and hasRead is true for any nonzero int.
	 */
	public void parseCursor(Cursor cursor) {
		_id = cursor.getLong(cursor.getColumnIndex(Fields.ID));
		jid = cursor.getString(cursor.getColumnIndex(Fields.JID));
		direction = Direction.values()[cursor.getInt(cursor
				.getColumnIndex(Fields.DIRECTION))];
		body = cursor.getString(cursor.getColumnIndex(Fields.BODY));
		date = cursor.getLong(cursor.getColumnIndex(Fields.DATE));
		deliveryStatus = DeliveryStatus.values()[cursor.getInt(cursor
				.getColumnIndex(Fields.DELIVERY_STATUS))];
		packetId = cursor.getString(cursor.getColumnIndex(Fields.PACKET_ID));
		hasRead = cursor.getInt(cursor.getColumnIndex(Fields.HASREAD)) != 0;
	}
}
