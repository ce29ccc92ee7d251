package com.solnovio.ttt.model;

/**
 * Counters are boxed, so a count that is not provided stays null rather than zero.
 */
public class StartupStatistic {
	public Long id;//项目id
	public Integer view;//项目被查看次数
	public Integer follower;//项目被关注次数
	public Integer feed;//项目发的feed数
	public Integer thumb;//点赞数
	public Integer intro;//被引荐次数
}
