/*
 * Entity view pairing an investor with introduction timing and count.
 */
package com.solnovio.ttt.model;

public class StartupIntrosRecord extends EntityView {
	
	public User investor;// 投资人
	public long time;//最后一次被引荐时间
	public int times;//引荐次数

}
