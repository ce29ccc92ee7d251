/*
 * Fetches the static filters.json file from the static resource host, with no parameters.
 */
package com.solnovio.ttt.net.request;

/**
 *  启动项目列表的筛选项数据
 */
public class ReqGetFilters extends GetStaticResourceRequest {

	public ReqGetFilters() {
		super("/static/filters.json", null);
	}

}
