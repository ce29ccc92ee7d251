/*
 * Turns text, image and voice content into chat messages for one contact and hands them to a
 * remote XMPP chat service stub. Text goes out at once as XML through sendMessage. Images and
 * voice notes are first stored as an outgoing ChatModel record with status DSSending and
 * registered as a SendTask in MessageSendListenerManager. The file is then uploaded; on success
 * the returned fetch URL is written into the body, the record is updated and the stored message is
 * sent by its id, while on failure the record is marked DSFailed. resendMessage rebuilds media
 * sends from the stored local path and passes other kinds back to the stub.
 */
package com.solnovio.ttt.im.aservice;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.model.message.Message;
import com.solnovio.ttt.im.model.message.msgbody.ImageMsgBody;
import com.solnovio.ttt.im.model.message.msgbody.MsgBody;
import com.solnovio.ttt.im.model.message.msgbody.TextMsgBody;
import com.solnovio.ttt.im.model.message.msgbody.VoiceMsgBody;
import com.solnovio.ttt.im.service.ChatService;
import com.solnovio.ttt.im.util.MessageUtils;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.service.FileStoreService;
import com.solnovio.ttt.utils.FileUtils;
import com.solnovio.ttt.utils.ImageUtils;
import com.solnovio.ttt.utils.ToastUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.googlecode.fenravia.AudioRecorder;

import java.io.File;
import java.util.UUID;

/**
 * Sends chat messages to one XMPP contact through the remote XMPP chat service.
 */
public class XMPPChatServiceAdapter {

    private static final String TAG = "xmpp.XMPPCSAdapter";
    /**
     * Remote stub that every send, resend, authentication and notification call in this class goes
     * through.
     */
    private IXMPPChatService xmppServiceStub;
    /**
     * Recipient address given to every message built here.
     */
    private String jabberID;


    public XMPPChatServiceAdapter(IXMPPChatService xmppServiceStub, String jabberID) {
        Log.i(TAG, "New XMPPChatServiceAdapter construced");
        this.xmppServiceStub = xmppServiceStub;
        this.jabberID = jabberID;
    }


    /**
     * Builds a text message, sends it right away through sendMessage and returns a ChatModel
     * marked outgoing and DSSendOrRead; the record is not stored here, and only direction, status
     * and message are set on it.
     */
    public ChatModel sendTextMessage(final Context context, String strMsg) {
        // Null or empty text is not rejected: it is logged and replaced by an empty string, which
        // is still sent.
        if (TextUtils.isEmpty(strMsg)) {
            Log.w(TAG, "can not send a blank message.");
            strMsg = "";
        }
        com.solnovio.ttt.utils.Log.d("//", ">>>>>>>> send msg. to:" + jabberID + ":" + strMsg);

        Message msg = Message.createMesssage(context, jabberID, new TextMsgBody(strMsg));

        sendMessage(msg);

        ChatModel chat = new ChatModel();

        chat.direction = ChatModel.Direction.OutGoing;
        chat.deliveryStatus = ChatModel.DeliveryStatus.DSSendOrRead;

        chat.message = msg;

        return chat;
    }

    /**
     * Same as the three-argument form with the source file kept.
     */
    public ChatModel sendImageMessage(final Context context, String filePath) {
        return sendImageMessage(context, filePath, false);
    }

    /**
     * Returns at once with a DSSending record; scaling, upload and sending happen on a new thread,
     * so the returned ChatModel and the stored record are changed later from that thread and from
     * the upload callbacks.
     */
    public ChatModel sendImageMessage(final Context context, final String filePath, final boolean deleteOriginFile) {
        com.solnovio.ttt.utils.Log.d("//", ">>>>>>>>> sendImageMsg. filePath:" + filePath + " ");

        // inJustDecodeBounds makes decodeFile fill only outWidth and outHeight without loading
        // pixels, giving the size of the original file before any copy is made.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);

        final ImageMsgBody msgBody = new ImageMsgBody();
        msgBody.width = opts.outWidth;
        msgBody.height = opts.outHeight;

        Message msg = Message.createMesssage(context, jabberID);
        msg.setMsgBody(msgBody);

        final ChatModel chat = new ChatModel();
        chat.jid = jabberID;

        chat.direction = ChatModel.Direction.OutGoing;
        chat.deliveryStatus = ChatModel.DeliveryStatus.DSSending;
        chat.message = msg;
        chat.date = System.currentTimeMillis();

        // A 16 by 16 scaled copy encoded as Base64 is kept in the body, so the record carries a
        // small preview before the upload finishes.
        msgBody.base64 = ImageUtils.scaleImageToBase64(filePath, 16, 16);

        // The record is stored before the thread starts; the id returned here is the one
        // sendMessageById uses once the upload succeeds.
        final long chatId = ChatService.getInstance().addChatMessage(context, chat);

        final MessageSendListenerManager.SendTask task = new MessageSendListenerManager.SendTask();
        task.chat = chat;
        task.chatId = chatId;
        // Progress starts at 0 of 100 until the upload reports its own figures through onProgress.
        task.total = 100;
        task.current = 0;

        MessageSendListenerManager.addTask(task);

        new Thread(new Runnable() {

            @Override
            public void run() {

                // The upload is dropped if the calling Activity is already finishing. The record
                // is then stored with status DSFailed and its task is removed.
                if (context instanceof Activity && ((Activity) context).isFinishing()) {
                    Log.e(TAG, "取消发送图片，activity 已经关闭。");
                    chat.deliveryStatus = ChatModel.DeliveryStatus.DSFailed;
                    ChatService.getInstance().updateChatMessage(context, chat);
                    task.notifyFailed();
                    MessageSendListenerManager.removeTask(task);
                    return;
                }
                String sendDir = FileStoreService.getIMDir("image");
                File uploadFile;
                // A file already inside the IM image directory, as on a resend of an earlier copy,
                // is uploaded as it is; any other file is first scaled into a new randomly named
                // .jpg in that directory.
                if (filePath.contains(sendDir)) {
                    uploadFile = new File(filePath);
                } else {
                    String uploadFilePath = FileStoreService.getIMDir("image") + "/"
                            + UUID.randomUUID() + ".jpg";

                    ImageUtils.scaleImageToFile(filePath, uploadFilePath, 640, 960);
                    uploadFile = new File(uploadFilePath);
                }
                com.solnovio.ttt.utils.Log.d("//", ">>>>>>>>> sendImageMsg. uploadFile:" + uploadFile.length());

                // Size is read again from the file that will be uploaded, because scaling may have
                // changed it from the values taken at the start.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(uploadFile.getAbsolutePath(), opts);

                msgBody.width = opts.outWidth;
                msgBody.height = opts.outHeight;

                msgBody.imgLocalPath = "file://" + uploadFile.getAbsolutePath();

                // Saving the record here stores imgLocalPath, which resendMessage later reads to
                // rebuild the send.
                ChatService.getInstance().updateChatMessage(context, chat);

                // Only a source that was copied is deleted; a file already in the IM directory is
                // the upload file itself and is kept.
                if (deleteOriginFile) {

                    if (!filePath.contains(sendDir)) {
                        FileUtils.deleteFile(filePath);
                    }

                }

                NetworkManager.uploadFile("MsgPhoto ", null, null, uploadFile.getAbsolutePath(), new UiSafeHttpJsonResponseHandler(context) {
                    @Override
                    public boolean onSuccessJson(JsonElement res) {
                        JsonObject response = res.getAsJsonObject();
                        com.solnovio.ttt.utils.Log.d("//", ">>>>>>>>> image load succeed. filePath:" + filePath);
                        // The fetchUrl from the JSON response becomes the body's url, and the
                        // record is updated with it before sendMessageById so the sent message
                        // includes it.
                        String fetchUrl = response.get("fetchUrl").getAsString();
                        msgBody.url = fetchUrl;

                        ChatService.getInstance().updateChatMessage(this.context, chat);

                        sendMessageById(chatId);

                        task.notifySuceesss();

                        MessageSendListenerManager.removeTask(task);

                        return false;
                    }

                    @Override
                    public boolean onProgress(long current, long total) {
                        com.solnovio.ttt.utils.Log.d("//", ">>>>>>>> uploadFile progress. total:" + total + " current:" + current);
                        task.notifyProgress(current, total);
                        return true;
                    }

                    @Override
                    public boolean onFailure(int errorCode, String errorInfo) {
                        // The message stays stored as DSFailed with its task removed, so it can be
                        // sent again through resendMessage.
                        chat.deliveryStatus = ChatModel.DeliveryStatus.DSFailed;
                        ChatService.getInstance().updateChatMessage(this.context, chat);
                        task.notifyFailed();

                        MessageSendListenerManager.removeTask(task);

                        return super.onFailure(errorCode, errorInfo);
                    }
                });

            }
        }).start();

        return chat;
    }

    /**
     * Unlike the image path, the upload is started directly from this call with no thread, copy or
     * scaling; the given file is uploaded as it is.
     */
    public ChatModel sendVoiceMessage(final Context context, final String filePath) {
        com.solnovio.ttt.utils.Log.d("//", ">>>>>>>>> start sendVoiceMsg. filePath:" + filePath + " ");

        File file = new File(filePath);

        final VoiceMsgBody msgBody = new VoiceMsgBody();
        msgBody.duration = AudioRecorder.getVoiceLength(20, file)/1000;
        msgBody.localPath = "file://" + filePath;

        Message msg = Message.createMesssage(context, jabberID);
        msg.setMsgBody(msgBody);

        final ChatModel chat = new ChatModel();
        chat.jid = jabberID;

        chat.direction = ChatModel.Direction.OutGoing;
        chat.deliveryStatus = ChatModel.DeliveryStatus.DSSending;
        chat.message = msg;

        // The record id is kept for sendMessageById after the upload.
        final long chatId = ChatService.getInstance().addChatMessage(context, chat);

        final MessageSendListenerManager.SendTask task = new MessageSendListenerManager.SendTask();
        task.chat = chat;
        task.chatId = chatId;
        task.total = 100;
        task.current = 0;

        MessageSendListenerManager.addTask(task);

        // Callbacks mirror the image upload: success stores the url and sends by id, failure marks
        // DSFailed, and both remove the task.
        NetworkManager.uploadFile("MsgVoice", null, null, filePath, new UiSafeHttpJsonResponseHandler(context) {
            @Override
            public boolean onSuccessJson(JsonElement res) {
                JsonObject response = res.getAsJsonObject();
                com.solnovio.ttt.utils.Log.d("//", ">>>>>>>>> voice load succeed. filePath:" + filePath);
                String fetchUrl = response.get("fetchUrl").getAsString();
                msgBody.url = fetchUrl;

                ChatService.getInstance().updateChatMessage(this.context, chat);

                sendMessageById(chatId);

                task.notifySuceesss();

                MessageSendListenerManager.removeTask(task);

                return false;
            }

            @Override
            public boolean onProgress(long current, long total) {
                com.solnovio.ttt.utils.Log.d("//", ">>>>>>>> uploadFile progress. total:" + total + " current:" + current);
                task.notifyProgress(current, total);
                return true;
            }

            @Override
            public boolean onFailure(int errorCode, String errorInfo) {
                chat.deliveryStatus = ChatModel.DeliveryStatus.DSFailed;
                ChatService.getInstance().updateChatMessage(this.context, chat);
                task.notifyFailed();

                MessageSendListenerManager.removeTask(task);

                return super.onFailure(errorCode, errorInfo);
            }
        });

        return chat;
    }


    /**
     * Serializes the message with MessageUtils.toXml and passes it to the stub addressed to
     * message.to; a RemoteException is only logged, so the caller gets no sign the send failed.
     */
    public void sendMessage(Message message) {
        try {
            Log.i(TAG, "Called sendMessage(): " + jabberID + ": " + message);
            String strMsg = MessageUtils.toXml(message);

            xmppServiceStub.sendMessage(message.to, strMsg);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    /**
     * Looks up the stored message by id. Voice and image messages are resent by deleting the old
     * record and starting a fresh send from the local file, which creates a new record with a new
     * id; other messages are resent by the stub under the same id.
     */
    public void resendMessage(final Context ctx, final long messageId) {
        ChatService chatService = ChatService.getInstance();
        ChatModel chat = chatService.getChat(ctx, messageId);

        if (chat != null && chat.message != null) {
            MsgBody msgBody = chat.message.getMsgBody();
            if (msgBody instanceof VoiceMsgBody) {
                String localPath = ((VoiceMsgBody) msgBody).localPath;
                // With no local path there is nothing to upload, so the record is dropped after a
                // toast.
                if (localPath == null || localPath.length() == 0) {
                    ToastUtil.showToast(ctx, "出错了");
                    chatService.deleteChatMessage(ctx, messageId);
                } else {

                    if (localPath.startsWith("file://")) {
                        localPath = localPath.substring("file://".length());
                    }
                    // Deleting first and then sending leaves one record, the new one created by
                    // sendVoiceMessage with its own id.
                    chatService.deleteChatMessage(ctx, messageId);
                    sendVoiceMessage(ctx, localPath);
                }

            } else if (msgBody instanceof ImageMsgBody) {
                String imgLocalPath = ((ImageMsgBody) msgBody).imgLocalPath;

                if (imgLocalPath == null || imgLocalPath.length() == 0) {
                    ToastUtil.showToast(ctx, "出错了，请重新发送原图片");
                    chatService.deleteChatMessage(ctx, messageId);
                } else {

                    if (imgLocalPath.startsWith("file://")) {
                        imgLocalPath = imgLocalPath.substring("file://".length());
                    }


                    File imageFile = new File(imgLocalPath);
                    // If the file is gone, only a toast is shown and the old record stays in
                    // place.
                    if (!imageFile.exists()) {
                        ToastUtil.showToast(ctx, "找不到原图片，无法发送");
                    } else {
                        chatService.deleteChatMessage(ctx, messageId);
                        // Resends use the two-argument form, so the file is never deleted; a path
                        // inside the IM image directory is reused without scaling again.
                        sendImageMessage(ctx, imgLocalPath);
                    }
                }

            } else {
                // Any other body, such as text, is resent by the stub from the stored message id.
                try {
                    xmppServiceStub.resendMessage(messageId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.e(TAG, "resend message failed, can not find the old message");
        }

    }

    /**
     * Asks the service to send a message already stored under this id; a RemoteException is only
     * logged.
     */
    public void sendMessageById(long messageId) {
        try {
            xmppServiceStub.sendMessageById(messageId);
        } catch (RemoteException e) {
            Log.e(TAG, "caught RemoteException: " + e.getMessage());
        }
    }

    /**
     * Returns false both when the service reports not authenticated and when the remote call
     * throws.
     */
    public boolean isServiceAuthenticated() {
        boolean ret = false;
        try {
            ret = xmppServiceStub.isAuthenticated();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Passes the contact id to the service to clear its notifications; a RemoteException is
     * printed and otherwise ignored.
     */
    public void clearNotifications(String Jid) {
        try {
            xmppServiceStub.clearNotifications(Jid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }
}
