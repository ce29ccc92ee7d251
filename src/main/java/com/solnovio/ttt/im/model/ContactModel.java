/*
 * ORMLite mapping for the contacts table. The primary key is a caller-supplied user id (id = true,
 * not generated), so createOrUpdate matches rows on it. isFriend starts true on new objects. The
 * ACCOUNT_ constants mark special account ids, and ImDbHelper seeds ACCOUNT_SECRETARY.
 */
package com.solnovio.ttt.im.model;

import com.solnovio.ttt.model.Const;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "contacts")
public class ContactModel {
	
	@DatabaseField(id = true, canBeNull = false, index = true)
	public Long id;

	@DatabaseField
	public String name;

	@DatabaseField
	public String intro;

	/**
	 * ENUM_STRING stores the Gender constant's name rather than its ordinal.
	 */
	@DatabaseField(dataType = DataType.ENUM_STRING)
	public Const.Gender gender;

	@DatabaseField
	public String photo;

	@DatabaseField
	public Long dealsYr;

	@DatabaseField
	public Long minInvestAmount;

	@DatabaseField
	public Long maxInvestAmount;

	@DatabaseField
	public String weibo;

	@DatabaseField
	public Long primaryStartup;

	@DatabaseField
	public String primaryTitle;

	@DatabaseField
	public Const.RoleType primaryRole;

	@DatabaseField
	public Integer level;

	@DatabaseField
	public String homePage;

	@DatabaseField
	public String concept;

	@DatabaseField
	public boolean isFriend = true;

	@DatabaseField
	public String description;

	@DatabaseField
	public Integer founder;

	@DatabaseField
	public Boolean leader;

	@DatabaseField
	public String achievement;

	@DatabaseField
	public String weChat;
	
	/**
	 * Added by the version-2 upgrade in ImDbHelper, so rows created earlier hold NULL.
	 */
	@DatabaseField
	public Long updatedAt;
	
	public static final long ACCOUNT_NOTIFICATION = 1;
	public static final long ACCOUNT_SECRETARY = 189;
	public static final long ACCOUNT_WX = -1;
}
