/*
 * Lists the user's own startups, lets the user pick one, and shares a link to it on WeChat as a
 * chat message, a timeline post or a member invitation, chosen by the share type in the launching
 * Intent. The choice is kept in selectedStartup and drawn by MAdapter as a mark on the row. Send
 * loads the startup's logo as a 128×128 thumbnail, then share() builds the link, title and text
 * for the share type and passes them to WeChatService. The transaction id it returns is kept, and
 * onResume finishes the activity once the stored WeChat response for that id shows success.
 */
package com.solnovio.ttt.controller.me;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.service.WeChatService;
import com.solnovio.ttt.utils.ConfigUtil;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.ImageUtils;
import com.solnovio.ttt.utils.Log;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.utils.ToastUtil;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.view.common.ListViewFooter;
import com.solnovio.ttt.view.dialog.DialogProcessProgress;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.List;

public class ShareMyStartupForPromotionActivity extends BaseActivity {
    /**
     * Intent extra carrying one of the SHARE_TYPE_ values; a missing extra reads as 0 and closes
     * the activity at once.
     */
    public static final String  INTENT_SHARE_TYPE   = "shareType";

    public static final int     SHARE_TYPE_WX_SESSION           = 1;
    public static final int     SHARE_TYPE_WX_TIMELINE          = 2;
    /**
     * Invites someone to join the selected startup as a member, sent to a WeChat chat.
     */
    public static final int     SHARE_TYPE_MEMBER_WX_SESSION    = 3;

    private ListViewFooter      footerLoadMore;
    private MAdapter            mAdapter;

    private View                btnBack;
    private View                btnSend;
    private ListView            lsStartups;

    private List<Startup>       startups        = new ArrayList<Startup>();
    private Startup             selectedStartup;
    private int                 shareType;
    /**
     * Set by the logo-load callback and cleared by share(), which does nothing while it is null,
     * so each Send loads the logo again.
     */
    private Bitmap              startupThumb;
    /**
     * Set when a load starts; a second loadStartups call is skipped while it is true.
     */
    private boolean             isLoading = false;

    /**
     * Transaction id returned by WeChatService for the last share, used by onResume to look up its
     * response.
     */
    public  String          sharingTransact = null;

    /**
     * Entry point: starts this activity with the given share type as the Intent extra.
     */
    public static void share(Context ctx, int shareType) {
        Intent intent = new Intent(ctx, ShareMyStartupForPromotionActivity.class);
        intent.putExtra(INTENT_SHARE_TYPE, shareType);
        ctx.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shareType = getIntent().getIntExtra(INTENT_SHARE_TYPE, 0);
        if (shareType == 0) {
            finish();
            return;
        }

        setContentView(R.layout.share_my_startup_activity);

        btnBack = findViewById(R.id.btnBack);
        btnSend = findViewById(R.id.btnSend);
        lsStartups = (ListView) findViewById(R.id.lsStartups);

        btnBack.setOnClickListener(onClickBtnBack);
        btnSend.setOnClickListener(onClickBtnSend);

        // The footer is added before setAdapter, which older ListView versions require.
        footerLoadMore = new ListViewFooter(this);
        lsStartups.addFooterView(footerLoadMore);

        mAdapter = new MAdapter();
        lsStartups.setAdapter(mAdapter);
        lsStartups.setOnItemClickListener(onItemClickListener);

        loadStartups(1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("//", ">>>>>>>>>>>>>>>>>>>>> share onActivityResult share");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The response code is read from config under "wxResp:" plus the transaction id; the
        // default -1 keeps the activity open until a response has been stored.
        if (sharingTransact != null) {
            // 0: the WeChat response for this transaction reported success
            if (ConfigUtil.getIntConfig("wxResp:" + sharingTransact, -1) == 0) {
                finish();
            }
        }
    }

    private void loadStartups(final int page) {
        if (! isLoading ) {
            isLoading = true;
            AccountService.getInstance().loadMyOpStartupsFromServer(this, new UiSafeHttpJsonResponseHandler(this) {
                @Override
                public boolean onSuccessJson(JsonElement response) {
                    JsonObject res = response.getAsJsonObject();
                    // Parses the "data" member as a list of Startup; a null or empty result adds
                    // nothing.
                    List<Startup> data = GSONUtil.getGsonInstence().fromJson(res.get("data"), new TypeToken<List<Startup>>() {}.getType());
                    if (data != null && data.size() > 0) {
                        // Appended, not replaced, so a later load adds to the rows already shown.
                        startups.addAll(data);
                    }
                    mAdapter.notifyDataSetChanged();
                    // Footer text reports how many startups the list now holds.
                    footerLoadMore.showLoadedInfo("共" + String.valueOf(startups.size()) + "个我的项目");
                    return false;
                }
            });
        }
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The footer row sits at position startups.size(), so it is ignored. Example: with 3
            // startups, taps on rows 0 to 2 select, and a tap at 3 does nothing.
            if (position < startups.size()) {
                selectedStartup = startups.get(position);
                // Redraws every row so the mark moves from the old selection to the new one.
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    View.OnClickListener onClickBtnBack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ShareMyStartupForPromotionActivity.this.finish();
        }
    };

    View.OnClickListener onClickBtnSend = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectedStartup == null) {
                ToastUtil.showToast(ShareMyStartupForPromotionActivity.this, "请选择提交的项目");
            } else {

                // 创建等待对话框
                final DialogProcessProgress waittingProgress = new DialogProcessProgress(ShareMyStartupForPromotionActivity.this, R.style.dialogWaitting);
                waittingProgress.show();
                waittingProgress.updateInfo("请稍等...");

                // A missing or failed logo falls back to the launcher icon; results are cached in
                // memory and on disk.
                DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_launcher).showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true).cacheOnDisk(true).build();
                // The logo is requested at 128×128 to serve as the share thumbnail.
                ImageLoader.getInstance().loadImage(MediaUtils.logos(selectedStartup.logo), new ImageSize(128, 128), imageOptions, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // when fail
                        waittingProgress.updateInfo("加载失败");
                        // On failure the message stays for one second, and nothing is shared.
                        waittingProgress.dismissAfter(1000);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {

                        waittingProgress.dismiss();
                        if (bitmap != null) {
                            startupThumb = bitmap;
                        } else {
                            // With no bitmap, the launcher icon is scaled to 128×128 so share()
                            // still gets a thumbnail.
                            Bitmap bitmapEmpty = ((BitmapDrawable)getResources().getDrawable(R.drawable.ic_launcher)).getBitmap();
                            startupThumb = ImageUtils.scaleImage(bitmapEmpty, 128, 128);
                        }

                        // Called only after startupThumb has been set, since share() returns at
                        // once without it.
                        ShareMyStartupForPromotionActivity.this.share();
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        waittingProgress.dismiss();
                    }
                });
            }
        }
    };

    private void share(){
        // Returns when either the selection or the thumbnail is missing.
        if (selectedStartup == null || startupThumb == null) {
            return;
        }

        // WeChat scene: 0 = session, 1 = timeline
        int sence = SendMessageToWX.Req.WXSceneSession;
        String url = null;
        String title = null;
        String desc = null;
        // An unknown share type leaves url, title and desc null and the scene at its default.
        switch (shareType) {
        case SHARE_TYPE_WX_SESSION:
            sence = SendMessageToWX.Req.WXSceneSession;
            url = "http://www.startup-site.example/startups/" + String.valueOf(selectedStartup.id);
            title = "我的创业项目排位靠你们了";
            desc = "愿意帮我上头条的，麻烦登录关注一下，感谢。";
            break;
        case SHARE_TYPE_WX_TIMELINE:
            sence = SendMessageToWX.Req.WXSceneTimeline;
            url = "http://www.startup-site.example/startups/" + String.valueOf(selectedStartup.id);
            title = "我的创业项目排位靠你们了";
            desc = "愿意帮我上头条的亲，麻烦登录关注一下，感谢不尽。";
            break;
        case SHARE_TYPE_MEMBER_WX_SESSION:
            sence = SendMessageToWX.Req.WXSceneSession;
            url = "http://www.startup-site.example/role-invite?startupId=" + String.valueOf(selectedStartup.id) + "&role=Members";
            // The title is built from the signed-in user's name and the selected startup's name;
            // the link carries the startup id and the Members role.
            title = AccountService.getInstance().me.name + "要求你加入" + selectedStartup.name;
            desc = "Hi，亲爱的伙伴：我正在“天天投”创投平台填写咱们的项目，需要你的帮助。";
            break;
        default:
            break;
        }

        // The thumbnail is passed as a byte array, and the returned transaction id is kept for the
        // check in onResume.
        sharingTransact = WeChatService.getInstance().shareWebPage(this, sence, url, title, desc, ImageUtils.bmpToByteArray(startupThumb, true));

        // Cleared so a later Send cannot reuse this thumbnail without loading the logo again.
        startupThumb = null;

    }


    /**
     * Adapter over the activity's startups list: each row shows the startup's logo with rounded
     * corners, its name, and a mark when it is the selected one.
     */
    private class MAdapter extends BaseAdapter{

        private class ViewHolder {
            private ImageView     imgPhoto;
            private TextView      lbName;
            private View          vIconSelected;
        }

        /**
         * Shared by all rows: a loading placeholder, a default head icon for empty or failed URIs,
         * and corners rounded by 20 dp.
         */
        DisplayImageOptions  displayImageOptions    = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_default_head_loading).showImageForEmptyUri(R.drawable.icon_default_head).showImageOnFail(R.drawable.icon_default_head)
                .cacheInMemory(true).cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(ViewUtils.dp2px(20))).build();

        @Override
        public int getCount() {
            // A null list counts as no rows.
            return startups == null ? 0 : startups.size();
        }

        @Override
        public Startup getItem(int position) {
            return startups.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position stands in as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder     holder;

            // A row is inflated once and its child views are cached in a ViewHolder tag; recycled
            // rows reuse those cached views.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(ShareMyStartupForPromotionActivity.this).inflate(R.layout.refer_startup_2_investor_item, null);

                holder.imgPhoto   = (ImageView)     convertView.findViewById(R.id.imgPhoto);
                holder.lbName        = (TextView)     convertView.findViewById(R.id.lbName);
                holder.vIconSelected    = convertView.findViewById(R.id.vIconSelected);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            Startup startup = getItem(position);
            ImageLoader.getInstance().displayImage(MediaUtils.logos(startup.logo), holder.imgPhoto, displayImageOptions);
            holder.lbName.setText(startup.name);

            // Rows match the selection by id, and both branches set visibility because a recycled
            // row may still show the mark from an earlier item.
            if (selectedStartup != null && selectedStartup.id == startup.id) {
                holder.vIconSelected.setVisibility(View.VISIBLE);
            } else {
                holder.vIconSelected.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
