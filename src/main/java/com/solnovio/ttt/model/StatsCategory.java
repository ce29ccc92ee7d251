/*
 * Per-category counters of startups and investors; the constructor sets only id and name, leaving
 * every counter null.
 */
package com.solnovio.ttt.model;

public class StatsCategory {
	
	public Long id;
	public String name;
	public Integer startupNew;
	public Integer startupSucceed;
	public Integer startupFunding;
	public Integer investorBehalf;
	public Integer investorPerson;

	public StatsCategory(long id, String name) {
		this.id = id;
		this.name = name;
	}
}
