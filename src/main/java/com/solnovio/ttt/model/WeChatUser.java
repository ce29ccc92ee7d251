/*
 * Plain data for a WeChat user profile, with openid, unionid and an errcode field.
 */
package com.solnovio.ttt.model;

public class WeChatUser {

	public String openid;
	public String nickname;
	public Integer sex;
	public String province;
	public String city;
	public String country;
	public String headimgurl;
	public Integer errcode;
	public String unionid;
}
