/*
 * Shows a guide panel for the signed-in user that lists up to four related users plus a "more"
 * tile and offers Ignore and Upload buttons. checkUpload decides visibility: it hides the panel
 * for unauthenticated users or those whose degree is not -2, does nothing when the guide was
 * dismissed within 14 days, and otherwise fetches /relation/reverse and binds the parsed result
 * through setRelationReserve. Ignore records the dismissal time under the config key that
 * checkUpload reads and broadcasts BROADCAST_HIDE; Upload calls
 * MyRelationshipActivity.startUploadContacts. hideThis and showThis toggle both visibility and the
 * height of the inflated content.
 */
package com.solnovio.ttt.view.promotion.relation;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.investor.InvestorDetailActivity;
import com.solnovio.ttt.controller.relation.MyRelationshipActivity;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.request.GetRequest;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.CircleBitmapDisplayer;
import com.solnovio.ttt.utils.ConfigUtil;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.MediaUtils;
import com.google.gson.JsonElement;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class UploadRelationGuide extends FrameLayout {

    /**
     * Intent action broadcast by the Ignore button so other components can react to the dismissal.
     */
    public static final String BROADCAST_HIDE="com.solnovio.ttt.broadcast.HideUploadRelationGuide";

    /**
     * Shape that GSON fills from the /relation/reverse response: relation becomes the description
     * text and users feeds the avatar row.
     */
    public class RelationReserve{
        public String relation;
        public int count;
        public List<User> users;
    }

    /**
     * One avatar-and-name tile in the relations row; a click opens the user's detail screen,
     * except in "more" style or before a user is set, when it returns early.
     */
    public class UserItem extends FrameLayout {
        public ImageView imgPhoto;
        public TextView lbName;

        public UserItem(Context context) {
            super(context);
            init();
        }

        public UserItem(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public UserItem(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        private void init(){
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View v = inflater.inflate(R.layout.upload_relation_guide_user_item, this);

            imgPhoto=(ImageView) v.findViewById(R.id.imgPhoto);
            lbName=(TextView) v.findViewById(R.id.lbName);

            // showAsMoreStyle later clears the touch listener, so any touch handling installed
            // here is dropped for the more tile.
            com.solnovio.ttt.utils.ViewUtils.onTouchStyleHelper(this);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    //more
                    if(isShowAsMoreStype){
                        return;
                    }

                    if (user == null) {
                        return;
                    }
                    InvestorDetailActivity.showUser(getContext(), user);
                }
            });
        }

        private User user;
        private boolean isShowAsMoreStype=false;
        /**
         * The user must be non-null, since its photo and name are read directly; the photo loads
         * asynchronously through ImageLoader.
         */
        public void setUser(User user) {
            this.user = user;
            ImageLoader.getInstance().displayImage(MediaUtils.logos(user.photo), imgPhoto, getStartupDetailActionBgOptions());
            lbName.setText(user.name);
        }

        /**
         * Turns the tile into the overflow marker: fixed more icon, empty name, and a flag that
         * makes clicks return early.
         */
        public void showAsMoreStyle(){
            isShowAsMoreStype=true;
            imgPhoto.setImageDrawable(getResources().getDrawable(R.drawable.icon_more1));
            setOnTouchListener(null);
            lbName.setText("");
        }

        /**
         * Uses the default head icon while loading and for empty or failed URIs, caching in memory
         * and on disk; a new options object is built on each call.
         */
        public DisplayImageOptions getStartupDetailActionBgOptions() {
            return new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.icon_default_head_loading)
                    .showImageForEmptyUri(R.drawable.icon_default_head)
                    .showImageOnFail(R.drawable.icon_default_head).cacheInMemory(true)
                    .cacheOnDisk(true).displayer(new CircleBitmapDisplayer(com.solnovio.ttt.utils.ViewUtils.dp2px(0))).build();
        }
    }

    public UploadRelationGuide(Context context) {
        super(context);
        init();
    }

    public UploadRelationGuide(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UploadRelationGuide(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Views found in init; setRelationReserve writes into lbDesc and panelRelations.
     */
    TextView lbDesc;
    LinearLayout panelRelations;
    Button btnIgnore;
    Button btnUpload;
    /**
     * Last data passed to setRelationReserve.
     */
    RelationReserve relationReserve;

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View v = inflater.inflate(R.layout.upload_relation_guide, this);

        lbDesc = (TextView) v.findViewById(R.id.lbDesc);
        panelRelations = (LinearLayout) v.findViewById(R.id.panelRelations);
        btnIgnore = (Button) v.findViewById(R.id.btnIgnore);
        btnUpload = (Button) v.findViewById(R.id.btnUpload);

        btnIgnore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the dismissal time; checkUpload then skips the guide until 14 days after
                // it.
                ConfigUtil.setConfig("upload_relation_guide_show", System.currentTimeMillis(), true);
                getContext().sendBroadcast(new Intent(BROADCAST_HIDE));
            }
        });

        btnUpload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MyRelationshipActivity.startUploadContacts(getContext(), true);
            }
        });
    }

    /**
     * Besides hiding, collapses the inflated root to zero height; showThis restores wrap_content.
     */
    public void hideThis(){
        setVisibility(GONE);
        getChildAt(0).getLayoutParams().height=0;
    }

    public void showThis(){
        setVisibility(VISIBLE);
        getChildAt(0).getLayoutParams().height=LayoutParams.WRAP_CONTENT;
    }

    /**
     * Rules are checked in order, and only the first two set GONE; the two-week check returns
     * leaving the current visibility as it is.
     */
    private void checkUpload() {
        if(!AccountService.getInstance().isAuthed()){
            setVisibility(GONE);
            return;
        }

        User me= AccountService.getInstance().me;

        // Only a degree of exactly -2 continues; null is tested first so the comparison never
        // unboxes a null.
        if(me.degree==null||me.degree!=-2){
            setVisibility(GONE);
            return;
        }

        //如果最近两周之内展示过，就不显示
        long lastShowTime=ConfigUtil.getLongConfig("upload_relation_guide_show",0);
        // 1000*60*60*24*14 = 1,209,600,000 ms, which still fits in an int. With no saved time the
        // default 0 makes the difference far larger, so the request goes ahead.
        if(System.currentTimeMillis()-lastShowTime<=1000*60*60*24*14){
            return;
        }

        // The handler is keyed by the same path and receives isCache, so it may run for a cached
        // result as well as a network one; each run makes the panel visible and rebinds it.
        NetworkManager.startQuery(new GetRequest("/relation/reverse", null),new CacheJsonResponseHandler(getContext(),"/relation/reverse"){
            @Override
            public boolean onSuccessJson(JsonElement jsonObject, boolean isCache) {

                setVisibility(VISIBLE);

                RelationReserve relationReserve=
                        GSONUtil.getGsonInstence().fromJson(jsonObject, RelationReserve.class);

                setRelationReserve(relationReserve);
                return false;
            }
        });
    }

    /**
     * The description falls back to a fixed text when relation is null, and the avatar row is
     * shown only with two or more users; each call appends new tiles to panelRelations.
     */
    public void setRelationReserve(RelationReserve relationReserve) {
        this.relationReserve = relationReserve;

        lbDesc.setText(relationReserve.relation==null?"开启后可通过您的朋友找到更多靠谱的项目或投资人":relationReserve.relation);

        if(relationReserve.users!=null&&relationReserve.users.size()>1){
            panelRelations.setVisibility(VISIBLE);
            for(int i=0;i<relationReserve.users.size();i++){

                // The fifth user becomes a more tile and ends the loop: 6 users give tiles for
                // indices 0 to 3 plus one more tile, five views, while 4 users give four tiles and
                // no more tile because i never reaches 4.
                if(i==4){
                    UserItem userItem=new UserItem(getContext());
                    panelRelations.addView(userItem);
                    userItem.showAsMoreStyle();
                    break;
                }

                UserItem userItem=new UserItem(getContext());
                panelRelations.addView(userItem);
                User userInfo=relationReserve.users.get(i);
                userItem.setUser(userInfo);
            }
        }else{
            panelRelations.setVisibility(GONE);
        }
    }

}
