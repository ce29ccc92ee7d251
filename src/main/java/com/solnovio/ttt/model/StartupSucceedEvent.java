/*
 * One entry of a StartupSucceed events list, with text, link and time.
 */
package com.solnovio.ttt.model;

public class StartupSucceedEvent {
	public Long id;
	public String event;
	public String link;
	public Long time;
	public Integer type;
	public Long succeedId;
}
