/*
 * Shows a list of notifications in a screen, reading them from NotifyService and letting the user
 * act on them. The activity loads one page of notifications into a shared list, and an inner
 * BaseAdapter hands each item to a recyclable ItemView row. Each row looks up an action config by
 * the notification's type, which decides which action buttons and which linked user or startup are
 * shown. Button taps go to doNotificationAction, which calls the audit, contact or add-contact
 * service. On success it writes the server's result back onto the notification and refreshes the
 * adapter, so the row redraws with its result text in place of the buttons.
 */
package com.solnovio.ttt.controller.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.controller.im.ChatActivity;
import com.solnovio.ttt.controller.investor.InvestorDetailActivity;
import com.solnovio.ttt.controller.startup.StartupDetailActivity;
import com.solnovio.ttt.im.service.ContactService;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.Notification;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.net.BaseRequest;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.ProgressBarResponseHandler;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.request.GetRequest;
import com.solnovio.ttt.service.NotifyService;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.ToastUtil;
import com.solnovio.ttt.view.base.TitleDefault;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Screen that owns the notification list and its adapter; rows reach back into its fields through
 * the inner classes.
 */
public class NotificationsActivity extends BaseActivity {


    private ListView lsNotifications;

    private View panelEmptyNotify;

    /**
     * Backing list for the adapter, which reads it by position; loading appends to it and nothing
     * here clears it.
     */
    private List<Notification> notifications = new ArrayList<Notification>();

    private MAdapter mAdapter;

    /**
     * Page last requested through getNotification, starting at 1.
     */
    private int currentPage = 1;

    /**
     * Number of notifications requested from NotifyService in one call.
     */
    private int pageSize = 100;

    /**
     * Starts this screen from any context.
     */
    public static void show(Context ctx){
        Intent intent = new Intent(ctx,NotificationsActivity.class);
        ctx.startActivity(intent);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notifications_activity);
        bindView();
        initData();
	}

    /**
     * Sets the title text, finds the list and the empty-state panel, and attaches the adapter over
     * the notifications list.
     */
    private void bindView() {
        TitleDefault title = (TitleDefault)findViewById(R.id.title);
        title.setTitle("系统消息");

        lsNotifications = (ListView)findViewById(R.id.lsNotifications);
        panelEmptyNotify = findViewById(R.id.panelEmptyNotify);

        mAdapter = new MAdapter();
        lsNotifications.setAdapter(mAdapter);

    }

    private void initData() {
        getNotification(1);
    }

    /**
     * Reads currentPage and pageSize from NotifyService, runs afterQuery on each item and appends
     * it to the list. Only then does it record page as currentPage and refresh the adapter, so the
     * query uses the page that was current before this call.
     */
    private void getNotification(int page){
        List<Notification> notificationList =  NotifyService.getInstance().getNotifications(this,currentPage,pageSize);
        // A null or empty result adds nothing, so the list keeps what it had.
        if(notificationList!=null&&notificationList.size()>0){
            for(Notification item:notificationList){
                item.afterQuery();
                notifications.add(item);
            }
        }
        // The empty state is decided only on the first page, so that the empty panel never
        // replaces rows already loaded. For example, if page 1 returns 0 items, the empty panel
        // shows and the list is hidden.
        if(page==1) {
            if (notifications.size() == 0) {
                panelEmptyNotify.setVisibility(View.VISIBLE);
                lsNotifications.setVisibility(View.GONE);
            } else {
                panelEmptyNotify.setVisibility(View.GONE);
                lsNotifications.setVisibility(View.VISIBLE);
            }
        }
        currentPage = page;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Adapter over the activity's notifications list. The item id is simply the position.
     */
    private class MAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return notifications.size();
        }

        @Override
        public Notification getItem(int position) {
            return notifications.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when the list offers one. The cast holds because this adapter
            // only ever returns ItemView rows.
            ItemView itemView = null;
            if(convertView==null){
                itemView = new ItemView(NotificationsActivity.this);
            }else{
                itemView = (ItemView)convertView;
            }
            itemView.setNotification(getItem(position));
            return itemView;
        }
    }

    /**
     * One notification row. Because rows are recycled, every visible part is set again on each
     * setNotification call, and the current notification and action config live in fields read at
     * click time.
     */
    public class ItemView extends FrameLayout{
        public TextView lbTime,lbTitle;

        public LinearLayout panelTableInfo;

        public View panelItem,vTitleSeperator,panelMessage;

        public TextView lbMessage;


        //实体
        public View panelEntity;
        public ImageView imgEntityPhoto;
        public TextView lbEntityName,lbEntityDesc;

        //动作
        public View panelAction;
        public View panelActionLeft;
        public View vActionLeftIcon;
        public TextView lbActionLeftTitle;

        public View panelActionRight;
        public View vActionRightIcon;
        public TextView lbActionRightTitle;

        //处理结果
        public View panelResult;
        public TextView lbResult;

        /**
         * Notification currently bound to this row; the click listeners act on it.
         */
        private Notification notification;
        /**
         * Action config for the bound notification's type. It is null when the type has no config
         * or the config has neither a left nor a right action.
         */
        private NotifyService.NotificationActionConfig actionConfig;

        private NotifyService notifyService;

        public ItemView(Context context) {
            super(context);
            init();
        }

        public ItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public ItemView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        /**
         * Inflates the row layout into this view, caches the child views and registers the click
         * listeners once. The listeners read fields rather than capturing values, so a recycled
         * row acts on whatever notification it holds now.
         */
        public void init(){
            LayoutInflater.from(NotificationsActivity.this).inflate(R.layout.notification_item,this);

            lbTime = (TextView)findViewById(R.id.lbTime);
            panelItem = findViewById(R.id.panelItem);
            lbTitle = (TextView)findViewById(R.id.lbTitle);
            vTitleSeperator = findViewById(R.id.vTitleSeperator);
            panelMessage = findViewById(R.id.panelMessage);
            lbMessage = (TextView)findViewById(R.id.lbMessage);
            panelTableInfo = (LinearLayout)findViewById(R.id.panelTableInfo);
            panelEntity = findViewById(R.id.panelEntity);
            imgEntityPhoto = (ImageView)findViewById(R.id.imgEntityPhoto);
            lbEntityName = (TextView)findViewById(R.id.lbEntityName);
            lbEntityDesc = (TextView)findViewById(R.id.lbEntityDesc);
            panelResult = findViewById(R.id.panelResult);
            lbResult = (TextView)findViewById(R.id.lbResult);
            panelAction = findViewById(R.id.panelAction);
            panelActionLeft = findViewById(R.id.panelActionLeft);
            panelActionRight =findViewById(R.id.panelActionRight);
            vActionLeftIcon = findViewById(R.id.vActionLeftIcon);
            lbActionLeftTitle = (TextView)findViewById(R.id.lbActionLeftTitle);
            vActionRightIcon = findViewById(R.id.vActionRightIcon);
            lbActionRightTitle = (TextView)findViewById(R.id.lbActionRightTitle);

            notifyService = NotifyService.getInstance();

            // The left button does nothing unless the current config defines a left action.
            panelActionLeft.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(actionConfig!=null&&actionConfig.left!=null){
                        doNotificationAction(actionConfig.left,notification);
                    }
                }
            });

            panelActionRight.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(actionConfig!=null&&actionConfig.right!=null){
                        doNotificationAction(actionConfig.right,notification);
                    }
                }
            });

            // Tapping the photo opens the user or startup detail screen, matching the same
            // entityKey test that decided what the entity panel shows.
            imgEntityPhoto.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(actionConfig!=null&&"user".equals(actionConfig.entityKey)&&notification.user!=null){
                        InvestorDetailActivity.showUser(getContext(),notification.user.id,notification.user);
                    }else if(actionConfig!=null&&"startup".equals(actionConfig.entityKey)&&notification.startup!=null){
                        StartupDetailActivity.showStartup(getContext(),notification.startup.id,notification.startup);
                    }
                }
            });
        }

        /**
         * Shows the action panel only when a config exists, and shows each side only when that
         * side's action is defined.
         */
        private void showActionPanel(){
            if(actionConfig==null){
                panelAction.setVisibility(View.GONE);
            }else{
                panelAction.setVisibility(View.VISIBLE);
                if(actionConfig.left!=null) {
                    panelActionLeft.setVisibility(View.VISIBLE);
                    NotifyService.NotificationAction action = actionConfig.left;
                    int iconId = 0;
                    if (!TextUtils.isEmpty(action.icon)) {
                        // The icon is looked up by name among the app's drawables. getIdentifier
                        // returns 0 when nothing matches, and an empty name leaves iconId at 0, so
                        // in both cases the icon is hidden and only the title shows.
                        iconId = getResources().getIdentifier(action.icon, "drawable", NotificationsActivity.this.getApplication().getPackageName());
                    }
                    if (iconId > 0) {
                        vActionLeftIcon.setVisibility(View.VISIBLE);
                        vActionLeftIcon.setBackgroundResource(iconId);
                    } else {
                        vActionLeftIcon.setVisibility(View.GONE);
                    }
                    lbActionLeftTitle.setText(action.title);
                }else{
                    panelActionLeft.setVisibility(View.GONE);
                }
                if(actionConfig.right!=null) {
                    panelActionRight.setVisibility(View.VISIBLE);
                    NotifyService.NotificationAction action = actionConfig.right;
                    int iconId = 0;
                    if (!TextUtils.isEmpty(action.icon)) {
                        // Same lookup as on the left side; an unknown icon name hides the icon
                        // view.
                        iconId = getResources().getIdentifier(action.icon, "drawable", NotificationsActivity.this.getApplication().getPackageName());
                    }
                    if (iconId > 0) {
                        vActionRightIcon.setVisibility(View.VISIBLE);
                        vActionRightIcon.setBackgroundResource(iconId);
                    } else {
                        vActionRightIcon.setVisibility(View.GONE);
                    }
                    lbActionRightTitle.setText(action.title);
                }else{
                    panelActionRight.setVisibility(View.GONE);
                }
            }
        }

        /**
         * A null notification leaves the row showing whatever it showed before.
         */
        public void setNotification(final Notification notification){
            if(notification!=null){
                this.notification = notification;

                // The config is looked up by the notification's numeric type turned into a string.
                // A config with both actions null counts as no config, so no action panel is shown
                // for it.
                NotifyService.NotificationActionConfig config = notifyService.getConfig(getContext(), String.valueOf(notification.type));
                if(config!=null&&(config.left!=null||config.right!=null)){
                    this.actionConfig = config;
                }else{
                    this.actionConfig = null;
                }

                // notification.time is read as milliseconds since the epoch and formatted as year,
                // month, day, hour and minute.
                String strTime = new SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(new Date(notification.time));
                if(TextUtils.isEmpty(strTime)){
                    lbTime.setVisibility(View.GONE);
                }else{
                    lbTime.setText(strTime);
                }

                // Read and unread notifications get different row backgrounds.
                if(notification.read){
                    panelItem.setBackgroundResource(R.drawable.notif_item_read_bg);
                }else{
                    panelItem.setBackgroundResource(R.drawable.notif_item_new_bg);
                }

                lbTitle.setText(TextUtils.isEmpty(notification.title)?"":notification.title);
                if(TextUtils.isEmpty(notification.message)){
                    panelMessage.setVisibility(View.GONE);
                }else{
                    panelMessage.setVisibility(View.VISIBLE);
                    lbMessage.setText(notification.message);
                }

                if(notification.props!=null&&notification.props.size()>0){
                    panelTableInfo.setVisibility(View.VISIBLE);
                    // Clears rows left over from a notification this recycled view showed earlier.
                    // For example, after a 3-prop item, a 1-prop item would otherwise show 4 rows.
                    panelTableInfo.removeAllViews();
                    for(Notification.KeyValuePair pair:notification.props){
                        // Inflated with no parent, so the row has no layout params until addView
                        // gives it the container's defaults. That is why width and height are set
                        // after adding.
                        LinearLayout rowView = (LinearLayout)LayoutInflater.from(NotificationsActivity.this).inflate(R.layout.notification_item_prop, null);
                        panelTableInfo.addView(rowView);
                        rowView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                        rowView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        ((TextView)rowView.findViewById(R.id.lbKey)).setText(pair.label);
                        ((TextView)rowView.findViewById(R.id.lbValue)).setText(pair.value);
                    }
                }else{
                    panelTableInfo.setVisibility(View.GONE);
                }

                // The entity panel needs both a config naming "user" or "startup" and that object
                // being present on the notification. Otherwise the panel is hidden.
                if(actionConfig!=null&&"user".equals(actionConfig.entityKey)&&notification.user!=null){
                    panelEntity.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(notification.user.photo, imgEntityPhoto, ImageLoaderUtils.getHeaderImageOptions());
                    lbEntityName.setText(TextUtils.isEmpty(notification.user.name)?"":notification.user.name);
                    lbEntityDesc.setText(TextUtils.isEmpty(notification.user.intro)?"":notification.user.intro);

                }else if(actionConfig!=null&&"startup".equals(actionConfig.entityKey)&&notification.startup!=null){
                    panelEntity.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(notification.startup.logo, imgEntityPhoto, ImageLoaderUtils.getHeaderImageOptions());
                    lbEntityName.setText(TextUtils.isEmpty(notification.startup.name)?"":notification.startup.name);
                    lbEntityDesc.setText(TextUtils.isEmpty(notification.startup.concept)?"":notification.startup.concept);
                }else{
                    panelEntity.setVisibility(View.GONE);
                }

                // With no result yet, the action panel is shown and then refined by
                // showActionPanel, which hides it again when there is no config. Once a result
                // exists, the result text replaces the actions.
                if(TextUtils.isEmpty(notification.result)){
                    panelResult.setVisibility(View.GONE);
                    panelAction.setVisibility(View.VISIBLE);
                    showActionPanel();
                }else{
                    //缺少动作内容，或已确认，已拒绝状态的文字
                    panelAction.setVisibility(View.GONE);
                    panelResult.setVisibility(View.VISIBLE);
                    lbResult.setText(notification.result);
                }

                // The title separator is hidden only when the message, action, result and entity
                // sections are all gone. The props table is not part of this test.
                if(panelMessage.getVisibility()==View.GONE && panelAction.getVisibility()==View.GONE &&panelResult.getVisibility()==View.GONE && panelEntity.getVisibility()==View.GONE){
                    vTitleSeperator.setVisibility(View.GONE);
                }else{
                    vTitleSeperator.setVisibility(View.VISIBLE);
                }
            }
        }


        /**
         * Dispatches on the action string. Only "confirm:", "reject:", "contact:" and
         * "addContact:" do anything; any other value is ignored. Service calls use the application
         * context, while response handlers get the row's context.
         */
        public void doNotificationAction(NotifyService.NotificationAction action,final Notification handingNotifi){

            final Context appContext = NotificationsActivity.this.getApplicationContext();
            // Sends an Accepted audit for this notification's id.
            if("confirm:".equals(action.action)) {
                //确认
                notifyService.auditNotification(appContext, handingNotifi.id, Const.Audit.Accepted, new UiSafeHttpJsonResponseHandler(getContext()) {
                    @Override
                    public boolean onSuccessJson(JsonElement res) {
                        // Copies the server's "result" string onto the notification and refreshes
                        // the list. setNotification then hides the buttons and shows that text.
                        JsonObject response = res.getAsJsonObject();
                        handingNotifi.result = response.get("result").getAsString();
                        mAdapter.notifyDataSetChanged();
                        return false;
                    }
                    @Override
                    public boolean onFailure(int statusCode, String errorInfo) {
                        ToastUtil.showLongToast(appContext,errorInfo);
                        return super.onFailure(statusCode, errorInfo);
                    }
                });
            }else if("reject:".equals(action.action)){
                //拒绝
                notifyService.auditNotification(appContext, handingNotifi.id, Const.Audit.Rejected, new UiSafeHttpJsonResponseHandler(getContext()) {
                    @Override
                    public boolean onSuccessJson(JsonElement res) {
                        // Same as confirm, but the audit sent is Rejected.
                        JsonObject response = res.getAsJsonObject();
                        handingNotifi.result = response.get("result").getAsString();
                        mAdapter.notifyDataSetChanged();
                        return false;
                    }
                    @Override
                    public boolean onFailure(int statusCode, String errorInfo) {
                        // On failure the error is only shown as a toast.
                        ToastUtil.showLongToast(getContext(),errorInfo);
                        return false;
                    }
                });

            }else if("contact:".equals(action.action)){
                //审批动作，添加好友
                if(actionConfig!=null&&"user".equals(actionConfig.entityKey)&&notification.user!=null){
                    // When the linked user is already a friend, chat opens directly. Otherwise a
                    // contact request is sent for this notification and a toast confirms it on
                    // success.
                    if(ContactService.getInstance().isFriend(appContext,notification.user.id)){
                        ChatActivity.startChat(NotificationsActivity.this,notification.user.id);
                    }else{

                        notifyService.contact(appContext, handingNotifi.id, new UiSafeHttpJsonResponseHandler(getContext()) {
                            @Override
                            public boolean onSuccessJson(JsonElement response) {
                                ToastUtil.showLongToast(appContext,"已发出好友请求，等待对方同意。");
                                return false;
                            }
                        });
                    }
                }else if(actionConfig!=null&&"startup".equals(actionConfig.entityKey)&&notification.startup!=null){
                    // For a startup, its details are fetched first so that its operatorIds can be
                    // checked against the user's contacts.
                    BaseRequest request = new GetRequest("/startups/" + notification.startup.id, null);
                    NetworkManager.startQuery(request, new ProgressBarResponseHandler(getContext(), null, null, 0L, false) {
                        @Override
                        public boolean onSuccessJson(JsonElement response) {
                            Startup st = GSONUtil.getGsonInstence().fromJson(response, Startup.class);
                            if (st != null) {
                                if (ContactService.getInstance().isFriendsStartup(appContext, st.operatorIds)) {
                                    // When the startup counts as a friend's startup, chat opens
                                    // with its first listed operator.
                                    ChatActivity.startChat(NotificationsActivity.this, st.operatorIds.get(0));
                                } else {

                                    notifyService.contact(appContext, handingNotifi.id, new UiSafeHttpJsonResponseHandler(getContext()) {
                                        @Override
                                        public boolean onSuccessJson(JsonElement response) {
                                            ToastUtil.showLongToast(appContext, "已发出好友请求，等待对方同意。");
                                            return false;
                                        }
                                    });
                                }
                            }
                            return false;
                        }
                    });
                }
            }else if("addContact:".equals(action.action)){
                //已审批动作

                //添加好友
                if(handingNotifi.user!=null) {
                    // Already-approved flow: when the notification's user is already a friend,
                    // chat opens directly. Otherwise addContact is called and chat opens once it
                    // succeeds.
                    if (ContactService.getInstance().isFriend(appContext, handingNotifi.user.id)) {
                        ChatActivity.startChat(NotificationsActivity.this, handingNotifi.user.id);
                    } else {

                        notifyService.addContact(appContext, handingNotifi, new UiSafeHttpJsonResponseHandler(getContext()) {
                            @Override
                            public boolean onSuccessJson(JsonElement response) {
                                // Opens ChatActivity with the user's id passed as the "contactId"
                                // extra.
                                Intent intent = new Intent(context, ChatActivity.class);
                                intent.putExtra("contactId", handingNotifi.user.id);
                                context.startActivity(intent);
                                return false;
                            }

                            @Override
                            public boolean onFailure(int statusCode, String errorInfo) {
                                // Shows the error as a toast before the default failure handling
                                // runs.
                                ToastUtil.showLongToast(appContext, errorInfo);
                                return super.onFailure(statusCode, errorInfo);
                            }
                        });
                    }
                }
            }


        }
    }

}
