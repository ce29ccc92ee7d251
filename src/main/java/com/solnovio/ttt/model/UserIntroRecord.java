/*
 * Pairs a startup with introduction timing, count and the latest note.
 */
package com.solnovio.ttt.model;

public class UserIntroRecord {
	
	public long time;//最后一次被引荐时间
	public int times;//引荐次数
	public Startup startup;
	public String note;//最后一次被引荐时创业者对项目的备注

}
