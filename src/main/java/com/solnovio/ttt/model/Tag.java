/*
 * Tag record mapped by ORMLite to the tag table, with id as the primary key; the no-argument
 * constructor lets ORMLite instantiate rows.
 */
package com.solnovio.ttt.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tag")
public class Tag extends EntityView {

	@DatabaseField
	public String pinyin;

	@DatabaseField(id = true)
	public Long id;

	@DatabaseField
	public String name;//名称

	@DatabaseField
	public String alias;//别名

	@DatabaseField
	public Boolean confirmed;//是否确认过

	@DatabaseField
	public Long createdAt;//创建时间

	/**
	 * Stored as the enum's ordinal, so reordering TagType constants changes how stored rows read
	 * back.
	 */
	@DatabaseField(dataType = DataType.ENUM_INTEGER)
	public Const.TagType type;//标签类型

	@DatabaseField
	public String extra; //备注
	
	public Tag() {}

	public Tag(long id, String name) {
		this.id = id;
		this.name = name;
	}
}
