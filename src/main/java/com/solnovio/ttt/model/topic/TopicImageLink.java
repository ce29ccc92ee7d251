/*
 * Topic carrying an image with its size and link URL, plus share fields. getShareInfo builds a
 * ShareInfo only when shareImg, shareTitle and shareTI are all set, and returns null otherwise.
 */
package com.solnovio.ttt.model.topic;

import com.solnovio.ttt.model.ShareInfo;

/**
 * type 4类型 图片
 * type 5类型 schema链接
 * type 6类型 图片+标题
 */
public class TopicImageLink extends BaseTopic {

    public String url;
	public String image;
	public int width;
	public int height;
	public String shareImg;
	public String shareDesc;
	public String shareTitle;
	public String shareTI;

	public ShareInfo getShareInfo() {
		if (shareImg == null || shareTitle == null || shareTI == null) return null;
		ShareInfo s = new ShareInfo();
		s.url = url;
		s.shareImg = shareImg;
		s.shareTitle = shareTitle;
		s.shareDesc = shareDesc;
		s.shareTI = shareTI;
		return s;
	}
}
