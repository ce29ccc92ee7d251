/*
 * Keeps the local contact table, accessed through ORMLite DAOs from ImDbHelper, in step with
 * roster and user data from the server, and answers friend-or-not questions against it.
 * getContactFromServer fetches the roster, decodes its data array with Gson and passes the list to
 * saveOrUpdateContactToDb, which skips excluded and unchanged entries and writes the rest as
 * friends. Writes hold ImDbHelper.WRITE_LOACK and are followed by notifyChange on CONTACT_URL so
 * observers of that URI learn of the change. The remaining helpers copy fields between User and
 * ContactModel or build the in-memory notification account.
 */
package com.solnovio.ttt.im.service;

import android.content.Context;
import android.net.Uri;

import com.solnovio.ttt.R;
import com.solnovio.ttt.im.db.ImDbHelper;
import com.solnovio.ttt.im.model.ContactModel;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.HttpJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpResponseHandler;
import com.solnovio.ttt.net.request.GetRequest;
import com.solnovio.ttt.net.request.ListRosterRequest;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContactService {

	private static final String TAG = "ContactService";
	private static ContactService _instance;

	/**
	 * URI notified after each contact write in this class; no query here goes through it.
	 */
	public static final Uri CONTACT_URL = Uri.parse("content://com.solnovio.ttt.im.provider.Contact/contacts");

	public static ContactService getInstance(){
		if(_instance == null){
			_instance = new ContactService();
		}
		return _instance;
	}

	/**
	 * Counts rows whose id equals userId with a count-of query instead of loading the row; true
	 * when the count is positive, false when it is zero or the query throws.
	 */
	public boolean isContactExist(Context ctx, long userId) {
		boolean isExist = false;

		ImDbHelper helper = ImDbHelper.getInstance();
		Dao<ContactModel, Long> dao;
		QueryBuilder<ContactModel, Long> builder;
		try {
			dao = helper.createDao(ContactModel.class);
			builder = dao.queryBuilder();
			builder.setCountOf(true);

			builder.where().eq("id", userId);

			long countOf = dao.countOf(builder.prepare());
			if (countOf > 0) {
				isExist = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return isExist;
	}

	/**
	 * Like isContactExist but also requires isFriend to be true, so a stored non-friend contact
	 * gives false.
	 */
	public boolean isFriend(Context ctx, long userId) {
		boolean isExist = false;

		ImDbHelper helper = ImDbHelper.getInstance();
		Dao<ContactModel, Long> dao;
		QueryBuilder<ContactModel, Long> builder;
		try {
			dao = helper.createDao(ContactModel.class);
			builder = dao.queryBuilder();
			builder.setCountOf(true);

			builder.where().eq("id", userId).and().eq("isFriend", true);

			long countOf = dao.countOf(builder.prepare());
			if (countOf > 0) {
				isExist = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return isExist;
	}

	/**
	 * One count query answering whether any listed id is a friend; a null or empty list returns
	 * false without touching the database.
	 */
	public boolean isFriendsStartup(Context ctx, List<Long> startupOperators) {
		boolean isExist = false;
		if (startupOperators == null || startupOperators.size() == 0) {
			return isExist;
		}

		ImDbHelper helper = ImDbHelper.getInstance();
		Dao<ContactModel, Long> dao;
		QueryBuilder<ContactModel, Long> builder;
		try {
			dao = helper.createDao(ContactModel.class);
			builder = dao.queryBuilder();
			builder.setCountOf(true);

			Where<ContactModel, Long> where = builder.where();
			// Chains one id test per entry with or(), then adds the friend test with and(); e.g.
			// [3, 8] asks for id 3 or id 8 together with isFriend.
			for (int i = 0; i < startupOperators.size(); i++) {
				long operatorId = startupOperators.get(i);
				if (i > 0) {
					where.or();
				}
				where.eq("id", operatorId);
			}
			where.and().eq("isFriend", true);

			long countOf = dao.countOf(builder.prepare());
			if (countOf > 0) {
				isExist = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return isExist;
	}

	/**
	 * Finds which listed id is a friend by checking ids one query each in list order and returning
	 * the first match; null for a null or empty list, no match, or a SQLException.
	 */
	public Long whichIsFriendsStartup(Context ctx, List<Long> startupOperators) {
		Long isExist = null;
		if (startupOperators == null || startupOperators.size() == 0) {
			return isExist;
		}

		ImDbHelper helper = ImDbHelper.getInstance();
		Dao<ContactModel, Long> dao;
		QueryBuilder<ContactModel, Long> builder;
		try {
			dao = helper.createDao(ContactModel.class);
			for (int i = 0; i < startupOperators.size(); i++) {
				// A fresh builder per id because each query needs its own where clause; e.g. [3,
				// 8] where only 8 is a friend counts 0 for 3, then 1 for 8, and returns 8.
				builder = dao.queryBuilder();
				builder.setCountOf(true);
				long operatorId = startupOperators.get(i);
				builder.where().eq("id", operatorId).and().eq("isFriend", true);

				long countOf = dao.countOf(builder.prepare());
				if (countOf > 0) {
					isExist = startupOperators.get(i);
					break;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return isExist;
	}

	/**
	 * queryForId looks up by the id primary key; null when there is no such contact or the DAO
	 * throws.
	 */
	public ContactModel getContact(Context context, long userId) {
		ImDbHelper helper = ImDbHelper.getInstance();
		Dao<ContactModel, Long> dao;
		ContactModel contact = null;
		try {
			dao = helper.createDao(ContactModel.class);
			contact = dao.queryForId(userId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return contact;
	}

	public void getUserInfoFromServer(Context ctx, long userId, UiSafeHttpResponseHandler responseHandler) {
		ctx = ctx.getApplicationContext();
		// Issues a GET on /users/<userId> and leaves the response entirely to the given handler;
		// nothing is stored here.
		NetworkManager.startQuery(new GetRequest("/users/" + userId, null), responseHandler);
	}

	public void getContactFromServer(final Context context) {
		ListRosterRequest request = new ListRosterRequest();
		NetworkManager.startQuery(request, new HttpJsonResponseHandler() {
			@Override
			public boolean onSuccessJson(JsonElement res) {
				JsonObject response = res.getAsJsonObject();
				Type type = new TypeToken<List<ContactModel>>() {
				}.getType();
				// The response's data array is decoded as a list of ContactModel; a null result
				// skips the save.
				JsonArray dataArray = response.getAsJsonArray("data");
				List<ContactModel> contactList = GSONUtil.getGsonInstence().fromJson(dataArray, type);
				if (null != contactList) {
					saveOrUpdateContactToDb(context, contactList);

				}
				return false;
			}
		});
	}

	public void updateContactToDB(Context context, ContactModel contact) {
		// The write is guarded by the shared write lock; the change notification is sent after the
		// lock is released and also when the update threw.
		synchronized (ImDbHelper.WRITE_LOACK) {
			ImDbHelper helper = ImDbHelper.getInstance();
			try {
				Dao<ContactModel, Long> dao = DaoManager.createDao(helper.getConnectionSource(), ContactModel.class);
				dao.update(contact);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		context.getContentResolver().notifyChange(ContactService.CONTACT_URL, null);
	}

	public void createContactToDB(Context context, ContactModel contact) {
		// Inserts under the same lock-then-notify pattern as updateContactToDB.
		synchronized (ImDbHelper.WRITE_LOACK) {
			ImDbHelper helper = ImDbHelper.getInstance();
			try {
				Dao<ContactModel, Long> dao = DaoManager.createDao(helper.getConnectionSource(), ContactModel.class);
				dao.create(contact);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		context.getContentResolver().notifyChange(ContactService.CONTACT_URL, null);
	}

	public void saveOrUpdateContactToDb(Context context, ContactModel dbModel) {
		List<ContactModel> list = new ArrayList<ContactModel>();
		list.add(dbModel);
		// Wraps a single model so it passes through the same filtering and updatedAt check as a
		// full roster list.
		saveOrUpdateContactToDb(context, list);
	}

	public void saveUserAsContact(Context ctx, User model, boolean isFriend) {
		// Builds the contact from the user's basic fields and inserts it directly, so unlike
		// saveOrUpdateContactToDb it neither compares updatedAt nor forces isFriend to true.
		ContactModel cModel = new ContactModel();
		fillWithUser(cModel, model);
		cModel.isFriend = isFriend;
		createContactToDB(ctx, cModel);
	}

	public void saveOrUpdateContactToDb(Context context, List<ContactModel> dbModels) {
		if (dbModels == null || dbModels.size() == 0) {
			return;
		}

		ImDbHelper helper = ImDbHelper.getInstance();

		try {
			Dao<ContactModel, Long> dao = DaoManager.createDao(helper.getConnectionSource(), ContactModel.class);
			// Read once so every entry is compared with the same logged-in id.
			long logInUserId = AccountService.getInstance().userId;
			for (ContactModel dbModel : dbModels) {
				// Skip 189 and yourself, unless you are 639
				if (dbModel.id == ContactModel.ACCOUNT_SECRETARY) {
					continue;
				}
				if (dbModel.id == logInUserId && !(logInUserId == 639)) {
					continue;
				}

				// Fetches the stored updatedAt for this id as a raw string column; the mapper
				// parses it as a base-10 long and maps a null or empty value to 0.
				GenericRawResults<Long> results = dao.queryRaw("SELECT updatedAt FROM contacts WHERE id=" + dbModel.id, new RawRowMapper<Long>() {

					@Override
					public Long mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
						String strUpdateAt = resultColumns[0];
						long updatedAt = 0;
						if (strUpdateAt != null && strUpdateAt.length() > 0) {
							updatedAt = Long.parseLong(strUpdateAt, 10);
						}
						return Long.valueOf(updatedAt);
					}
				});
				try {
					// A stored updatedAt equal to the incoming one skips the entry: stored 1500
					// with incoming 1500 is skipped, incoming 1600 is written. A contact with no
					// stored row yields no result and is written.
					Iterator<Long> iterator = results.iterator();

					// unchanged since last save
					if (iterator.hasNext()) {
						Long updatedAt = iterator.next();
						if (updatedAt != null && updatedAt.equals(dbModel.updatedAt)) {
							continue;
						}
					}
				} finally {
					// Closing in finally also covers the continue above, so the raw results are
					// released on every path out of the try.
					closeResults(results);
				}
				// Every contact written through this path is marked a friend, whatever the server
				// sent.
				dbModel.isFriend = true;
				// Only the write holds the lock; the updatedAt read above runs outside it.
				synchronized (ImDbHelper.WRITE_LOACK) {
					dao.createOrUpdate(dbModel);
				}
			}
		} catch (SQLException e) {
			// A SQLException ends the loop, leaving later entries unwritten, and the notification
			// below is still sent.
			e.printStackTrace();
		}

		context.getContentResolver().notifyChange(ContactService.CONTACT_URL, null);

	}

	/**
	 * Close failures are printed and swallowed so they cannot escape the finally block and replace
	 * the loop's own flow.
	 */
	private static void closeResults(GenericRawResults<?> results) {
		try {
			results.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies only id, photo, name, achievement, founder, leader and level; other ContactModel
	 * fields keep their current values.
	 */
	public void fillWithUser(ContactModel cModel, User model) {
		cModel.id = model.id;
		cModel.photo = model.photo;
		cModel.name = model.name;
		cModel.achievement = model.achievement;
		cModel.founder = model.founder;
		cModel.leader = model.leader;
		cModel.level = model.level;

	}

	public void mixUserWithContact(User user, ContactModel contact) {
		// Does nothing when either side is null. Nullable wrapper fields are flattened for the
		// User: a null founder, level or dealsYr becomes 0 and a null leader becomes false, e.g. a
		// contact with level null and leader true gives level 0 and leader true.
		if (null != user && null != contact) {
			user.id = contact.id;
			user.photo = contact.photo;
			user.name = contact.name;

			user.achievement = contact.achievement;
			user.founder = (contact.founder != null && contact.founder != 0) ? contact.founder : 0;
			user.leader = (contact.leader != null && contact.leader) ? true : false;
			user.level = (contact.level != null && contact.level != 0) ? contact.level : 0;
			user.name = contact.name;
			user.gender = contact.gender;
			user.photo = contact.photo;
			user.intro = contact.intro;
			user.description = contact.description;
			user.wechat = contact.weChat;
			user.weibo = contact.weibo;
			user.concept = contact.concept;
			user.minInvestAmount = contact.minInvestAmount;
			user.maxInvestAmount = contact.maxInvestAmount;
			user.dealsYr = (contact.dealsYr!=null && contact.dealsYr != 0) ? contact.dealsYr.intValue() : 0;
			user.achievement = contact.achievement;

		}
	}

	public static ContactModel getNotificationAccount() {
		// Built in memory on each call with the ACCOUNT_NOTIFICATION id, a fixed display name and
		// the default photo; it is neither read from nor written to the database and is marked as
		// not a friend.
		ContactModel notifCount = new ContactModel();
		notifCount.id = ContactModel.ACCOUNT_NOTIFICATION;
		notifCount.name = "系统通知";
		notifCount.isFriend = false;
		notifCount.photo = ImageLoaderUtils.getResDrawablePath(R.drawable.default_photo);
		return notifCount;
	}
}
