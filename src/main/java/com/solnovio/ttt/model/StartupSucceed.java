/*
 * Plain data for a startup success record with its figures, stage values, event list and linked
 * Startup; TopicStartupSucceeds carries lists of these in its data field.
 */
package com.solnovio.ttt.model;

import java.util.List;

public class StartupSucceed {
	
	public Long id;
	public Long createdAt;
	public Integer adscore;
	public String summary;
	public Long value;
	public Long amount;
	public Const.FundStage fundStage;
	public String cover;
	public Float share;
	public Integer days;
	public Const.StartupStage startupStage;
	public String raisingId;
	public Long startupId;
	public List<StartupSucceedEvent> events;
	public Long confirmedRaised;
	public Long raised;
	public Startup startup;
}
