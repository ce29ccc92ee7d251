/*
 * Lets the user share one of their own startups through WeChat: as a team-member invite, to a
 * chat, or to the timeline. A click maps the pressed button to a share type, asks the server for
 * the user's startups, and branches on how many come back. With none the user sees a toast, one is
 * shared directly, and with several the choice goes to ShareMyStartupForPromotionActivity. A
 * direct share first loads the logo as a thumbnail behind a progress dialog. share then picks the
 * scene, link and texts for the type and hands them, with the thumbnail bytes, to WeChatService.
 */
package com.solnovio.ttt.view.startup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.me.ShareMyStartupForPromotionActivity;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.net.ProgressBarResponseHandler;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.service.WeChatService;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.ImageUtils;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.utils.ToastUtil;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.view.dialog.DialogProcessProgress;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.List;

public class MyStartupPromotionFragment extends Fragment {
    private ViewGroup contentView;

    private View panelLeftButton;
    private View btnShareToMember;
    private View btnShareToFriend;
    private View btnShareToTimeline;

    /**
     * Adds the fragment over the activity's content root and onto the back stack, so popping the
     * stack removes it. A context that is not a FragmentActivity is ignored, and nothing is shown.
     */
    public static void startMyStartupPromotion(Context ctx) {
        MyStartupPromotionFragment fragment = new MyStartupPromotionFragment();
        if (ctx instanceof FragmentActivity) {
            FragmentTransaction ft = ((FragmentActivity) ctx).getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.add(android.R.id.content, fragment).addToBackStack("startupPromotion").commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If inflation throws, the fragment takes itself off the back stack and returns an empty
        // view, so the lookups below never run on a null contentView.
        try {
            contentView = (ViewGroup) LayoutInflater.from(getActivity())
                    .inflate(R.layout.my_startup_promotion_fragment, null);
        } catch (Exception error) {
            error.printStackTrace();
            getFragmentManager().popBackStack();
            return new View(getActivity());
        }

        panelLeftButton = contentView.findViewById(R.id.panelLeftButton);
        btnShareToMember = contentView.findViewById(R.id.btnShareToMember);
        btnShareToFriend = contentView.findViewById(R.id.btnShareToFriend);
        btnShareToTimeline = contentView.findViewById(R.id.btnShareToTimeline);

        panelLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts as a back button by popping the transaction that startMyStartupPromotion
                // added.
                getFragmentManager().popBackStack();
            }
        });

        ViewUtils.onTouchStyleHelper(btnShareToMember);
        ViewUtils.onTouchStyleHelper(btnShareToFriend);
        ViewUtils.onTouchStyleHelper(btnShareToTimeline);

        // All three buttons share one listener, which tells them apart by comparing view identity.
        btnShareToMember.setOnClickListener(onClickShare);
        btnShareToFriend.setOnClickListener(onClickShare);
        btnShareToTimeline.setOnClickListener(onClickShare);

        return contentView;
    }

    View.OnClickListener onClickShare = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int shareType;
            // Any other view maps to type 0, which share treats as no known type.
            if (v == btnShareToMember)
                shareType = ShareMyStartupForPromotionActivity.SHARE_TYPE_MEMBER_WX_SESSION;
            else if (v == btnShareToFriend)
                shareType = ShareMyStartupForPromotionActivity.SHARE_TYPE_WX_SESSION;
            else if (v == btnShareToTimeline)
                shareType = ShareMyStartupForPromotionActivity.SHARE_TYPE_WX_TIMELINE;
            else
                shareType = 0;
            // shareType is final so that the asynchronous callback below can capture it.
            AccountService.getInstance().loadMyOpStartupsFromServer(getActivity(), new ProgressBarResponseHandler(getActivity(), null, null, Long.valueOf(0)) {
                @Override
                public boolean onSuccessJson(JsonElement response) {
                    JsonObject res = response.getAsJsonObject();
                    // The startups are under the response's data key. They are parsed with a
                    // TypeToken because a plain class token cannot carry the list's element type.
                    List<Startup> data = GSONUtil.getGsonInstence().fromJson(res.get("data"), new TypeToken<List<Startup>>() {
                    }.getType());

                    // A null or empty list means the user has no startup to share, so only a toast
                    // appears.
                    if (data == null || data.size() == 0) {
                        ToastUtil.showLongToast(context, "你还没有创建项目，请先创建项目。");
                    }
                    else if(data.size() == 1) {
                        shareStartup(data.get(0), shareType);
                    }
                    else {
                        // With several startups the user picks one in
                        // ShareMyStartupForPromotionActivity, which gets the same share type.
                        ShareMyStartupForPromotionActivity.share(getActivity(), shareType);
                    }
                    return false;
                }
            });
        }
    };

    private void shareStartup(final Startup startup, final int shareType) {
        // The dialog stays up while the logo loads; every loader callback except onLoadingStarted
        // closes it.
        final DialogProcessProgress waittingProgress = new DialogProcessProgress(getActivity(), R.style.dialogWaitting);
        waittingProgress.show();
        waittingProgress.updateInfo("请稍等...");

        // The launcher icon covers both an empty logo address and a failed load. Memory and disk
        // caching spare repeat shares of the same logo a new download.
        DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        String logoUrl = MediaUtils.logos(startup.logo);

        // The logo is requested at 128 by 128 as a thumbnail; the share itself happens only in
        // onLoadingComplete.
        ImageLoader.getInstance().loadImage(logoUrl, new ImageSize(128, 128), imageOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // A failed load shares nothing: the dialog shows a failure note, then closes after
                // 1000.
                waittingProgress.updateInfo("加载失败");
                waittingProgress.dismissAfter(1000);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                waittingProgress.dismiss();
                final Bitmap startupThumb;
                // When no bitmap arrives, the launcher icon scaled to 128 by 128 becomes the
                // thumbnail, so the share still goes out.
                if(loadedImage != null) {
                    startupThumb = loadedImage;
                }
                else {
                    Bitmap bitmapEmpty = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher)).getBitmap();
                    startupThumb = ImageUtils.scaleImage(bitmapEmpty, 128, 128);
                }

                // The thumbnail reaches WeChatService as a byte array, not as a bitmap.
                byte[] thumbData = ImageUtils.bmpToByteArray(startupThumb, false);
                share(startup, thumbData, shareType);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                waittingProgress.dismiss();
            }
        });
    }

    private void share(final Startup startup, final byte[] startupThumbData, int shareType) {

        // If either argument is null, nothing is shared.
        if(startup == null || startupThumbData == null)
            return;

        // Starts as a chat-session scene with a null link and null texts; type 0 and any unlisted
        // type keep these values.
        int sence = SendMessageToWX.Req.WXSceneSession;
        String url = null;
        String title = null;
        String desc = null;

        switch (shareType) {
            case ShareMyStartupForPromotionActivity.SHARE_TYPE_WX_SESSION:
                sence = SendMessageToWX.Req.WXSceneSession;
                url = "http://www.startup-share.example/startups/" + String.valueOf(startup.id);
                title = "我的创业项目排位靠你们了";
                desc = "愿意帮我上头条的，麻烦登录关注一下，感谢。";
                break;
            case ShareMyStartupForPromotionActivity.SHARE_TYPE_WX_TIMELINE:
                sence = SendMessageToWX.Req.WXSceneTimeline;
                url = "http://www.startup-share.example/startups/" + String.valueOf(startup.id);
                title = "我的创业项目排位靠你们了";
                desc = "愿意帮我上头条的亲，麻烦登录关注一下，感谢不尽。";
                break;
            // The member invite link carries the startup id and a role parameter, and its title
            // uses the signed-in user's name from AccountService.
            case ShareMyStartupForPromotionActivity.SHARE_TYPE_MEMBER_WX_SESSION:
                sence = SendMessageToWX.Req.WXSceneSession;
                url = "http://www.startup-share.example/role-invite?startupId=" + String.valueOf(startup.id)+"&role=Members";
                title = AccountService.getInstance().me.name + "要求你加入" + startup.name;
                desc = "Hi，亲爱的伙伴：我正在“天天投”创投平台填写咱们的项目，需要你的帮助。";
                break;
            case 0:
            default:
                break;
        }

        WeChatService.getInstance().shareWebPage(getActivity(), sence, url, title, desc, startupThumbData);
    }
}
