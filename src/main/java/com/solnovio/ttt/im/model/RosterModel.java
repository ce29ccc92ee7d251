/*
 * ORMLite mapping for the roster table, with one contact-list entry per row. The fields are
 * private and are reached only through getContentValues and parseCursor, which use the Fields
 * column names. status_mode is stored as the StatusMode constant's name, so both the ORMLite
 * column and the ContentValues form hold text such as "away".
 */
package com.solnovio.ttt.im.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = RosterModel.TABLE_NAME)
public class RosterModel {
	public static class Fields {
		public static final String ID = "_id";
		public static final String JID = "jid";
		public static final String ALIAS = "alias";
		public static final String ROSTER_GROUP = "roster_group";
		public static final String STATUS_MODE = "status_mode";
		public static final String STATUS_MESSAGE = "status_message";
	}
	
	/**
	 * Always returns null, performing no required-field check.
	 */
	public String validate() {

		return null;
	}

	// Table Name
	public static final String TABLE_NAME = "roster";
	// Default sort order
	public static final String DEFAULT_SORT_ORDER = "name asc";
	// Mime type for entire table
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solnovio.im.roster";
	// Mime type for single roster entries
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solnovio.im.roster";

	@DatabaseField(generatedId = true)
	private long _id;
	@DatabaseField(canBeNull = false)
	private String jid;
	@DatabaseField(canBeNull = false)
	private String alias;
	@DatabaseField
	private String roster_group;
	/**
	 * The stored text matches String.valueOf(status_mode) because StatusMode.toString returns
	 * name().
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.ENUM_STRING)
	private StatusMode status_mode;
	@DatabaseField
	private String status_message;

	/**
	 * Passing true omits _id so the database assigns one, and false includes the current _id.
	 */
	public ContentValues getContentValues(boolean append_id) {
		ContentValues values = new ContentValues();

		if (!append_id) {
			values.put(Fields.ID, _id);
		}

		values.put(Fields.JID, jid);
		values.put(Fields.ALIAS, alias);
		values.put(Fields.STATUS_MODE, String.valueOf(status_mode));
		values.put(Fields.STATUS_MESSAGE, status_message);
		values.put(Fields.ROSTER_GROUP, roster_group);

		return values;
	}

	public static RosterModel fromCursor(Cursor cursor) {
		RosterModel message = new RosterModel();
		message.parseCursor(cursor);
		return message;
	}

	public void parseCursor(Cursor cursor) {
		_id = cursor.getLong(cursor.getColumnIndex(Fields.ID));
		jid = cursor.getString(cursor.getColumnIndex(Fields.JID));
		alias = cursor.getString(cursor.getColumnIndex(Fields.ALIAS));
		// valueOf throws IllegalArgumentException when the stored text names no StatusMode
		// constant, and NullPointerException when it is null.
		status_mode = StatusMode.valueOf(cursor.getString(cursor
				.getColumnIndex(Fields.STATUS_MODE)));
		status_message = cursor.getString(cursor
				.getColumnIndex(Fields.STATUS_MESSAGE));
		roster_group = cursor.getString(cursor
				.getColumnIndex(Fields.ROSTER_GROUP));
	}
}
