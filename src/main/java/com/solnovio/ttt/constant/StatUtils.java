/*
 * Event names and parameter keys for the StatService statistics library, plus helpers that report
 * one key-value pair per event. Each typed overload turns a startup, user or contact into an
 * id-name string and passes it to the String overload, which sends it through StatService.
 */
package com.solnovio.ttt.constant;

import android.content.Context;

import com.solnovio.ttt.im.model.ContactModel;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.service.AccountService;
import com.tencent.stat.StatService;

import java.util.Properties;

public class StatUtils {
    public static final String AppLaunch = "app_launch";

    public static final String EventClick = "event_click";
    public static final String EventClick_Component = "component";

    public static final String ViewStartup = "view_startup";
    public static final String ViewUser = "view_user";
    public static final String ViewIncubator = "view_incubator";
    public static final String ShareToParam = "share_to";
    public static final String ShareToValue_WXSession = "wx_session";
    public static final String ShareToValue_WXTimeLine = "wx_timeline";
    public static final String ShareStartup = "share_startup";
    public static final String ShareUser = "share_user";
    public static final String ShareApp = "share_app";
    public static final String ShareIncubator = "share_incubator";
    public static final String IMChat = "im_chat";
    public static final String FollowStartup = "follow_startup";
    public static final String IntroStartup = "intro_startup";
    public static final String FollowUser = "follow_user";
    public static final String IntroUser = "intro_user";
    public static final String SearchStartup = "search_startup";
    public static final String SearchUser = "search_user";
    public static final String RelationStartup = "relation_startup";
    public static final String RelationUser = "relation_user";
    public static final String HIDDEN_STARTUP = "hidden_startup";

    public static final String SearchStartupPrefer = "search_startup_prefer";
    public static final String SearchStartupEntry = "search_startup_entry";//搜索-依赖列表-项目
    public static final String SearchUserEntry = "search_user_entry";//搜索-依赖列表-人

    // 项目列表-* 新-排序-热门
    public static final String ECComponent_StartupsListidHot = "项目列表-排序-热门";
    // 项目列表-* 新-排序-最新
    public static final String ECComponent_StartupsListidNew = "项目列表-排序-最新";
    // 项目列表-* 新-排序-默认
    public static final String ECComponent_StartupsListidDefault = "项目列表-排序-默认";
    // 列表项目-项目-约谈
    public static final String ECComponent_StartupsItemIntro = "列表项目-项目-约谈";
    // 项目列表-项目-关注
    public static final String ECComponent_StartupsItemFollow = "项目列表-项目-关注";

    public static final String ECComponent_StartupsSearch = "列表项目-搜索按钮";
    // 项目列表-名校项目
    public static final String ECComponent_StartupsSpecailsCollege = "项目列表-名校项目";
    // 项目列表-名企项目
    public static final String ECComponent_StartupsSpecailsCompany = "项目列表-名企项目";
    // 项目列表-人脉中的项目
    public static final String ECComponent_StartupsRelation = "项目列表-人脉中的项目";
    // 项目列表-筛选面板-打开
    public static final String ECComponent_StartupsFilterPanelOpen = "项目列表-筛选面板-打开";
    // 项目列表-筛选面板-提交
    public static final String ECComponent_StartupsFilterPanelCommit = "项目列表-筛选面板-提交";
    // 项目列表-偏好筛选-开启
    public static final String ECComponent_StartupsFilterPerferOn = "项目列表-偏好筛选-开启";
    // 项目列表-偏好筛选-关闭
    public static final String ECComponent_StartupsFilterPerferOff = "项目列表-偏好筛选-关闭";

    public static final String RelationMyEntry = "relation_my_entry";
    public static final String RelationMyUpload = "relation_my_upload";
    public static final String RelationMyNoResult = "relation_my_noresult";

    public static final String TimeLoading = "time_loading";
    public static final String TimeLoading_Where = "where";

    /**
     * Startup overload; buildStartupInfo gives the value format.
     */
    public static final void trackCustomKVEvent(Context ctx, String event, String param, Startup val){
        trackCustomKVEvent(ctx, event, param, buildStartupInfo(val));
    }

    /**
     * Reports the logged-in account; when no account is loaded, the value is 0-guest.
     */
    public static final void trackCustomKVEventOfMe(Context ctx, String event, String param){
        trackCustomKVEvent(ctx, event, param, buildUserInfo(AccountService.getInstance().me));
    }

    public static final void trackCustomKVEvent(Context ctx, String event, String param, User val){
        trackCustomKVEvent(ctx, event, param, buildUserInfo(val));
    }

    /**
     * Properties is a Hashtable, so a null param or a null value throws NullPointerException. The
     * typed overloads map null objects to a fixed label before they get here.
     */
    public static final void trackCustomKVEvent(Context ctx, String event, String param, String val){
        Properties prop = new Properties();
        prop.put(param, val);
        StatService.trackCustomKVEvent(ctx, event, prop);
    }

    /**
     * Example: id 42 named Alpha gives 42-Alpha, and a null startup gives 0-unknown. A null name
     * gives 42-null through string concatenation.
     */
    public static String buildStartupInfo(Startup val){
        return val == null ? "0-unknown" : String.valueOf(val.id) + "-" + val.name;
    }
    /**
     * Same id-name form for users; null gives 0-guest, so anonymous viewers fall under one value.
     */
    public static String buildUserInfo(User val){
        return val == null ? "0-guest" : val.id + "-" + val.name;
    }

    /**
     * Contact version of the id-name label, with its own fixed label for null.
     */
    public static String buildUserInfo(ContactModel val){
        return val == null ? "o-guest" : val.id + "-" + val.name;
    }

}
