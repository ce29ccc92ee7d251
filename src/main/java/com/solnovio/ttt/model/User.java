/*
 * Holds a user's profile, investor terms and social lists as public fields. Helpers resolve the
 * current role, filter roles by type, and pick startups out of the mixed followings list. The list
 * helpers return null rather than an empty list when their source list is null or empty.
 */
package com.solnovio.ttt.model;

import java.util.ArrayList;
import java.util.List;

public class User extends EntityView {
	/**
	 * Fixed to the user entity type for every instance, as Startup does for its own type.
	 */
	public Const.EntityType model = Const.EntityType.User;

	public Long id;
	public String nick;// 昵称
	public String name;// 名字
	public String description;// 描述
	public Const.Gender gender;// 性别
	public String photo;// 头像
	public String phone;// 手机号
	public Tag residence;// 所在地
	public String homepage;// 个人主页
	public String cover;// 封面
	public List<Education> colleges;// 教育
	public String linkedin;// Linkedin 个人页
	public String achievement;// 成就
	public String concept;// 投资概念
	public String intro;// 引荐信息
	public List<User> mutuals;// 共同好友列表
	public Integer mutualCount;// 共同好友数量
	public UserStatistic statistic;// 统计、状态数据
	public List<Tag> tags;// 投资领域tags
	public List<User> followers;// 关注者
	public List<EntityView> followings;// 关注的对象
	public String relation;// 与当前用户的关系
	public List<Role> roles;// 用户代表过、代表的公司
	public Role currentRole;// 用户当前身份
	public String idCardNo; // 身份证号
	public String idCardPic; // 身份证正面照
	public List<User> reviews;// 认证人列表
	public int completeness;// 完整度
	public Long createdAt;// 用户创建时间
	public List<EntityView> expRequires; // 用户期望要求的个人能力信息
	public Long maxInvestAmount; // 投资金额
	public Long minInvestAmount; // 投资金额
	public Float minCommission; // 投资过程服务佣金提成
	public Float maxCommission; // 投资过程服务佣金提成
	public Long minBackAmount; // 支持金额
	public List<Const.StartupStage> stageRequires; // 要求的项目阶段
	public List<User> leaders;// 用户的跟投leaders
	public List<Startup> leadings;// 用户正在领投的项目
	public List<Startup> intros;// 用户被引荐过的项目
	public String wechat;// 微信
	public int credit;// 用户可信程度
	public int founder;// 是否创过业

	public String backClause;// 跟投条款
	public List<User> backers;// 跟投人列表
	public String weibo;
	public Integer dealsYr;
	public Const.InvestorApply investorApply;// 投资人申请

	public Integer degree;
	public int level;// 决策人的级别
	public Boolean idCardNoVerified;
	public Boolean idCardPicVerified;
	public String nameCardPic;// 名片照片
	public boolean nearby; //是否附近
	public boolean leader;//此用户是不是leader
	public boolean refered;//此用户是不是被引荐
	public boolean nameVerified;//此用户是否已通过认证

	/*---- functions ----*/
	public Role getCurrentRole() {
		// An explicitly set currentRole wins. Otherwise the first role in roles flagged current is
		// returned, or null if none is flagged or roles is null or empty.
		if (currentRole != null) return currentRole;
		if (roles == null || roles.size() == 0) return null;
		for (Role role : roles) {
			if (role.current) {return role;}
		}
		return null;
	}

	/**
	 * Returns null for a null or empty roles list; otherwise returns a new list of the roles of
	 * the given type, in order, which may be empty.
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

	/**
	 * followings holds mixed EntityView objects; only Startup instances are kept, so a list with
	 * no startups yields an empty list rather than null.
	 */
	public List<Startup> getFollowingStartups() {
		List<Startup> ret = null;
		if (followings == null || followings.size() == 0) return ret;
		ret = new ArrayList<Startup>();
		for (EntityView e : followings) {
			if (e instanceof Startup) ret.add((Startup) e);
		}
		return ret;
	}
}
