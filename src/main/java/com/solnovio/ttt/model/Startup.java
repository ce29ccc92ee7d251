/*
 * Holds a startup's profile as public fields and adds read helpers over them: three filter role
 * lists by type, and three pick a cover, video-cover or video link out of productMedia. The role
 * filters return null, not an empty list, when their source list is null or empty, and a new list
 * otherwise. The media helpers return null when nothing qualifies.
 */
package com.solnovio.ttt.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Being an EntityView lets a Startup sit in User.followings, where User.getFollowingStartups picks
 * it out by type.
 */
public class Startup extends EntityView {
	public Const.EntityType model = Const.EntityType.Startup;
	public long id;
	public String name;
	public String companyDesc;
	
	public StartupStatistic statistic;

	public List<Milestone> milestones;

	public List<Spot> spots;

	public List<Role> roles;

	public List<User> intros;

	public int pbp;
	public int pfund;
	public String stageDesc;// 阶段描述
	public Const.StartupStage stage;// 阶段
	public Pattern pattern;
	public String cover;// 封面
	public List<Media> productMedia;// 产品媒体介绍
	public String product;// 产品介绍
	public String website;// 公司网页
	public String technology;// 技术
	public List<Media> tracMedia;// 市场表现媒体介绍
	public List<Traction> tractions;// 市场表现
	public String storyUrl;// 故事 网页链接
	public String story;// 故事 描述
	public String concept;// 理念
	public String plan;// 计划
	public List<Media> planMedia;// 计划媒体介绍
	public String logo; // logo
	public Raising raising; // 融资信息
	public String strategy;// 策略
	public Tag residence;// 所在地
	public String address;// 详细地址
	public List<Address> addrs;//工商资料地址
	public List<Long> operatorIds;//公司的操作者用户id列表
	public String relation;//用户跟这个项目的关系
	public Const.FundState fundState;	// 融资状态
	public Const.FundStage fundStage;	// 融资阶段
	public String metrics;// 指标
	public boolean nearby;	// 附近项目
	public List<Startup> relevants;//相似项目
	public List<Role> investors;//投资人
	public List<Role> founders;//创始人
	public List<Role> customers;//客户
	public List<User> followers;//关注者

	//详情
	public Integer degree;
	public Integer credit;//信任度
	public Integer completeness;//完整度
	public Long createdAt;//创建时间
	public List<Tag> tags;//标签
	public Const.StartupType type;//项目类型
	public Integer size; //企业规模
	public String companyName;//公司注册名称
	public String wechat;
	public String weibo;
	public List<Role> members;

	//营地属性
	public Boolean community;//是否有共享办公空间
	public Camp camp; 
	public boolean hidden;//是否隐藏


	//工商资料地址
	public static class Address {
		public Tag residence;
		public String detail;
	}
	
	//营地属性
	public static class Camp {
		public long id;
		public int invest;
		public int coop;
		public String capital;//资金状态
		public String cost;//开支预算
		public List<String> advantages;//我的优势
		public String requirement;//申请加入的要求
		public int open;//是否已公开
		public int free;//是否免费
	}

	/**
	 * Returns null when members is null or empty. Otherwise returns a new list of the members
	 * whose role is among the given types, kept in order; it is empty if none match or no types
	 * are passed.
	 */
	public List<Role> getMembersByTypes(Const.RoleType... roles) {
		List<Role> ret = null;
		if (members == null || members.size() == 0) return ret;
		ret = new ArrayList<Role>();
		for (Role r : members) {
			if (ArrayUtils.contains(roles, r.role)) {
				ret.add(r);
			}
		}
		return ret;
	}

	/**
	 * Same filter for a single type, compared by identity; passing null selects members whose role
	 * is null.
	 */
	public List<Role> getMembersByType(Const.RoleType roleType) {
		List<Role> ret = null;
		if (members == null || members.size() == 0) return ret;
		ret = new ArrayList<Role>();
		for (Role r : members) {
			if (r.role == roleType) {
				ret.add(r);
			}
		}
		return ret;
	}

	/**
	 * An explicit cover wins. Otherwise the first photo flagged cover is returned at once, or else
	 * the earliest photo. Example: [video, photo A, photo B flagged cover] gives B, and [photo A,
	 * photo B] gives A.
	 */
	public String getCoverUrl() {
		if (cover != null) return cover;
		if (productMedia == null || productMedia.size() <= 0) return null;
		String link = null;
		for (Media m : productMedia) {
			if (m.type == Const.MediaType.Photo) {
				if (m.cover) {
					return m.link;
				} else if (link == null) {
					link = m.link;
				}
			}
		}
		return link;
	}
	
	// 有封面时取第一张非封面照片，否则优先取第二张照片
	public String getVideoCoverUrl() {
		if (productMedia == null || productMedia.size() <= 0) return null;
		String link1 = null, link2 = null;
		boolean hasCover = false;
		for (int i = 0; i < productMedia.size(); i++) {
			Media m = productMedia.get(i);
			if (m.type != Const.MediaType.Photo) continue;
			if (m.cover) {hasCover = true; continue;}
			if (link1 == null) {link1 = m.link; continue;}
			if (link2 == null) {link2 = m.link;}
		}
		if (hasCover || link2 == null) return link1;
		return link2;
	}
	
	/**
	 * Returns the link of the first Video entry in productMedia, or null if there is none.
	 */
	public String getVideoUrl() {
		if (productMedia == null || productMedia.size() <= 0) return null;
		for (Media m : productMedia) {
			if (m.type == Const.MediaType.Video) return m.link;
		}
		return null;
	}

	/**
	 * Same null-or-filtered-list behavior as getMembersByType, applied to roles instead of
	 * members.
	 */
	public List<Role> getRoleByType(Const.RoleType type) {
		List<Role> ret = null;
		if (roles == null || roles.size() == 0) return ret;
		ret = new ArrayList<Role>();
		for (Role r : roles) {
			if (r.role == type) {
				ret.add(r);
			}
		}
		return ret;
	}
}
