/*
 * One traction value for an entity and metric at a given time and period; Startup keeps lists of
 * these.
 */
package com.solnovio.ttt.model;

public class Traction {
	public Long id;
	public Long entityId;
	public Long metricId;
	public Long value;
	public Long time;
	public String extra;
	public Long createdAt;
	public Long updatedAt;
	public Const.TracPeriod period;
	public String metricName;
}
