/*
 * Renders an incoming image message inside the incoming-row layout, with a tap that opens the
 * image full screen. createMsgBodyView, run from the base constructor, inflates the body, sets the
 * click handler and prepares a 130 dp target size and the options used for local images.
 * setMessage prefers a non-empty local file and loads it at once. Otherwise it loads the remote
 * url, with a base64 thumbnail handed to the loader options, and shows a progress percentage while
 * loading. mImageUrl holds whichever source was chosen and is shared by the click handler and the
 * progress filter.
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
import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.model.message.msgbody.ImageMsgBody;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.view.extra.BubbleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.io.File;
import java.util.List;

public class ChatMsgIncommingImage extends ChatMsgIncomming {
  private View mMsgBodyView = null;
  private BubbleImageView imgView;
  private View panelProgress;
  private TextView lbProgress;
  /**
   * Source of the image currently bound, either the local file URI or the remote url; both the tap
   * handler and the progress callback compare against it.
   */
  private String mImageUrl;

  public ChatMsgIncommingImage(Context context) {
    super(context);
  }

  public ChatMsgIncommingImage(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ChatMsgIncommingImage(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public View createMsgBodyView() {
    mMsgBodyView = LayoutInflater.from(getContext()).inflate(R.layout.chat_msg_incomming_image, null);
    imgView = (BubbleImageView) mMsgBodyView.findViewById(R.id.imgView);
    panelProgress = mMsgBodyView.findViewById(R.id.panelProgress);
    lbProgress = (TextView) mMsgBodyView.findViewById(R.id.lbProgress);
    imgView.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        // Nothing opens until a source has been bound. The cast below requires this view's context
        // to be an Activity.
        if(!TextUtils.isEmpty(mImageUrl)) {
          Intent intent = new Intent(getContext(), SingleImageShowActivity.class);
          intent.putExtra("imageUrl", mImageUrl);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          getContext().startActivity(intent);
          ((Activity) (getContext())).overridePendingTransition(R.anim.activity_fade_in,R.anim.activity_fade_out);
        }
      }
    });
    // Set here, during the base constructor, and read by every later setMessage call for
    // synchronous local loads.
    imageSize = new ImageSize(ViewUtils.dp2px(130), ViewUtils.dp2px(130));
    displayImageOptions = ImageLoaderUtils.getCommonImageOptions();
    return mMsgBodyView;
  }
  
  /**
   * Declared without initializers: createMsgBodyView sets these during the base constructor, and
   * an explicit initializer here would run afterwards and overwrite them.
   */
  private ImageSize imageSize;
  private DisplayImageOptions displayImageOptions;
  @Override
  public void setMessage(List<ChatModel> mChats, int idx) {
    super.setMessage(mChats, idx);
    ChatModel mChat = mChats.get(idx);
    if (mChat != null && mChat.message.getMsgBody() instanceof ImageMsgBody) {
      ImageMsgBody msgBody = (ImageMsgBody) mChat.message.getMsgBody();
      
      boolean isShowLocalImage = false;
      if(msgBody.imgLocalPath != null && msgBody.imgLocalPath.length() > 7) {
        File logFile = new File(msgBody.imgLocalPath.substring(7)); // 跳过'file://'
        // An empty or missing file falls through to the remote url path below.
        if(logFile.exists() && logFile.length() > 0) {
          isShowLocalImage = true;
          mImageUrl = msgBody.imgLocalPath;
          // loadImageSync decodes on the calling thread and returns the bitmap, which is set
          // straight into the view.
          Bitmap bitmap = ImageLoader.getInstance().loadImageSync(msgBody.imgLocalPath, imageSize, displayImageOptions);
          imgView.setImageBitmap(bitmap);
        }
      }
      
      if(!isShowLocalImage) {
        mImageUrl = msgBody.url;
        Bitmap bitmap = null;
        // Decoded only when base64 data is present; with none, a null bitmap goes to the options
        // builder.
        if(msgBody.base64 != null && msgBody.base64.length() > 0) {
          byte[] imgByts = Base64.decode(msgBody.base64, Base64.DEFAULT);
          bitmap = BitmapFactory.decodeByteArray(imgByts, 0, imgByts.length);
        }
        ImageLoader.getInstance().displayImage(msgBody.url, imgView,
            ImageLoaderUtils.getReceivedImageOptions(getContext(), bitmap),
            new ImageLoadingListener() {
              @Override
              public void onLoadingStarted(String imageUri, View view) {
                // Shows the cover while loading; every finishing callback below removes both the
                // cover and the progress panel.
                imgView.showCover(true);
              }
              @Override
              public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                imgView.showCover(false);
                panelProgress.setVisibility(View.GONE);
              }
              @Override
              public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                imgView.showCover(false);
                panelProgress.setVisibility(View.GONE);
              }
              @Override
              public void onLoadingCancelled(String imageUri, View view) {
                imgView.showCover(false);
                panelProgress.setVisibility(View.GONE);
              }
            }, new ImageLoadingProgressListener() {
              @Override
              public void onProgressUpdate(String imageUri, View view, int current, int total) {
                // Because a recycled row may still get callbacks for an earlier url, only progress
                // for the current mImageUrl is shown. For example, current 512 of total 2048 shows
                // "25%".
                if (imageUri != null && imageUri.equals(mImageUrl)) {
                  imgView.showCover(true);
                  panelProgress.setVisibility(View.VISIBLE);
                  lbProgress.setText(String.valueOf((int) (((float) current / (float) total) * 100)) + "%");
                }
                else {
                  imgView.showCover(false);
                  panelProgress.setVisibility(View.GONE);
                }
              }
            });
      }
    }
  }
}
