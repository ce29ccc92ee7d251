/*
 * Borderless list of startups with a loading footer. Each row shows a circular logo, the name and
 * a one-line summary, and tapping it opens the startup's detail screen. The list owns a
 * StartupAdapter whose startups list is the data source: setStartups swaps that list and
 * refreshes, and setLoadingFooterVisible toggles the footer for callers that load more. Rows are
 * recycled through a ViewHolder stored as the row tag, and the click handler reads the holder's
 * current startup at tap time.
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
import com.solnovio.ttt.controller.startup.StartupDetailActivity;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.MediaUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class StartupListView extends ListView {

    public View loadingFooter;

    public StartupAdapter startupAdapter;

    public StartupListView(Context context) {
        super(context);
        init();
    }

    public StartupListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StartupListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        // A zero divider height and a transparent selector remove row separators and the pressed
        // highlight.
        setDividerHeight(0);
        setSelector(new ColorDrawable(Color.TRANSPARENT));


        // The footer sits inside a FrameLayout, so hiding the inner view with GONE collapses its
        // content while the wrapper stays registered as the list footer.
        FrameLayout flFooter = new FrameLayout(getContext());

        loadingFooter = new ListViewFooter(getContext());
        flFooter.addView(loadingFooter);

        // Added before setAdapter, since older ListView versions require footers to be added
        // first.
        this.addFooterView(flFooter);


        startupAdapter = new StartupAdapter(getContext());
        setAdapter(startupAdapter);
    }

    /**
     * Returns the adapter's list itself, which is null until setStartups is called.
     */
    public List<Startup> getStartups() {
        return startupAdapter.startups;
    }

    /**
     * Stores the caller's list reference without copying it, so later changes to that list show up
     * on the next notifyDataSetChanged.
     */
    public void setStartups(List<Startup> startups) {
        this.startupAdapter.startups = startups;
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        startupAdapter.notifyDataSetChanged();
    }

    public void setLoadingFooterVisible(boolean visible){
        if(visible){
            loadingFooter.setVisibility(VISIBLE);
        } else{
            loadingFooter.setVisibility(GONE);
        }
    }

    public static class StartupAdapter extends BaseAdapter {

        public List<Startup> startups;
        public Context mContext;

        public StartupAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, which keeps getItem and getView from running before
            // data arrives.
            return startups == null ? 0 : startups.size();
        }

        @Override
        public Object getItem(int position) {
            return startups.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows get their holder and click listener once; recycled rows reuse both, so
            // rebinding only updates the holder's fields.
            if (convertView == null) {
                holder = new ViewHolder();

                ViewGroup layout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.startup_item_simple, null);
                holder.imgPhoto = (ImageView) layout.findViewById(R.id.imgPhoto);
                holder.lbName = (TextView) layout.findViewById(R.id.lbName);
                holder.lbDesc = (TextView) layout.findViewById(R.id.lbDesc);
                convertView = layout;

                convertView.setTag(holder);
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() != null) {
                            ViewHolder hd = (ViewHolder) v.getTag();
                            if (hd.startup != null) {
                                // The startup is read from the tag at click time, so a recycled
                                // row opens the startup it currently shows.
                                StartupDetailActivity.showStartup(mContext, hd.startup.id, hd.startup);
                            }
                        }
                    }
                });
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            Startup startup = (Startup) getItem(position);
            holder.startup = startup;

            ImageLoader.getInstance().displayImage(MediaUtils.logos(startup.logo), holder.imgPhoto, ImageLoaderUtils.getStartupLogoCircleOptions());

            holder.lbName.setText(startup.name == null ? "" : startup.name);

            // Joins fund stage, stage and residence, each followed by a space and skipped when
            // null. For example, fund stage "A", stage null and residence "B" give "A B " with a
            // trailing space; all null gives an empty line.
            String desc = "";
            if(startup.fundStage != null){
                desc += startup.fundStage.desc + " ";
            }
            if(startup.stage != null){
                desc += startup.stage.desc + " ";
            }
            if(startup.residence != null){
                desc += startup.residence.name + " ";
            }
            holder.lbDesc.setText(desc);
            return convertView;
        }

        public class ViewHolder {
            public ImageView imgPhoto;
            public TextView lbName;
            public TextView lbDesc;
            public Startup startup;
        }

    }
}
