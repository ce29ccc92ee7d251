/*
 * Keeps the signed-in account in one lazily created shared instance. The token, user id, expiry
 * and device flag are read from ConfigUtil by initAccountLocal, or written there by
 * registerLoginSuccessedInfo, and the profile in me is restored from the CacheService ME entry.
 * initAccount runs that local load first. When a token and a positive userId exist, it then starts
 * asynchronous server loads whose callbacks later replace me, accounts and myOpStartups.
 * resetAccountInfo wipes saved config except a set of app-level keys, drops the cached lists and
 * re-runs initAccount. The WeChat helpers keep a pending transaction id in config between the
 * login and bind steps.
 */
package com.solnovio.ttt.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.solnovio.ttt.SolnoVioApplication;
import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.main.MainActivity;
import com.solnovio.ttt.controller.me.MyInvestorApplyActivity;
import com.solnovio.ttt.controller.me.MyInvestorApplyResultActivity;
import com.solnovio.ttt.controller.register.ValidatePhoneInputPhoneFragment;
import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.model.ContactModel;
import com.solnovio.ttt.im.model.message.Message;
import com.solnovio.ttt.im.model.message.msgbody.ELinkMsgBody;
import com.solnovio.ttt.im.service.ChatService;
import com.solnovio.ttt.im.service.ContactService;
import com.solnovio.ttt.im.service.IMService;
import com.solnovio.ttt.model.Account;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.model.WeChatUser;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.HttpCacheJsonResponseHandler;
import com.solnovio.ttt.net.HttpJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.UiSafeHttpResponseHandler;
import com.solnovio.ttt.net.request.GetRequest;
import com.solnovio.ttt.net.request.LoginRequest;
import com.solnovio.ttt.net.request.ReqPushBind;
import com.solnovio.ttt.net.request.ReqWXAPPBind;
import com.solnovio.ttt.utils.ConfigUtil;
import com.solnovio.ttt.utils.DeviceUtil;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.JSONUtil;
import com.solnovio.ttt.utils.Log;
import com.solnovio.ttt.utils.ToastUtil;
import com.solnovio.ttt.view.dialog.DialogConfirm;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * @FileName: com.solnovio.ttt.service.AccountService.java
 * @Description: 提供当前账户和登录信息的服务
 */
public class AccountService {
    public static String TAG = "AccountService";
    /**
     * Config key under which loadMyInfoFormServer stores the millisecond clock time at which it
     * last started the /me request.
     */
    public static final String CFG_GET_ME_INFO_LAST_TIME = "getMeInfoLastTime";
    public static AccountService _instance;
    /**
     * Creates the shared instance on first use; every account field below lives on this one
     * object, so callers must go through getInstance rather than constructing their own.
     */
    public static AccountService getInstance() {
        if(_instance == null) {
            _instance = new AccountService();
        }
        return _instance;
    }
    //普通变量
    //登录返回
    private String access_token;        //获取的授权 token
    /**
     * Zero means no signed-in user; initAccount and both registerLoginSuccessedInfo overloads
     * treat only values above zero as valid.
     */
    public long userId;                 //登录用户的id
    public long expireAt;               //token超时时间，暂时不起作用
    public boolean deviceValid;         //设备是否有效
    //配置信息
    private String pushId;              //上传的Android推送Id

    //服务器返回信息
    public User me;                     //我的详细信息
    /**
     * Replaced wholesale by loadMyOpStartupsFromServer and set to null by resetAccountInfo; reads
     * and writes of this list synchronize on flagMyOpStartups.
     */
    public List<Startup> myOpStartups;  //我管理的项目列表
    public List<Account> accounts;      //我的账户信息
    /**
     * Lock object for myOpStartups, used by isMyStartup, the op_startups callback and
     * resetAccountInfo.
     */
    private final Byte flagMyOpStartups = 0;  //会存在多线程的麻烦

    /**
     * 获取当前账户的授权
     * @return    授权字符串
     */
    public String getAccessToken() {
        // Falls back to the saved config when the field is still null, initialising ConfigUtil
        // with the application if needed, so the token is available even before initAccountLocal
        // has run; a missing token stays null and is re-read on every call.
        if(access_token == null) {
            if(!ConfigUtil.isInit()){
                ConfigUtil.init(SolnoVioApplication.getInstance());
            }
            access_token = ConfigUtil.getStringConfig("access_token", null);
        }
        return access_token;
    }

    /**
     * 获取当前登录用户的等级。
     * @return    当前用户的等级
     */
    public int getMyLevel() {
        // Reads the shared instance rather than this; with no profile loaded it reports 0, the
        // same level that loadMyInfoFormServer treats as a founder.
        if(_instance == null || _instance.me == null) {
            return 0;
        }else{
            return _instance.me.level;
        }
    }

    public void setPushId(Context ctx, String pushId) {
        // Acts only when the id differs from the current one: it persists the new id and tries to
        // register it with the server, so repeating the same id does nothing.
        if(this.pushId == null || (! this.pushId.equals(pushId) ) ) {
            this.pushId = pushId;
            ConfigUtil.setConfig("pushId", pushId, true);
            bindPushId(ctx.getApplicationContext(), pushId);
        }
    }
    public String getPushId() {
        return pushId;
    }

    /**
     * 返回是否已经登录
     * @return 是否已经登录
     */
    public boolean isAuthed() {
        // Checks the field only, unlike getAccessToken, so this stays false until
        // initAccountLocal, a login registration or getAccessToken has filled access_token.
        return access_token!=null && access_token.length()>0 ;
    }

    /**
     * 返回是否已经进行了微信绑定
     * @return 是否已经微信绑定
     */
    public boolean hasBindWx(){
        // Relies on the list filled by loadMyAccount; before that response arrives, or after a
        // reset, it reports false even for a bound account.
        if(accounts == null || accounts.size() == 0) {
            return false;
        }
        for(Account account : accounts) {
            if(account.type == Const.AccountType.WxApp){
                return true;
            }
        }
        return false;
    }

    /**
     * 返回是否已经进行了手机绑定
     * @return 是否已经手机绑定
     */
    public boolean hasBindPhone(){
        // Same scan as hasBindWx but for the Mobile account type, with the same dependence on
        // loadMyAccount having completed.
        if(accounts == null || accounts.size() == 0) {
            return false;
        }
        for(Account a: accounts) {
            if(a.type == Const.AccountType.Mobile){
                return true;
            }
        }
        return false;
    }

    /**
     * 检查是否进行了手机绑定，如果没有将进入手机绑定流程，并返回false
     * @param ctx    上下文
     * @return    是否已绑定手机
     */
    public boolean checkHasBindPhone(final Context ctx){
        // Returns false at once while the dialog is still showing, so callers should stop their
        // action on false; the confirm button starts the phone validation flow and the cancel
        // button has no listener.
        if(! hasBindPhone()){
            DialogConfirm dialogConfirm = new DialogConfirm(ctx);
            dialogConfirm.show("绑定手机号", "约谈，询价等服务需要验证你的手机号", "立即绑定", new DialogConfirm.OnClickListener() {
                @Override
                public boolean onClick(AlertDialog dialog) {
                    ValidatePhoneInputPhoneFragment.startValidatePhone(ctx);
                    return false;
                }
            }, "取消", null, true);
            return false;
        }else {
            return true;
        }
    }

    /**
     * 初始化本地数据，这里只读取本地的普通变量，不进行服务器端的调用
     * @param ctx 上下文
     */
    public void initAccountLocal(Context ctx) {
        // Only reads saved values into fields and restores the profile; no network call is made
        // here.
        Context appCtx = ctx.getApplicationContext();
        access_token = ConfigUtil.getStringConfig("access_token", null);
        expireAt = ConfigUtil.getLongConfig("expireAt", 0);
        deviceValid = ConfigUtil.getBooleanConfig("deviceValid", false);
        userId = ConfigUtil.getLongConfig("userId", 0);
        pushId = ConfigUtil.getStringConfig("pushId", null);
        SolnoVioApplication.getIMConfig(ctx).initByAppConfig();

        //这里设置的对象，会在部分服务中使用，例如CacheService，所以这里需要先进行设置
        if(isAuthed()) {
            String meCache = CacheService.getInstance().getCache(appCtx, CacheService.ME);
            if(meCache != null) {
                me = GSONUtil.getGsonInstence().fromJson(meCache, User.class);
            }else{
                me = new User();
                me.id = userId;
            }
        }else{
            // Signed out means no profile object at all, which getMyLevel and
            // showMyInvestorAuditInfo handle as level 0 and no action respectively.
            me = null;
        }
    }

    /**
     * 初始化应用缓存（包括本地和服务器两份）
     * @param ctx 上下文
     */
    public void initAccount(Context ctx) {
        // The local load must run first, because the check below reads access_token and userId,
        // which it fills.
        initAccountLocal(ctx);
        Context appCtx = ctx.getApplicationContext();
        //首先加载服务器的我的信息
        if(!TextUtils.isEmpty(access_token) && userId>0 ) {
            loadMyAccount(ctx, null);
            SolnoVioApplication.getIMConfig(ctx).initByAppConfig();
            loadMyInfoFormServer(appCtx, null);            //用户的基础信息
            PreferService.getInstance().loadMyPrefer(appCtx, null);
            IMService.getInstance().insureOnline(appCtx);  //IM
            NotifyService.getInstance().getNewNotificationFromServer(appCtx);      //消息中心信息
            loadMyOpStartupsFromServer(appCtx, null);
            ContactService.getInstance().getContactFromServer(appCtx);
            initMyConfigFromServer(appCtx);
        }
    }


    /**
     * 初始化我的配置项，从服务器上获取。
     * 这方法现在这里实现不合适，但如果不标注设计，后续肯定忘记，所以先占位标注，其他同学进行修改处理
     * @param ctx 上下文
     */
    public void initMyConfigFromServer(final Context ctx) {
        //TODO: 实现我的配置的处理，这一块和本地的配置信息完全不同，需要要这里请求
    }


    /**
     * 绑定push id，并上传到服务器
     * @param ctx          上下文
     * @param pushId       Push的id
     */
    public void bindPushId(Context ctx, String pushId) {
        // Skips an empty id and a signed-out account; the server reply is ignored. Before login
        // the id instead travels inside the LoginRequest.
        if( null != pushId && pushId.length() != 0
            && isAuthed() ) {

            ReqPushBind reqPushBind = new ReqPushBind();
            reqPushBind.pushId = pushId;

            NetworkManager.startQuery(reqPushBind, new UiSafeHttpJsonResponseHandler(ctx.getApplicationContext()){
                @Override
                public boolean onSuccessJson(JsonElement jsonElement) {
                    return false;
                }
            });
        }
    }
    /**
     * 加载用户基本信息 me
     * @param ctx                                       上下文
     * @param httpResponseHandler                       httpResponseHandler
     */
    public void loadMyInfoFormServer(final Context ctx, UiSafeHttpResponseHandler httpResponseHandler){
        // The time is stored before the request is sent, so a failed request still counts as the
        // last attempt.
        ConfigUtil.setConfig(CFG_GET_ME_INFO_LAST_TIME, System.currentTimeMillis(), false);
        NetworkManager.startQuery(new GetRequest("/me", null), new HttpJsonResponseHandler(httpResponseHandler){
            @Override
            public boolean onSuccessJson(JsonElement jsonElement) {
                // Replaces me with the server profile, then overwrites the ME cache entry that
                // initAccountLocal restores on the next start.
                me = GSONUtil.getGsonInstence().fromJson(jsonElement, User.class);
                // Existence is checked before the put, so the welcome message is added only when
                // no ME entry was cached yet; for example, the first /me reply with level 0 adds
                // the founder welcome, and later replies add nothing.
                boolean before = CacheService.getInstance().hasCache(ctx, CacheService.ME);
                CacheService.getInstance().putCache(ctx, CacheService.ME, jsonElement.toString());
                if(!before) {
                    if (me.level == 0) {
                        secretaryWelcomeFounder(ctx);
                    } else {
                        secretaryWelcomeInvestor(ctx);
                    }
                }
                return false;
            }
        });
    }

    /**
     * 添加小秘书欢迎语
     * @param ctx - 上下文
     */
    private void secretaryWelcomeFounder(Context ctx) {
        // Builds an incoming, undelivered link message from the secretary account to the current
        // userId and hands it to ChatService as a new chat entry.
        ELinkMsgBody msgBody = new ELinkMsgBody();
        msgBody.title = "Hi, 创业者看过来:";
        msgBody.desc = "1 小秘书将为你跟踪你创建项目的动态\n2 我们还为创业者准备了一系列免费资源:";
        msgBody.thumb = "drawable://"+ R.drawable.secretary_icon;
        msgBody.url = "http://www.appsite.example/topic/resource.html";
        msgBody.subtitle="创业资源免费获取";
        msgBody.subdesc = "查看详情";

        Message msg = new Message();
        msg.creator = SolnoVioApplication.getIMConfig(ctx).getJabberId(ContactModel.ACCOUNT_SECRETARY);     //ttt小秘书的账号
        // A random UUID gives each welcome message its own id.
        msg.uuid = UUID.randomUUID().toString();
        msg.to = SolnoVioApplication.getIMConfig(ctx).getJabberId(getInstance().userId);

        msg.setMsgBody(msgBody);

        ChatModel welcomeChat = new ChatModel();
        welcomeChat.setMessage(msg);
        welcomeChat.jid = SolnoVioApplication.getIMConfig(ctx).getJabberId(ContactModel.ACCOUNT_SECRETARY);
        welcomeChat.date = System.currentTimeMillis();
        welcomeChat.deliveryStatus = ChatModel.DeliveryStatus.DSNew;
        welcomeChat.direction = ChatModel.Direction.Incoming;

        ChatService.getInstance().addChatMessage(ctx, welcomeChat);
    }
    /**
     * 添加小秘书欢迎语
     * @param ctx - 上下文
     */
    private void secretaryWelcomeInvestor(Context ctx) {
        ELinkMsgBody msgBody = new ELinkMsgBody();
        msgBody.title = "Hi, 投资人看过来:";
        msgBody.desc = "1 名片拍照发给小秘书即可认证投资人。" +
                        "\n2 小秘书将为你跟踪关注过的项目和投资人动态。" +
                        "\n3 在“一句话介绍”中填写投资理念，可以让创业者进一步了解你。";
        msgBody.thumb = "drawable://"+ R.drawable.secretary_icon;
        msgBody.url = "http://appsite.example/app/helps";
        msgBody.subtitle="投融须知";
        msgBody.subdesc = "查看详情";

        Message msg = new Message();
        msg.creator = SolnoVioApplication.getIMConfig(ctx).getJabberId(ContactModel.ACCOUNT_SECRETARY);     //ttt小秘书的账号
        msg.uuid = UUID.randomUUID().toString();
        msg.to = SolnoVioApplication.getIMConfig(ctx).getJabberId(getInstance().userId);

        msg.setMsgBody(msgBody);

        ChatModel welcomeChat = new ChatModel();
        welcomeChat.setMessage(msg);
        welcomeChat.jid = SolnoVioApplication.getIMConfig(ctx).getJabberId(ContactModel.ACCOUNT_SECRETARY);
        welcomeChat.date = System.currentTimeMillis();
        welcomeChat.deliveryStatus = ChatModel.DeliveryStatus.DSNew;
        welcomeChat.direction = ChatModel.Direction.Incoming;

        ChatService.getInstance().addChatMessage(ctx, welcomeChat);
    }
    /**
     * 保存登录返回的基本信息到缓存，并加载用户信息
     * @param ctx                                       上下文
     * @param loginedInfo                               登录返回的信息
     * @return                                          是否注册成功（即得到主要信息userId）
     */
    public boolean registerLoginSuccessedInfo(final Context ctx, JsonObject loginedInfo) {
        // Requires both token and userId; expireAt and deviceValid keep their previous values when
        // absent. The token field is updated even if the userId then fails the check below.
        if(null != loginedInfo && loginedInfo.has("token") && loginedInfo.has("userId")) {
            access_token = loginedInfo.get("token").getAsString();
            if(loginedInfo.has("expireAt"))
                expireAt = loginedInfo.get("expireAt").getAsLong();
            if(loginedInfo.has("deviceValid"))
                deviceValid = loginedInfo.get("deviceValid").getAsBoolean();
            if(loginedInfo.has("userId"))
                userId = loginedInfo.get("userId").getAsLong();

            //确定userId有效，获取其他信息，并进行本地缓存
            if(userId > 0) {
                ConfigUtil.setConfig("access_token", access_token, true);
                ConfigUtil.setConfig("expireAt", expireAt, true);
                ConfigUtil.setConfig("deviceValid", deviceValid, true);
                ConfigUtil.setConfig("userId", userId, true);
                initAccount(ctx);

                return true;
            }
        }else {
            Log.e(TAG, "regist login successed info failed, the params is empty");
        }
        return false;
    }


    /**
     * 保存登录返回的基本信息到缓存，并加载用户信息
     * @param ctx                                       上下文
     * @param loginedInfo                               登录返回的信息
     * @return                                          是否注册成功（即得到主要信息userId）
     */
    public boolean registerLoginSuccessedInfo(final Context ctx, JSONObject loginedInfo) {
        // Unlike the JsonObject overload, missing keys reset the fields to defaults (null token, 0
        // expiry, false flag, 0 userId) instead of keeping old values.
        access_token = JSONUtil.getString(loginedInfo, "token",null);
        expireAt = JSONUtil.getLong(loginedInfo, "expireAt", 0L);
        deviceValid = JSONUtil.getBoolean(loginedInfo, "deviceValid", false);
        userId = JSONUtil.getLong(loginedInfo, "userId", 0L);

        //确定userId有效，获取其他信息，并进行本地缓存
        if(userId > 0) {
            ConfigUtil.setConfig("access_token", access_token, true);
            ConfigUtil.setConfig("expireAt", expireAt, true);
            ConfigUtil.setConfig("deviceValid", deviceValid, true);
            ConfigUtil.setConfig("userId", userId, true);
            initAccount(ctx);
            return true;
        }
        return false;
    }

    /**
     * 从User到Contact
     * @param contact contact
     * @param user u
     */
    public void fillWithUser(ContactModel contact, User user) {
        // Copies seven profile fields onto the contact; both arguments must be non-null.
        contact.id = user.id;
        contact.photo = user.photo;
        contact.name = user.name;
        contact.achievement = user.achievement;
        contact.founder = user.founder;
        contact.leader = user.leader;
        contact.level = user.level;
    }

    /**
     * 登录请求
     * @param ctx                                    上下文
     * @param userName                               用户名（或者手机）
     * @param password                               密码
     * @param httpResponseHandler                    httpResponseHandler
     */
    private void login(Context ctx, String userName, String password, UiSafeHttpResponseHandler httpResponseHandler) {
        // Country code is fixed to 0086, the device id comes from DeviceUtil's IMEI, and pushId is
        // sent even if it is still null.
        LoginRequest request = new LoginRequest();
        request.countryCode = "0086";
        request.account = userName;
        request.password = password;
        request.deviceId = DeviceUtil.getInstance(ctx).getIMEI();
        request.pushId = AccountService.getInstance().pushId;


        // validate returns a message describing the problem, or null; on a message it is shown as
        // a toast and the method returns without sending, so the handler is never called.
        String validteInfo = request.validate();
        if(validteInfo != null) {
            ToastUtil.showToast(ctx, validteInfo);
            Log.e(TAG, "无法登录，reason：" + validteInfo);
            return;
        }

        NetworkManager.startQuery(request, httpResponseHandler);
    }

    /**
     * 是否是我的项目
     * @param startupId 项目的id
     * @return 是否属于我的项目
     */
    public boolean isMyStartup(long startupId) {
        // The empty check runs without the lock, and the scan runs under it; the search is a
        // linear match on Startup.id.
        if(myOpStartups == null || myOpStartups.size() == 0) {
            return false;
        }
        boolean found = false;
        synchronized (flagMyOpStartups) {
            for(Startup startup : myOpStartups) {
                if(startup.id == startupId){
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * 加载我管理的项目
     * @param httpJsonResponseHandler    httpJsonResponseHandler
     */
    public void loadMyOpStartupsFromServer(final Context ctx, final UiSafeHttpJsonResponseHandler httpJsonResponseHandler) {
        // When signed out it only logs and returns, so the supplied handler receives no callback.
        if(!isAuthed()){
            android.util.Log.e(TAG, "不能获取我管理的项目信息，请先确保已经登录");
            return;
        }
        ctx.getApplicationContext();
        GetRequest getRequest = new GetRequest("/op_startups", null);
        // The callback swaps in the list parsed from the response's data array under the lock; if
        // data is absent, Gson yields null and the list becomes null.
        NetworkManager.startQuery(getRequest, new HttpCacheJsonResponseHandler(httpJsonResponseHandler, "/op_startups"){
            @Override
            public boolean onSuccessJson(JsonElement response, boolean fromCache) {
                JsonObject res = response.getAsJsonObject();
                synchronized (flagMyOpStartups) {
                    myOpStartups = GSONUtil.getGsonInstence().fromJson(res.get("data"), new TypeToken<List<Startup>>() {}.getType());
                }
                return false;
            }
        });
    }


    /**
     * 获取账户信息，例如微信绑定，手机绑定等
     * @param httpResponseHandler httpResponseHandler
     */
    public void loadMyAccount(final Context ctx, UiSafeHttpResponseHandler httpResponseHandler) {
        // There is no sign-in check here. The callback replaces accounts with the parsed data
        // array, which hasBindWx and hasBindPhone then read.
        NetworkManager.startQuery(new GetRequest("/accounts", null), new CacheJsonResponseHandler(ctx, httpResponseHandler, "/accounts"){
            @Override
            public boolean onSuccessJson(JsonElement jsonElement, boolean fromCache) {
                JsonObject res = jsonElement.getAsJsonObject();
                accounts = GSONUtil.getGsonInstence().fromJson(res.get("data"), new TypeToken<List<Account>>() {}.getType());
                return false;
            }
        });
    }

    /**
     * logout
     * 1.服务器返回登出成功后重置账户信息
     * 2.重新启动主页面
     * @param ctx                       上下文
     */
    public void logout(final Context ctx) {
        // Local state is reset only after the server confirms the logout; on failure the error is
        // shown and handling passes to the base handler with the account left intact.
        GetRequest getRequest = new GetRequest("/logout", null);
        NetworkManager.startQuery(getRequest, new UiSafeHttpJsonResponseHandler(ctx) {
            @Override
            public boolean onSuccessJson(JsonElement response) {
                //切换到未登录
                resetAccountInfo(ctx);
                // Restarting with the application context needs the NEW_TASK flag that restartApp
                // adds.
                restartApp(ctx.getApplicationContext());
                return false;
            }
            @Override
            public boolean onFailure(int statusCode, String errorInfo) {
                ToastUtil.showToast(ctx, errorInfo);
                return super.onFailure(statusCode, errorInfo);
            }
        });
    }

    /**
     * 显示登录已经失效的提示
     * @param ctx                                    上下文
     */
    public void showLoginExpiredToask(Context ctx) {
        ToastUtil.showLongToast(ctx, "登录已经失效，请重新登录。");
    }

    public static final String ACTION_RESET_ACCOUNT = "com.solnovio.ttt.ResetAccount";
    /**
     * 重置账户信息，清理所有账户信息，退出登录流程
     * @param ctx 上下文
     */
    public void resetAccountInfo(Context ctx) {
        // Order matters: the IM connection is closed first, then the kept values are read, because
        // clearSavedConfig would erase them, and they are written back afterwards.
        Context applicationCtx = ctx.getApplicationContext();

        //断开连接，注销当前内存的账户信息
        IMService.getInstance().disconnect(ctx);
        //保留部分应用级别的配置
        int lastInstallAppVersion = ConfigUtil.getIntConfig("lastInstallAppVersion", 0);
        boolean isUploadContacts = ConfigUtil.getBooleanConfig("isUploadContacts", false);
        String pushId = ConfigUtil.getStringConfig("pushId", null);
        boolean new_vTabMeItemPreferNewFlag = ConfigUtil.getBooleanConfig("new_vTabMeItemPreferNewFlag", false);
        boolean new_vTabMeItemRelationNewFlag = ConfigUtil.getBooleanConfig("new_vTabMeItemRelationNewFlag", false);
        boolean new_lbTabMyNewFlag = ConfigUtil.getBooleanConfig("new_lbTabMyNewFlag", false);
        boolean new_filterByPrefer = ConfigUtil.getBooleanConfig("new_filterByPrefer", false);
        boolean new_hideStartup = ConfigUtil.getBooleanConfig("new_hideStartup", false);
        long lastTimeShowShareAppDialog = ConfigUtil.getLongConfig("lLastTimeShowShareAppDialog", 0);
        //清理配置
        ConfigUtil.clearSavedConfig(applicationCtx);
        ConfigUtil.setConfig("lastInstallAppVersion", lastInstallAppVersion,true);
        // A null push id is not written back, so the key simply stays absent after the clear.
        if(null != pushId)
            ConfigUtil.setConfig("pushId", pushId, true);
        ConfigUtil.setConfig("isUploadContacts", isUploadContacts,true);
        ConfigUtil.setConfig("new_vTabMeItemPreferNewFlag", new_vTabMeItemPreferNewFlag,true);
        ConfigUtil.setConfig("new_vTabMeItemRelationNewFlag", new_vTabMeItemRelationNewFlag,true);
        ConfigUtil.setConfig("new_lbTabMyNewFlag", new_lbTabMyNewFlag,true);
        ConfigUtil.setConfig("new_filterByPrefer", new_filterByPrefer,true);
        ConfigUtil.setConfig("new_hideStartup", new_hideStartup,true);
        ConfigUtil.setConfig("lLastTimeShowShareAppDialog", lastTimeShowShareAppDialog,true);
        PreferService.getInstance().clear();
        //清理内存缓存的数据
        accounts = null;
        synchronized (flagMyOpStartups) {
            myOpStartups = null;
        }
        // initAccount re-reads the cleared config, so with no saved token it skips the server
        // loads. PreferService is cleared both before and after this call.
        initAccount(applicationCtx);
        PreferService.getInstance().clear();
    }

    public void restartApp(Context ctx) {
        Intent intent = new Intent(ctx, MainActivity.class);
        // CLEAR_TASK takes effect only together with NEW_TASK; the two flags drop the existing
        // activity stack and start MainActivity as the new root.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * 我的用户等级认证处理，如果是普通用户就申请
     * @param ctx 上下文
     */
    public void showMyInvestorAuditInfo(Context ctx) {
        // Nothing happens without a loaded profile; a level above 0 opens the apply-result screen,
        // and level 0 opens the application form.
        if(null != me) {
            Intent intent;
            if(me.level > 0) {
                intent = new Intent(ctx, MyInvestorApplyResultActivity.class);
                ctx.startActivity(intent);
            }else {
                intent = new Intent(ctx, MyInvestorApplyActivity.class);
                ctx.startActivity(intent);
            }
        }
    }


    /**
     * 保存注册时，微信已经登录信息，然后提示需要绑定手机
     * @param ctx 上下文
     */
    public void saveWXLoginInfoWhenNoBind(Context ctx, String trId, WeChatUser wxUserInfo) {
        // The flag and the transaction id are saved as a pair; hasWxLoginButNotBind needs both,
        // and bindAccountWithWx sends the id.
        ConfigUtil.setConfig("bNotBindPhone", true, false);
        ConfigUtil.setConfig("sTrId", trId, false);
    }
    /**
     * 清理包括微信的登录流程信息信息
     * @param ctx 上下文
     */
    public void clearWXLoginInfoWhenNoBind(Context ctx) {
        ConfigUtil.removeConfig("bNotBindPhone");
        ConfigUtil.removeConfig("sTrId");
    }

    /**
     * 是否调用过微信登录，但是没有手机绑定，需要接着微信登录流程走
     * @param ctx - 上下文
     * @return 注册时，微信已经登录，但是手机绑定没有进行，但是已经调用了微信登录信息
     */
    public boolean hasWxLoginButNotBind(Context ctx) {
        // Both the flag and a non-null transaction id must be present; either one alone reports
        // false.
        boolean bNotBindPhone= ConfigUtil.getBooleanConfig("bNotBindPhone", false);
        String sTrId = ConfigUtil.getStringConfig("sTrId", null);

        if(bNotBindPhone && null!=sTrId) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * 绑定当前登录账号和微信已经登录的微信账号
     * @param ctx                     上下文
     * @param httpResponseHandler     httpResponseHandler
     */
    public void bindAccountWithWx(final Context ctx, UiSafeHttpResponseHandler httpResponseHandler) {
        //取出之前登录已经存储的登录状态信息
        String sTrId = ConfigUtil.getStringConfig("sTrId", null);
        // Sends the transaction id saved by saveWXLoginInfoWhenNoBind; if none was saved, the
        // request carries a null trId.
        ReqWXAPPBind reqWXAPPBind = new ReqWXAPPBind();
        reqWXAPPBind.trId = sTrId;
        NetworkManager.startQuery(reqWXAPPBind, httpResponseHandler);
    }

    /**
     * 使用登录的微信code，跟当前账号进行绑定
     * @param ctx                      上下文
     * @param wxCode                   登录code
     * @param httpResponseHandler      httpResponseHandler
     */
    public void bindAccountWithWxCode(final Context ctx, String wxCode, UiSafeHttpResponseHandler httpResponseHandler) {
        // Binds by the WeChat authorisation code instead of a saved transaction id; only the code
        // field is set.
        ReqWXAPPBind reqWXAPPBind = new ReqWXAPPBind();
        reqWXAPPBind.code = wxCode;
        NetworkManager.startQuery(reqWXAPPBind, httpResponseHandler);
    }
    /**
     * 启用微信的登录界面，获取微信的信息，用于登录或注册。
     * @param ctx           上下文
     * @param state         登录之后的处理，这里一般是不同的流程不一样
     */
    public void startWechatLogin(Context ctx, String state) {
        // An empty state is rejected with an exception because the state is what the WeChat
        // response is matched against to choose the follow-up flow.
        if(state==null || state.length()==0) {
            throw new NullPointerException("the state param is empty");
        }
        SendAuth.Req req = new SendAuth.Req();
        // snsapi_userinfo asks WeChat for permission to read the user's profile, not only the base
        // identity.
        req.scope = "snsapi_userinfo";
        req.state = state;
        WeChatService.getInstance().getWxapi(ctx).sendReq(req);
    }
}
