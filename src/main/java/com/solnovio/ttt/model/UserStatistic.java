package com.solnovio.ttt.model;

/**
 * Counters are boxed, so null means the count was not provided, not zero.
 */
public class UserStatistic {
	public Long id; //用户id
	public Integer invest; //用户参投过多少个项目
	public Integer following;//用户关注多少用户
	public Integer follower;
	public Integer feed; //用户发布了多少条feed
	public Integer backer; //用户扶持投资人状态
	public Integer view; // 用户被查看了多少次
	public Long lastlog;//上次登录时间 (客户端用)
	public Integer intro; // 用户被引荐了多少次
	public Integer followStartup; // 用户关注了多少项目
	public Integer followUser;// 用户关注了多少人
}
