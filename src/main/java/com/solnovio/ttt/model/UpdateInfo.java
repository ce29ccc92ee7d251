/*
 * Plain data for an update notice: version, title, URL, description, force flag and date.
 */
package com.solnovio.ttt.model;

public class UpdateInfo {
	public String ver;
	public String title;
	public String url;
	public String desc;
	public boolean force;
	public long date;
}
