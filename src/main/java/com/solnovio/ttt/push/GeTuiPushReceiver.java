/*
 * Handles broadcasts from the GeTui push SDK by branching on the action code in the intent extras.
 * A payload message is dropped unless a user is signed in. Otherwise a feedback call is made and
 * the payload is routed by its form: a JSON object goes to PushService.parseMessage, an "im:" text
 * becomes a notification, and an "ntf:" text triggers a fetch of new notifications plus a local
 * notification. Client IDs are stored through AccountService, and a custom action clears IM
 * notifications through PushService.
 */
package com.solnovio.ttt.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.service.NotifyService;
import com.solnovio.ttt.service.PushService;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.Log;
import com.solnovio.ttt.utils.NotificationUtils;
import com.google.gson.JsonSyntaxException;
import com.igexin.sdk.PushConsts;
import com.igexin.sdk.PushManager;
import com.tencent.stat.StatService;

public class GeTuiPushReceiver extends BroadcastReceiver {
    public static final String TAG = "GeTuiPushReceiver";

    /**
     * A custom action code handled in the same switch as the SDK's codes. A sender must put this
     * value in the extras under PushConsts.CMD_ACTION for the switch to match it.
     */
    public static final int PUSH_ACTION_CONS_CLEAE_NOTIF = 100001;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Without extras there is no action code to branch on, so the broadcast is ignored.
        if (intent == null || intent.getExtras() == null)
            return;

        Bundle bundle = intent.getExtras();

        switch (bundle.getInt(PushConsts.CMD_ACTION)) {
            case PushConsts.GET_MSG_DATA:
                // 获取透传（payload）数据
                // 判断用户是否登录，没有登录就丢弃消息
                if (!AccountService.getInstance().isAuthed()) {
                    // The sign-in check runs before the feedback call, so a dropped message gets
                    // no feedback and is only reported as an error through StatService.
                    String err = "received a notification push message, "
                            + "but there is no user has login";
                    StatService.reportError(context, err);
                    break;
                }

                byte[] payload = bundle.getByteArray("payload");
                String taskid = bundle.getString("taskid");
                String messageid = bundle.getString("messageid");

                // 第三方回执调用接口
                boolean result = PushManager.getInstance().sendFeedbackMessage(
                        context, taskid, messageid, 90001);
                // The feedback result is only logged, and processing continues whether it
                // succeeded or not.
                Log.d(TAG, "第三方回执接口调用" + (result ? "成功" : "失败"));

                if (payload != null) {
                    // The bytes are decoded with the platform default charset.
                    String data = new String(payload);

                    Log.d(TAG, "Got Payload:" + data);

                    // The brace test is only a quick filter. Text that passes it but is not valid
                    // JSON throws JsonSyntaxException, which is caught and printed. A payload that
                    // matches none of the three forms is ignored.
                    if (data.startsWith("{") && data.endsWith("}")) {
                        try {
                            PushService.PushMessage msg = GSONUtil.getGsonInstence().fromJson(
                                    data, PushService.PushMessage.class);
                            PushService.getInstance().parseMessage(context, msg);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    } else if (data.startsWith("im:")) {
                        // IM信息，去掉"im:"前缀后显示通知
                        int notifId = NotificationUtils.showNotification(context, data.substring(3));
                        // Only a positive id is recorded with PushService.
                        if (notifId > 0)
                            PushService.getInstance().addIMNotificationId(notifId);

                    } else if (data.startsWith("ntf:")) {
                        // 从服务器获取新的通知
                        NotifyService.getInstance().getNewNotificationFromServer(context);

                        // 通知消息
                        int notifId = NotificationUtils.showNotification(context, data.substring(4));
                        if (notifId > 0)
                            PushService.getInstance().addIMNotificationId(notifId);
                    }
                }

                break;
            case PushConsts.GET_CLIENTID:
                String cid = bundle.getString("clientid");
                // A missing or empty client ID skips setPushId entirely.
                if (cid != null && cid.length() > 0)
                    AccountService.getInstance().setPushId(context, cid);
                break;
            case PUSH_ACTION_CONS_CLEAE_NOTIF:
                PushService.getInstance().clearPushImNotifications(context);
                break;
            default:
                break;
        }
    }
}
