/*
 * A ListView of users showing a photo, a name and a description built from each user's current
 * role, with a loading footer below the rows. setUsers swaps the adapter's list and refreshes it.
 * A row click either starts a talk with that user or opens the user's detail page, depending on
 * the clickItemFor mode. Rows are recycled through a ViewHolder that also carries the bound User,
 * so the click listener attached once per inflated row acts on whichever user the row currently
 * shows.
 */
package com.solnovio.ttt.view.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.investor.InvestorDetailActivity;
import com.solnovio.ttt.model.Role;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.view.startup.TalkSendView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 投资人简易列表（头像WithName);
 * <p/>
 * 其实，这里可以把一些以后，复杂的东西都给拎出来的
 */
public class InvestorsListView extends ListView {
    public InvestorsListView(Context context) {
        super(context);
        init();
    }

    public InvestorsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InvestorsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The mode is read at click time, not bind time, so changing it affects rows already on
     * screen. Any value other than CLICK_FOR_TALK opens the detail page.
     */
    private int clickItemFor = CLICK_FOR_VIEW;//点击时候，心理变量，1，打开Talk TODO 还是搞个类型吧
    public static final int CLICK_FOR_VIEW = 0;
    public static final int CLICK_FOR_TALK = 1;

    public void setClickItemFor(int v) {
        clickItemFor = v;
    }

    /**
     * addFooterView is called before setAdapter, which older platform versions require. The footer
     * sits in a FrameLayout, so setting it GONE collapses the wrapper to zero height while the
     * footer entry stays in the list.
     */
    private void init() {
        setDividerHeight(0);
        setSelector(new ColorDrawable(Color.TRANSPARENT));
        FrameLayout footerContainer = new FrameLayout(getContext());
        loadingFooter = new ListViewFooter(getContext());
        footerContainer.addView(loadingFooter);
        addFooterView(footerContainer);


        investorAdapter = new InvestorAdapter(getContext());
        setAdapter(investorAdapter);
    }

    public View loadingFooter;

    public InvestorAdapter investorAdapter;

    /**
     * 当前所有的数据
     */
    public List<User> getUsers() {
        // Returns the adapter's own list, which is null until setUsers is called.
        return investorAdapter.users;
    }

    /**
     * The list is kept by reference. Later changes made to it by a caller appear only after
     * notifyDataSetChanged.
     */
    public void setUsers(List<User> users) {
        investorAdapter.users = users;
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        investorAdapter.notifyDataSetChanged();
    }

    /**
     * GONE rather than INVISIBLE, so a hidden footer takes no space.
     */
    public void setLoadingFooterVisible(boolean bVisible) {
        if (bVisible == true) {
            loadingFooter.setVisibility(View.VISIBLE);
        } else {
            loadingFooter.setVisibility(View.GONE);
        }
    }


    public class InvestorAdapter extends BaseAdapter {
        public List<User> users;
        public Context mContext;

        public InvestorAdapter(Context ctx) {
            mContext = ctx;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so getView is not asked for rows before setUsers.
            return users == null ? 0 : users.size();
        }

        @Override
        public Object getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids do not follow a user when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated only when there is no recycled view. The holder is stored as
            // the tag so recycled rows skip the findViewById calls.
            if (convertView == null) {
                holder = new ViewHolder();
                ViewGroup itemView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.user_item_simple, null);
                holder.imgPhoto = (ImageView) itemView.findViewById(R.id.imgPhoto);
                holder.lbName = (TextView) itemView.findViewById(R.id.lbName);
                holder.lbDesc=(TextView)itemView.findViewById(R.id.lbDesc);
                convertView = itemView;
                convertView.setTag(holder);
                // The listener reads the holder from the tag at click time, so a recycled row only
                // needs holder.user updated below to act on its new user.
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() != null) {
                            ViewHolder hd = (ViewHolder) v.getTag();
                            User user = hd.user;
                            if (user != null) {
                                if (clickItemFor == CLICK_FOR_TALK) {
                                    //这个东西是不需要什么监听的，就一个独立的动作吧；
                                    //那么就直接传上下文就可以了
                                    TalkSendView.startTalk(getContext(), user,v,null);
                                } else {
                                    InvestorDetailActivity.showUser(mContext, user.id,user);
                                }
                            }
                        }
                    }
                });
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            User user = (User) getItem(position);
            // This binding is what the click listener later reads, so it must be set on every
            // bind, recycled or not.
            holder.user = user;
            //这里应该拿到用户的头像进行显示的，从而才能看到；
            ImageLoader.getInstance().displayImage(MediaUtils.logos(user.photo), holder.imgPhoto, ImageLoaderUtils.getStartupLogoCircleOptions());
            holder.lbName.setText(user.name==null?"":user.name);
            //默认显示的
            Role curRole = user.getCurrentRole();
            // The description is the startup name plus a space and the title. For example, startup
            // "Alpha" with title "Partner" gives "Alpha Partner", no title gives "Alpha", and no
            // role or startup gives an empty label.
            String desc = "";
            if (curRole!=null && curRole.startup != null) {
                desc=curRole.startup.name;
                if (curRole.title != null) {
                    desc+=" "+curRole.title;
                }
            }
            holder.lbDesc.setText(desc);
            return convertView;
        }

        public class ViewHolder {
            public ImageView imgPhoto;
            public TextView lbName;
            public TextView lbDesc;
            public User user;
        }
    }

}
