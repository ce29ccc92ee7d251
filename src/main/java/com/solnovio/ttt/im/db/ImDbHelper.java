/*
 * Per-user ORMLite SQLite helper. The database file name carries the current user id, so each
 * account gets its own file. getInstance rebuilds the cached helper whenever that name no longer
 * matches the signed-in user. onCreate creates the chat, roster and contacts tables and then seeds
 * the secretary contact. onUpgrade migrates older schemas, and createDao hands out DAOs on this
 * helper's connection.
 */
package com.solnovio.ttt.im.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.solnovio.ttt.SolnoVioApplication;
import com.solnovio.ttt.R;
import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.model.ContactModel;
import com.solnovio.ttt.im.model.RosterModel;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.Log;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class ImDbHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Raising this requires a matching case in onUpgrade for the previous version.
	 */
	protected static final int DATABASE_VERSION = 3;
	public static final String TAG = "ChatDbHelper";
	
	/**
	 * Helper bound to the user whose id was current when it was built.
	 */
	private static ImDbHelper _instance;

	/**
	 * Empty byte array whose identity serves as a shared lock object.
	 */
	public static final byte[] WRITE_LOACK = new byte[0];
	
	/**
	 * User 42 maps to "42_im.db".
	 */
	public static String getDBName() {
		return AccountService.getInstance().userId + "_im.db";
	}
	
	public static ImDbHelper getInstance() {
		// A name mismatch means the signed-in user changed since the helper was built.
		if (_instance == null || !_instance.getDatabaseName().equals(getDBName())) {
			if (_instance != null) {
				// Closes the previous user's helper before replacing it, so its connection is
				// released.
				_instance.close();
			}
			
			_instance = new ImDbHelper(SolnoVioApplication.getInstance());
		}
		
		return _instance;
	}
	
	public ImDbHelper(Context context) {
		super(context, getDBName(), null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		Log.i(TAG, "chat db creating new chat table");
		// A failure here is only printed, and seeding is still attempted.
		try {
			TableUtils.createTable(connectionSource, ChatModel.class);
			TableUtils.createTable(connectionSource, RosterModel.class);
			TableUtils.createTable(connectionSource, ContactModel.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Seeding must follow table creation, because it writes into contacts.
		createInitData(db, connectionSource);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		// falls through so older databases get every later migration
		switch (oldVersion) {
		// A version-1 database gets both the chat index and the contacts column. A version-2
		// database gets only the column. newVersion is not consulted.
		case 1:
			db.execSQL("CREATE INDEX index_jid ON chat (jid);");
		case 2:
			// Adds the column backing ContactModel.updatedAt. Rows that existed before keep NULL
			// there.
			db.execSQL("ALTER TABLE `contacts` ADD `updatedAt` INTEGER;");
			break;
		default:
			break;
		}
	}
	
	/**
	 * Passing true to dropTable ignores errors, so a missing table does not stop the reset.
	 * onCreate then rebuilds the tables and reseeds the secretary.
	 */
	public void clearData() {
		try {
			TableUtils.dropTable(connectionSource, ChatModel.class, true);
			TableUtils.dropTable(connectionSource, RosterModel.class, true);
			TableUtils.dropTable(connectionSource, ContactModel.class, true);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		onCreate(this.getWritableDatabase(), connectionSource);
	}
	
	/**
	 * Returns null when the DAO cannot be created, so callers get null rather than an exception.
	 */
	public <T> Dao<T, Long> createDao(Class<T> dc) {
        Dao<T, Long> chatDao = null;
        try {
        	chatDao = DaoManager.createDao(getConnectionSource(), dc);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return chatDao;
	}
	
	@Override
	public SQLiteDatabase getReadableDatabase() {
		return super.getReadableDatabase();
	}
	
	/**
	 * createOrUpdate keys on the contact id, so running this again (for example from clearData)
	 * overwrites the secretary instead of adding a duplicate.
	 */
	public void createInitData(SQLiteDatabase db, ConnectionSource connectionSource) {
		Dao<ContactModel, Long> contactDao = this.createDao(ContactModel.class);
		
		// 秘书
		ContactModel secretary = new ContactModel();
		secretary.id = ContactModel.ACCOUNT_SECRETARY;
		secretary.name = "天天投小秘书";
		secretary.photo = ImageLoaderUtils.getResDrawablePath(R.drawable.assis_avatar);
		
		try {
			contactDao.createOrUpdate(secretary);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
