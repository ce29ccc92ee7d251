/*
 * Renders an outgoing image message and its upload progress inside the bubble that ChatMsgOutgoing
 * provides. createMsgBodyView inflates the body and looks up the image, progress panel and label,
 * and setMessage depends on those views. For each bound ChatModel, setMessage shows an existing
 * local file if there is one, else the remote url, else only the inline base64 preview. While the
 * chat is DSSending, it attaches a listener to that chat id's MessageSendListenerManager task,
 * which drives the percentage label and the cover over the image. mImageUrl, sendTask and listener
 * persist across rebinds, so an unchanged url is not reloaded and one task's listener is reused.
 */
package com.solnovio.ttt.view.im;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.common.SingleImageShowActivity;
import com.solnovio.ttt.im.aservice.MessageSendListenerManager;
import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.model.message.msgbody.ImageMsgBody;
import com.solnovio.ttt.im.service.ChatService;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.Log;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.view.extra.BubbleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.List;

public class ChatMsgOutgoingImage extends ChatMsgOutgoing {
    public static final String TAG = "ChatMsgOutgoingImage";

    private View mMsgBodyView = null;
    private BubbleImageView imgView;
    private TextView lbProgress;
    private View panelProgress;

    /**
     * Url currently shown in imgView and passed to the full-screen viewer. It is null when only
     * the base64 preview is shown, so a later bind that has a url always loads.
     */
    private String mImageUrl;

    private DisplayImageOptions displayImageOptions;
    private ImageSize imageSize;

    private ChatModel mChat;
    /**
     * Task whose listener this view last set. It is kept so that a rebind to a chat with a
     * different task can clear the old task's listener first.
     */
    private MessageSendListenerManager.SendTask sendTask;
    /**
     * Reused while the same task stays bound. It is reset to null when the send ends or the task
     * changes, so the next bind builds one for the current chat.
     */
    private MessageSendListenerManager.MessageSendListener listener;

    public ChatMsgOutgoingImage(Context context) {
        super(context);
    }

    public ChatMsgOutgoingImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatMsgOutgoingImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public View createMsgBodyView() {

        // Inflated with no parent, so the root's layout_ attributes from the XML are not applied
        // here.
        mMsgBodyView = LayoutInflater.from(getContext()).inflate(R.layout.chat_msg_outgong_image, null);

        mMsgBodyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap on the body outside imgView opens the viewer only when a url is set; with
                // just a base64 preview nothing happens.
                if (!TextUtils.isEmpty(mImageUrl)) {
                    Intent intent = new Intent(getContext(), SingleImageShowActivity.class);
                    intent.putExtra("imageUrl", mImageUrl);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getContext().startActivity(intent);
                    ((Activity) getContext()).overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                }
            }
        });

        imgView = (BubbleImageView)mMsgBodyView.findViewById(R.id.imgView);
        panelProgress = mMsgBodyView.findViewById(R.id.panelProgress);
        lbProgress = (TextView)mMsgBodyView.findViewById(R.id.lbProgress);

        imgView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // imgView has its own listener and passes mImageUrl even when it is null.
                SingleImageShowActivity.showImage(getContext(), mImageUrl);
            }
        });

        // Both target dimensions are 130dp converted to pixels, so decoded images are sized for
        // this square.
        imageSize = new ImageSize(ViewUtils.dp2px(130), ViewUtils.dp2px(130));
        displayImageOptions = ImageLoaderUtils.getCommonImageOptions();

        return mMsgBodyView;
    }

    @Override
    public void setMessage(List<ChatModel> chats, int position) {
        super.setMessage(chats, position);
        ChatModel chat = chats.get(position);
        mChat = chat;
        if (chat != null) {
            if (chat.message != null && chat.message.getMsgBody() instanceof ImageMsgBody) {
                ImageMsgBody msgBody = (ImageMsgBody)chat.message.getMsgBody();

                // local path carries a 7-character scheme prefix ("file://")
                String imgUrl = null;
                if (msgBody.imgLocalPath != null && msgBody.imgLocalPath.length() > 7) {
                    File imageFile = new File(msgBody.imgLocalPath.substring(7));
                    // The local path is used only when the file exists and is non-empty; otherwise
                    // msgBody.url is tried, and it may itself be null.
                    if (imageFile.exists() && imageFile.length() > 0) {
                        imgUrl = msgBody.imgLocalPath;
                    }
                }
                if(imgUrl == null) {
                    imgUrl = msgBody.url;
                }

                Bitmap previewBitmap = null;
                // With neither a local path nor a url, only the inline base64 preview can be
                // shown. If decodeByteArray returns null, the view is left empty.
                if(imgUrl == null) {
                    if(msgBody.base64 != null && msgBody.base64.length() > 0) {
                        byte[] imgByts = Base64.decode(msgBody.base64, Base64.DEFAULT);
                        previewBitmap = BitmapFactory.decodeByteArray(imgByts, 0, imgByts.length);
                    }
                    // Clearing mImageUrl stops the equality check below from skipping a later load
                    // when this view is rebound to a message that has a url.
                    mImageUrl = null;
                    imgView.setImageBitmap(null);
                    if(previewBitmap != null) {
                        imgView.setImageBitmap(previewBitmap);
                    }
                } else {
                    // Returning here also skips the delivery-status block, so the progress panel
                    // keeps the state that the previous bind left.
                    if(imgUrl.equals(mImageUrl)) {
                        return;
                    } else {
                        mImageUrl = imgUrl;
                        if(previewBitmap == null && msgBody.base64 != null && msgBody.base64.length() > 0) {
                            byte[] imgByts = Base64.decode(msgBody.base64, Base64.DEFAULT);
                            previewBitmap = BitmapFactory.decodeByteArray(imgByts, 0, imgByts.length);
                        }

                        com.solnovio.ttt.utils.Log.d("//", ">>>>>>>>> imgLocalPath:"+msgBody.imgLocalPath);
                        // loadImage loads off the calling thread at the 130dp target size; the
                        // preview is shown until it completes.
                        imgView.setImageBitmap(previewBitmap);
                        ImageLoader.getInstance().loadImage(mImageUrl, imageSize,
                                ImageLoaderUtils.getReceivedImageOptions(getContext(), previewBitmap),
                                new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        // The view may have been rebound to another url while
                                        // loading, so a result whose uri no longer matches
                                        // mImageUrl is dropped.
                                        if (imageUri != null && imageUri.equals(mImageUrl)) {
                                            imgView.setImageBitmap(loadedImage);
                                        }
                                    }
                                });
                    }
                }

                if(chat.deliveryStatus == ChatModel.DeliveryStatus.DSSending) {
                    MessageSendListenerManager.SendTask newTask = MessageSendListenerManager.getTask(chat._id);
                    // When the view is rebound to a chat with a different task, the old task's
                    // listener is cleared and listener is reset, so a new one is built around this
                    // chat.
                    if(sendTask != null && sendTask != newTask) {
                        sendTask.clearListener();
                        listener = null;
                    }
                    sendTask = newTask;
                    // A sending chat with no registered task is marked DSFailed and saved through
                    // ChatService; this branch does not change the panel or the cover.
                    if(sendTask == null) {
                        chat.deliveryStatus = ChatModel.DeliveryStatus.DSFailed;
                        ChatService.getInstance().updateChatMessage(getContext(), chat);
                    } else {
                        // An existing listener is reused because it already belongs to this same
                        // task.
                        if(listener == null) {
                            listener = new MessageSendListenerManager.MessageSendListener(getContext(), chat) {
                                @Override
                                public void onProgress(long current, long total) {
                                    com.solnovio.ttt.utils.Log.d("//", ">>>>>>>>>chat. ImageView onProgress. current:"+current+" total:"+total+" persent:"+lbProgress.getText().toString());
                                    panelProgress.setVisibility(View.VISIBLE);
                                    imgView.showCover(true);
                                    // Percent is current/total as a float times 100, truncated by
                                    // the int cast; for example 3 of 8 gives 37.5 and shows "37%".
                                    lbProgress.setText(String.valueOf((int) (((float) current / total) * 100)) + "%");
                                }

                                @Override
                                public void onSuccess() {
                                    com.solnovio.ttt.utils.Log.d("//", ">>>>>>>>>chat. ImageView onSuccess. text:"+lbProgress.getText().toString());
                                    panelProgress.setVisibility(View.GONE);
                                    imgView.showCover(false);
                                    // Only the in-memory status changes here; nothing is saved
                                    // through ChatService.
                                    chat.deliveryStatus = ChatModel.DeliveryStatus.DSSendOrRead;
                                    listener = null;
                                }

                                @Override
                                public void onFailed() {
                                    com.solnovio.ttt.utils.Log.d("//", ">>>>>>>>>chat. ImageView onFailed. text:");
                                    chat.deliveryStatus = ChatModel.DeliveryStatus.DSFailed;
                                    panelProgress.setVisibility(View.GONE);
                                    imgView.showCover(false);
                                    listener = null;
                                }
                            };
                        }
                        sendTask.setListener(listener);
                        panelProgress.setVisibility(View.VISIBLE);
                        imgView.showCover(true);
                        // Shows the task's present progress at once, instead of waiting for its
                        // next onProgress call.
                        lbProgress.setText(((int)(((float) sendTask.current / sendTask.total) * 100)) + "%");
                    }
                } else {
                    // Any status other than DSSending hides the panel and the cover, which a
                    // recycled view may have left visible.
                    panelProgress.setVisibility(View.GONE);
                    imgView.showCover(false);
                }
            } else {
                // The view keeps whatever image and progress state the previous bind set.
                android.util.Log.e(TAG, "received a message,but not instance of ImageMsgBody");
            }
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The task's listener is cleared when the view leaves the window. sendTask and listener
        // are kept, and the next setMessage sets the listener again.
        if(sendTask != null) {
            sendTask.clearListener();
        }
    }
}
