/*
 * Shared constants and enums for the model layer: terminal and push codes, and the enum types that
 * other model classes use for their typed fields. Two static helpers map a RoleType to a coarser
 * RoleScope and to a Chinese display label. Enum constants travel by name: the Role and EntityView
 * JSON adapters resolve them with valueOf, so renaming or removing a constant makes matching input
 * fail with IllegalArgumentException.
 */
package com.solnovio.ttt.model;

public class Const {
    /**
     * Terminal codes: WEB is 1, WAP 2 and API 3, whatever the declaration order.
     */
    public static final int TERM_WAP = 2;
    public static final int TERM_API = 3;
    public static final int TERM_WEB = 1;

    public static final String PUSH_IM = "im";
    public static final String PUSH_NOTIFY = "ntf";

    public static enum ChatType {
        Single,
        Group
    }

    public static enum MessageType {
        Text,
        Video,
        Image,
        URL,
        Voice,
        Location,
        Namecard,
        Normal
    }

    public static enum SmsType {
        Register,
        Login,
        Password,
        BindDevice,
        Invite
    }

    public static enum Gender {
        Male, Female
    }

    public static enum Degree {
        Master,
        Bachelor,
        Doctor
    }

    /**
     * Classifies the identifier held in Account.account.
     */
    public static enum AccountType {
        Mobile,
        Email,
        Wechat,
        WxApp,
        WxUnion;
    }

    /**
     * Each role carries an explicit integer code, 1 to 13 in declaration order. value() returns
     * that code, so reordering the constants changes ordinal() but not value(); for example
     * Referrer.value() is 12.
     */
    public static enum RoleType {
        Founder(1),
        CoFounder(2),
        Investor(3),
        Advisor(4),
        Mentor(5),
        Attorney(6),
        BoardMember(7),
        Employee(8),
        Incubator(9),
        Customer(10),
        Partner(11),
        Referrer(12),
        Portfolio(13);

        private final int val;

        RoleType(int val) {
            this.val = val;
        }

        public int value() {
            return val;
        }

    }

    /**
     * Groups the roles into scopes: Founder and CoFounder become Founders, Investor and Incubator
     * become Investors, and Customer, Partner and Portfolio become Customers. A null role throws
     * NullPointerException from the switch.
     */
    public static RoleScope getRoleScope(RoleType role) {
        switch (role) {
            case Founder:
            case CoFounder:
                return RoleScope.Founders;
            case Investor:
            case Incubator:
                return RoleScope.Investors;
            case Customer:
            case Partner:
            case Portfolio:
                return RoleScope.Customers;
            // Advisor, Mentor, Attorney, BoardMember, Employee and Referrer land here, as would
            // any role added without its own case.
            default:
                return RoleScope.Members;
        }
    }

    /**
     * Result type of getRoleScope, where Members is the fallback.
     */
    public static enum RoleScope {
        Founders, Members, Investors, Customers
    }

    public static enum RelType {
        Default, Require
    }

    /**
     * Returns the Chinese display label for a role. Every current constant has its own case, so
     * the default null is reached only by a constant with no case here; a null argument throws
     * NullPointerException.
     */
    public static String tr(RoleType rt) {
        switch (rt) {
            case CoFounder:
                return "联合创始人";
            case Founder:
                return "创始人";
            case Investor:
                return "投资人";
            case Advisor:
                return "投资顾问";
            case Mentor:
                return "创业导师";
            case Attorney:
                return "法律顾问";
            case Employee:
                return "成员";
            case Incubator:
                return "孵化器";
            case Customer:
                return "客户";
            case Partner:
                return "合作伙伴";
            case Referrer:
                return "推荐人";
            case BoardMember:
                return "董事会成员";
            case Portfolio:
                return "投资案例";
            default:
                return null;
        }
    }

    public static enum TagType {
        Normal,

        /* location relative tags */
        Location,  // any locations
        Market,    // domestic markets, foreign markets

        /* Startup relative tags */
        Tech,
        Skill,

        /* User relative tags */
        College,    // colleges of user study
        Career,     // company of user work

        /* Misc tags*/
        Service,    // all investors's services
        Metric,     // settle metric type for startup
        Category,   // the categories of startups involved
        Platform    // all supported platforms like iOS/Android
    }

    public static enum Followable {
        User,
        Startup,
        College,
        Market
    }

    /**
     * Values of the JSON model field that EntityView.JsonAdapter and Role.RoleJsonAdapter use to
     * pick a concrete class; matching is by exact, case-sensitive name.
     */
    public static enum EntityType {
        User,
        Startup,
        Tag
    }

    public static enum Commentable {
        Startup
    }

    public static enum FeedType {
        StartupRole,
        Comment,
        Follow,
        StatusUpdate
    }

    public static enum UploadType {
        Avatar,
        Logo,
        Photo,
        NameCard,
        Video,
        DemoFile,
        BP,
        TractionPhoto,
        PlanPhoto,
        Certification,
        CertificationPhoto,
        MsgVideo,
        MsgVoice,
        MsgPhoto
    }

    public static enum MediaType {
        Photo,
        Video,
        Manual
    }

    public static enum MediaScope {
        ProductMedia,
        TracMedia,
        PlanMedia,
        JobMedia
    }

    public static enum TracPeriod {
        Total, Yearly, Monthly
    }

    /**
     * Review state shared by FundLead, Role, Spot and Raising.
     */
    public static enum Audit {
        Pending,
        Accepted,
        Rejected,
        Cancelled
    }

    public static enum FinanceType {
        Report, Anticipation
    }

    public static enum FinanceDetailType {
        Revenue,
        Cost,
        Expense
    }

    public static enum Operator {
        Admin, Contactor
    }

    public static enum Payment {
        Once, Twice, Seasonly
    }

    public static enum InformType {
        Report,
        Feedback
    }

    public static enum ArticleRootType {
        Help
    }

    public static enum Users {
        All, Connected, Nearby, Following
    }

    /**
     * Three rows of two floats each. final fixes only the outer reference, so the rows and their
     * elements can still be reassigned at runtime.
     */
    public final static float[][] CARRY_OPTION = new float[][]{
            new float[]{0.025f, 0.005f},
            new float[]{0.05f, 0},
            new float[]{0, 0.01f}
    };

    public static enum Founders {
        All, Recommended, Connected, Nearby, Following
    }

    public static enum Investors {
        All, Recommended, Finance, Game, Connected, Nearby, Following, Relation, New
    }

    public static enum Startups {
        All, Recommended, Finance, Game, Funding, Hot, Connected, Nearby, Following, New,
        Created, Succeed
    }

    public static enum StartupType {
        Startup, Company, VCFirm, Incubator, Public, SeedFund, PrivateEquity
    }

    @Deprecated
    public static enum Platform {
        iOS, Android, Web, Other
    }

    /**
     * Each stage keeps a Chinese label in the public desc field, which callers read directly
     * because there is no getter.
     */
    public static enum StartupStage {
        Prototype("概念阶段"), Demo("DEMO阶段"), Beta("测试阶段"), Launched("已上线"), BusinessPlan("产品概念"),
        Dev("产品研发"), OpenBeta("公开测试"), Customer("已有用户"), Revenue("已有收入"),
        LargeRevenue("规模收入"), Profit("已经盈利"), LargeProfit("规模盈利");

        public String desc;

        StartupStage(String desc) {
            this.desc = desc;
        }
    }

    /* 融资状态 */
    public static enum FundState {
        /**
         * Raising keeps this FundState and the FundStage below as separate fields, state and
         * stage.
         */
        None, Valuation, Reservation, Funding
    }

    /**
     * Same label pattern as StartupStage; Raising.stage and Prefer.stages use this enum.
     */
    public static enum FundStage {
        None("无 "), Seed("天使轮"), PreA("Pre-A轮"), SeriesA("A轮"), SeriesB("B轮"),
        SeriesC("C轮"), SeriesD("D轮"), PreIPO("Pre-IPO"), Acquired("被收购"), Other("其他");

        public String desc;

        FundStage(String desc) {
            this.desc = desc;
        }
    }

    public static enum RaisingStatus {
        Valid, Succeed, Done, Cancelled, Failed
    }

    public static enum JobShip {
        Cofounder, Elite, Advisor
    }

    /**
     * Stored in Notification.type. Removing a constant, the two deprecated ones included, would
     * leave rows or data that carry its name unreadable.
     */
    public static enum NotifyType {
        StartupComment,
        UserRoleApply,
        UserRoleAudit,
        StartupRoleApply,
        StartupRoleAudit,
        HelloNotify,
        ReviewNotify,
        FollowNotify,
        @Deprecated
        StartupQuestion,
        @Deprecated
        StartupAnswer,
        InvestorAudit,
        BackerApply,
        BackerAudit,
        BackerDelete,
        StartupRefered,
        IntroApply,
        AcceptTalk,
        ValuationApply,     // 填写了估值
        ValuationAccepted,  // 创业者确认了估值
        ReservationApply,   // 申请认领某轮
        ReservationCancelled,  // 投资人取消了认领
        FundingCancelled,   // 创业者取消了该轮融资
        FundLeaderApply,    // 申请领投
        FundLeaderAudit,    // 领投申请审批结果
        FundLeadNotify,     // 创业者通知某人领投
        FundActiveInvite,   // 注册跟投者和投资者状态变化
        FundActiveApply,
        FundActiveRejected,
        FundActiveAccepted,
        FundActived,
        InvestApply,        // 投资申请
        InvestAudit,        // 投资申请审批结果
        InvestInviteApply,  // 邀人投资
        InvestInviteAudit,  // 需要确认
        InvestConfirmInvite, // 确认某人是投资人
        InvestFinishInvite,  // 表示需要投资
        InvestDelayed,       // 逾期未支付（投资人）
        InvestFailed,        // 跟投受累本次融资失败（投资人）
        InvestSucceed,       // 本次融资成功（投资人）
        RemittanceLaunched,  // 发起汇款（投资团队）
        RemittanceReceived,  // 接收到汇款（投资人）
        RemittanceDrawback,  // 汇款最终退回（投资人）
        RemittanceRemind,    // 汇款催缴通知（投资人）
        RemittanceDued,      // 汇款逾期（投资人）
        RemittanceFinished,  // 本轮汇款完成（投资人）
        PartershipPrepare,   // 准备设立合伙企业（领投人）
        PartershipEstablished,// 合伙企业设立完成（领投人）
        EscrowApply,         // 设立托管户（领投人）
        EscrowNotify,        // 托管户设立完毕（所有投资人）
        VoteLaunched,
        VoteFinished,
        InvestDrawbackApply,  //投资人申请撤回
        InvestTerminated,     //投资被终止
        CommissionNotify, //咨询/居间费用
        HelloApply,
        StartupAdmin,
        PlanApply,
        PlanAudit
    }

    public static enum InvestorMaterial {
        Identity,
        Income,
        NetWorth,
        VCFirm,
        InvestCase,
        Business,
        AuthorizeProof,
        CompanyOnline,
        Others
    }

    public static enum InvestorApply {
        Individual, Organization
    }

    /**
     * Kind of highlight held in Spot.type.
     */
    public static enum SpotType {
        Founder, TeamExp, Investor, Incubator, Traction, Raised, Advisor,
        Product, Invested, Founded, CaseNum, ExitAmount,
        Officer, FollowAmount, Institution, InvestYr, AmountYr
    }
}
