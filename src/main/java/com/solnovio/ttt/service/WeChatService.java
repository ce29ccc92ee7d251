/*
 * Sends share requests to WeChat through a single lazily built SDK handle. Startups, investor
 * profiles and arbitrary web pages are shared as webpage messages, and text is shared as a text
 * message. Most share paths show a wait dialog and load a 128x128 thumbnail asynchronously with
 * Universal Image Loader. The request is sent only from the load-complete callback, while share
 * statistics are reported to Tencent's StatService immediately after the load is started. Every
 * send goes through getWxapi, and SDK exceptions are caught and printed rather than propagated.
 */
package com.solnovio.ttt.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solnovio.ttt.R;
import com.solnovio.ttt.constant.StatUtils;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.utils.ConfigUtil;
import com.solnovio.ttt.utils.ImageUtils;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.view.dialog.DialogProcessProgress;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX.Req;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.stat.StatService;

import java.util.Properties;

public class WeChatService {
    /**
     * Action and extra-key strings kept as public constants, so that code sending and receiving
     * these intents uses the same spelling.
     */
    public static final String BROAD_CAST_WX_LOGIN = "com.solnovio.ttt.WechatLogin";
    public static final String BROAD_CAST_WX_BIND= "com.solnovio.ttt.WechatBind";
    public static final String BROAD_CAST_INTENT_ERRCODE = "errCode";
    public static final String BROAD_CAST_INTENT_CODE = "code";

    /**
     * App-level scene codes accepted by shareStartupInfo, which translates them to the SDK's
     * Req.WXSceneSession and Req.WXSceneTimeline values.
     */
    public static final int SHARE_TYPE_SESSION = 1;
    public static final int SHARE_TYPE_TIMELINE = 2;

    private static WeChatService instance;

    /**
     * Creates the instance on first call and returns that same object afterwards, so the cached
     * appId and wxapi are shared by every caller.
     */
    public static WeChatService getInstance(){
        if (instance == null){
            instance = new WeChatService();
        }
        return instance;
    }

    private String appId;
    private IWXAPI wxapi;

    /**
     * Builds and registers the SDK handle on first use, reading the app id from config key
     * "wechatAPPID". Because the check also tests appId, a null config value makes every later
     * call create and register a new handle.
     */
    public IWXAPI getWxapi(Context context){
        if (wxapi == null || appId == null){
            appId = ConfigUtil.getStringConfig("wechatAPPID", null);
            wxapi = WXAPIFactory.createWXAPI(context, appId);
            wxapi.registerApp(appId);
        }
        return wxapi;
    }

    /**
     * Shares a startup page to the given SDK scene, with a title chosen by startup type and
     * raising state. wxSceneType is passed straight into req.scene, so callers must pass
     * Req.WXSceneSession or Req.WXSceneTimeline, not the SHARE_TYPE codes.
     */
    public void shareStartup(final Context context, final Startup startup, final int wxSceneType){
        final WXWebpageObject webpage = new WXWebpageObject();
        // The page link is the startup id appended to a fixed path, for example id 42 gives
        // ".../startups/42".
        webpage.webpageUrl = "http://www.sharehub.example/startups/" + startup.id;

        final WXMediaMessage msg = new WXMediaMessage(webpage);
        // Incubators take precedence over raising state. If raising exists but its status is
        // neither Succeed nor Valid, no branch assigns msg.title and it keeps the message's
        // default.
        if (startup.type != null && startup.type == Const.StartupType.Incubator){
            msg.title = startup.name + "正在通过天天投Family+孵化器联盟接收创业项目，赶快申请入驻吧！";
        }else if (startup.raising != null){
            if (startup.raising.status == Const.RaisingStatus.Succeed){
                msg.title = "[分享]" + startup.name + "在天天投融资成功";
            }else if (startup.raising.status == Const.RaisingStatus.Valid){
                msg.title = "[推荐]天天投在线融资项目" + startup.name;
            }
        }else{
            msg.title = "[分享]" + startup.name + "入驻天天投";
        }

        msg.description = startup.concept;


        final Req req = new Req();
        // The transaction id combines a kind prefix, the id and the current millis, for example
        // "startup-42-12345", so repeated shares of one startup get distinct ids.
        req.transaction = "startup-" + startup.id + "-" + System.currentTimeMillis();
        req.message = msg;
        req.scene = wxSceneType;

        // The dialog is closed only by the image callbacks below, so it stays visible until
        // loading finishes, fails or is cancelled.
        final DialogProcessProgress waittingProgress = new DialogProcessProgress(context, R.style.dialogWaitting);
        waittingProgress.show();
        waittingProgress.updateInfo("请稍等");

        // An empty or failing URI falls back to the launcher icon. Results are cached in memory
        // and on disk, so re-sharing the same logo does not refetch it.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // Loading is asynchronous and the request is sent only from onLoadingComplete. msg and req
        // are final so the listener can fill in thumbData and send the same objects later.
        ImageLoader.getInstance().loadImage(MediaUtils.logos(startup.logo), new ImageSize(128, 128), options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // On failure the dialog shows a failure notice for one second and nothing is sent
                // to WeChat.
                waittingProgress.updateInfo("加载失败");
                waittingProgress.dismissAfter(1000);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                waittingProgress.dismiss();
                // A null bitmap leaves thumbData unset, and the message is still sent without a
                // thumbnail.
                if (bitmap != null){
                    msg.thumbData = ImageUtils.bmpToByteArray(bitmap, true);
                }

                try{
                    getWxapi(context).sendReq(req);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                // A cancelled load closes the dialog without sending.
                waittingProgress.dismiss();
            }
        });


        // Statistics are recorded right after the load is started, so the event is logged even if
        // the image later fails and nothing is shared. Scene values other than session or timeline
        // produce no "share_to" key.
        if (startup.type != null &&  startup.type == Const.StartupType.Incubator){
            Properties properties = new Properties();
            properties.put("incubator_info", StatUtils.buildStartupInfo(startup));
            if (wxSceneType == Req.WXSceneSession){
                properties.put("share_to", "wx_session");
            }else if (wxSceneType == Req.WXSceneTimeline){
                properties.put("share_to", "wx_timeline");
            }
            StatService.trackCustomKVEvent(context, "share_incubator" , properties);
        }else{
            Properties properties = new Properties();
            properties.put("startup_info", StatUtils.buildStartupInfo(startup));
            if (wxSceneType == Req.WXSceneSession){
                properties.put("share_to", "wx_session");
            }else if (wxSceneType == Req.WXSceneTimeline){
                properties.put("share_to", "wx_timeline");
            }
            StatService.trackCustomKVEvent(context,"share_startup",properties);
        }
    }

    /**
     * Shares a user profile page in the same way as shareStartup: the message is sent only once
     * the photo load completes, and wxSceneType must be an SDK scene value.
     */
    public void shareInvestor(final Context context, final User user, final int wxSceneType){
        final WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "http://www.sharehub.example/person/" + user.id;

        final WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = user.name + "入驻天天投";
        msg.description = user.intro;


        final Req req = new Req();
        // The transaction has the form "investor-<id>-<millis>", for example "investor-7-12345".
        req.transaction = "investor-" + user.id + "-" + System.currentTimeMillis();
        req.message = msg;
        req.scene = wxSceneType;

        final DialogProcessProgress waittingProgress = new DialogProcessProgress(context, R.style.dialogWaitting);
        waittingProgress.show();
        waittingProgress.updateInfo("请稍等");

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // The user's photo goes through the same logos() URL helper and 128x128 target as startup
        // logos.
        ImageLoader.getInstance().loadImage(MediaUtils.logos(user.photo), new ImageSize(128, 128), options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                waittingProgress.updateInfo("加载失败");
                // A failed photo load dismisses the dialog after one second and the profile is not
                // shared.
                waittingProgress.dismissAfter(1000);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                waittingProgress.dismiss();
                // Without a bitmap the profile is shared with no thumbnail.
                if (bitmap != null){
                    msg.thumbData = ImageUtils.bmpToByteArray(bitmap, true);
                }

                try{
                    getWxapi(context).sendReq(req);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                waittingProgress.dismiss();
            }
        });


        // The "share_user" event is logged at once, independent of whether the later send happens.
        Properties properties = new Properties();
        properties.put("user_info", StatUtils.buildUserInfo(user));
        if (wxSceneType == Req.WXSceneSession){
            properties.put("share_to", "wx_session");
        }else if (wxSceneType == Req.WXSceneTimeline){
            properties.put("share_to", "wx_timeline");
        }
        StatService.trackCustomKVEvent(context,"share_user",properties);
    }


    /**
     * Shares a startup with a caller-supplied title and description, taking a SHARE_TYPE code
     * instead of an SDK scene. It returns null, and the transaction id produced by shareWebPage is
     * not passed back.
     */
    public String shareStartupInfo(final Context context, final Startup startup, int sceneType, final String title, final String desc){
        int sceneTypeResult = Req.WXSceneSession;
        // Translates the app code to an SDK scene. Any value other than SHARE_TYPE_SESSION or
        // SHARE_TYPE_TIMELINE falls through to the session default, for example 3 becomes
        // Req.WXSceneSession.
        switch(sceneType){
            case SHARE_TYPE_SESSION:
                sceneTypeResult = Req.WXSceneSession;
                break;
            case SHARE_TYPE_TIMELINE:
                sceneTypeResult = Req.WXSceneTimeline;
                break;
        }
        // Copied into a final local so the anonymous listener below can read it.
        final int wxSceneType = sceneTypeResult;
        final DialogProcessProgress waittingProgress = new DialogProcessProgress(context, R.style.dialogWaitting);
        waittingProgress.show();
        waittingProgress.updateInfo("请稍等...");

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().loadImage(MediaUtils.logos(startup.logo) , new ImageSize(128,128), options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                waittingProgress.updateInfo("加载失败");
                waittingProgress.dismissAfter(1000);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                waittingProgress.dismiss();
                Bitmap startupThumb = bitmap;
                // Unlike shareStartup, a null bitmap is replaced by the launcher icon scaled to
                // 128x128, so this path always attaches a thumbnail.
                if (bitmap != null){
                    startupThumb = bitmap;
                }else{
                    Bitmap bitmapEmpty = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.ic_launcher)).getBitmap();
                    startupThumb = ImageUtils.scaleImage(bitmapEmpty, 128, 128);
                }


                try{
                    // Delegates building and sending to the byte-array shareWebPage overload,
                    // which uses a "web-" transaction prefix rather than "startup-".
                    WeChatService.this.shareWebPage(context, wxSceneType, "http://www.sharehub.example/startups/" + startup.id, title, desc, ImageUtils.bmpToByteArray(startupThumb, true));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                waittingProgress.dismiss();
            }
        });


        // The analytics use the translated SDK scene, so the default-to-session case is reported
        // as "wx_session".
        Properties properties = new Properties();
        properties.put("startup_info", StatUtils.buildStartupInfo(startup));
        if (wxSceneType == Req.WXSceneSession){
            properties.put("share_to", "wx_session");
        }else if (wxSceneType == Req.WXSceneTimeline){
            properties.put("share_to", "wx_timeline");
        }
        StatService.trackCustomKVEvent(context,"share_startup",properties);
        return null;
    }

    /**
     * Loads a thumbnail from a URL and then shares a web page, reporting progress through the
     * optional callback. On success cb receives onGetThumb and then onSucceedInvokedShare, while a
     * failed or cancelled load gives onFailed. shareType is placed directly in req.scene.
     */
    public void shareWebPage(final Context context, final int shareType, final String webPageURL, final String title, final String desc, final String thumbUrl, final ShareCallBack cb){
        // With no thumbnail URL the page is sent at once without a thumbnail. This branch shows no
        // dialog and makes no callback calls.
        if (thumbUrl == null || thumbUrl.length() == 0){
            shareWebPage(context, shareType, webPageURL, title, desc, (byte[])null);
            return;
        }


        final DialogProcessProgress waittingProgress = new DialogProcessProgress(context, R.style.dialogWaitting);
        waittingProgress.show();
        waittingProgress.updateInfo("请稍等...");

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().loadImage(MediaUtils.logos(thumbUrl) , new ImageSize(128,128), options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                waittingProgress.updateInfo("加载失败");
                waittingProgress.dismissAfter(1000);
                // cb may be null, so each callback use is guarded.
                if (cb != null){
                    cb.onFailed();
                }
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                waittingProgress.dismiss();
                Bitmap startupThumb = bitmap;
                // As in shareStartupInfo, a null bitmap is replaced by the scaled launcher icon,
                // so onGetThumb never receives null from this path.
                if (bitmap != null){
                    startupThumb = bitmap;
                }else{
                    Bitmap bitmapEmpty = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_launcher)).getBitmap();
                    startupThumb = ImageUtils.scaleImage(bitmapEmpty, 128, 128);
                }
                if (cb != null){
                    cb.onGetThumb(startupThumb);
                }

                try {
                    // onSucceedInvokedShare fires whenever this call returns. The overload
                    // swallows SDK exceptions itself, so "succeed" means the request was handed to
                    // the SDK, not that the user completed the share.
                    String shareTransaction = WeChatService.this.shareWebPage(context, shareType, webPageURL, title, desc, ImageUtils.bmpToByteArray(startupThumb, true));
                    if(cb != null){
                        cb.onSucceedInvokedShare(shareTransaction);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                waittingProgress.dismiss();
                // Cancellation is reported to the callback as a failure.
                if (cb != null){
                    cb.onFailed();
                }
            }
        });

    }

    /**
     * Builds a webpage message and sends it synchronously, returning the transaction id so a
     * caller can match it against a later SDK response. thumb may be null, and the message is then
     * sent with no thumbnail.
     */
    public String shareWebPage(final Context context, final int shareType, final String webPageURL, final String title, final String desc, final byte[] thumb){
        final WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = webPageURL;

        final WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;


        final Req req = new Req();
        req.transaction = "web-" + webPageURL + "-" + System.currentTimeMillis();
        req.message = msg;
        req.scene = shareType;
        msg.thumbData = thumb;

        try{
            getWxapi(context).sendReq(req);
        }catch (Exception e){
            e.printStackTrace();
        }
        // The id is returned even when sendReq threw and the exception was swallowed.
        return req.transaction;
    }


    /**
     * Shows an editable dialog prefilled with content and sends the edited text to a WeChat chat
     * only when the user presses the send button.
     */
    public void sendText(final Context ctx, String content) {
        // initialize a new EditText and set its view properties
        final EditText editor = new EditText(ctx);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        editor.setLayoutParams(layoutParams);
        editor.setText(content);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("发送文本");
        builder.setView(editor);
        builder.setPositiveButton("发送", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // This reads the edited text, which shadows the method parameter, so any user
                // changes are what get sent.
                String content = editor.getText().toString();
                // Empty text is ignored without feedback and the dialog simply closes.
                if (content != null && content.length() != 0){
                    WXTextObject textObj = new WXTextObject();
                    textObj.text = content;

                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = textObj;
                    msg.description = content;

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // Unlike the other paths, the transaction here is only the current millis,
                    // with no kind prefix.
                    req.transaction = String.valueOf(System.currentTimeMillis());
                    req.message = msg;
                    // The scene is fixed to a chat session, and this path never posts to the
                    // timeline.
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                    try{
                        getWxapi(ctx).sendReq(req);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
        // A null listener makes the cancel button just close the dialog.
        builder.setNegativeButton("取消", null);
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Receives results from the URL-thumbnail shareWebPage: onGetThumb is called before the send,
     * onSucceedInvokedShare after it with the transaction id, and onFailed when the thumbnail load
     * fails or is cancelled.
     */
    public static interface ShareCallBack{
        public void onSucceedInvokedShare(String transaction);
        public void onFailed();
        public void onGetThumb(Bitmap bitmap);
    }
}
