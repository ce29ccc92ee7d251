package com.solnovio.ttt.model;

/**
 * time and note describe only the latest intro, while times counts every intro.
 */
public class StartupIntroRecord {

	public long time;//最后一次引荐时间
	public int times;//总共发起引荐次数
	public User investor;//投资人用户
	public String note;//最后一次引荐时发表的评论

}
