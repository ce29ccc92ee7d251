/*
 * Shows a full-screen window listing who has invested in a startup's current raising round. The
 * constructor seeds fundRecords from the startup's embedded raising. buildContentView inflates the
 * layout, writes the investor count and total, attaches MAdatper and calls loadRecords. The server
 * response from loadRecords appends more records, rewrites the header and refreshes the list.
 * MAdatper reads fundRecords directly, so the list on screen matches it only after each change is
 * followed by notifyDataSetChanged.
 */
package com.solnovio.ttt.view.startup;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.model.FundRecord;
import com.solnovio.ttt.model.Raising;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.request.GetRequest;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.view.common.BaseFullScreenWindow;
import com.google.gson.JsonElement;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InvestRecordsPopWin extends BaseFullScreenWindow {

    /**
     * Shared by the constructor, the network callback and the adapter; it is never reassigned, and
     * records are only ever appended to it.
     */
    private List<FundRecord> fundRecords = new ArrayList<FundRecord>();
    private Startup startup;
    private TextView lbTotal;
    private ListView lsRecords;
    private MAdatper mAdatper;
    private ViewGroup contentView;

    public InvestRecordsPopWin(Context ctx,Startup startup) {
        super(ctx);
        this.startup = startup;
        // A missing raising or a missing record list leaves the list empty instead of failing.
        if(startup.raising != null && startup.raising.records != null) {
            fundRecords.addAll(startup.raising.records);
        }
    }

    @Override
    protected View buildContentView() {
        contentView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.invest_records_win, null);
        lbTotal = (TextView) contentView.findViewById(R.id.lbTotal);

        lsRecords = (ListView) contentView.findViewById(R.id.lbRecords);

        setTitle("本轮认领记录");
        // A startup without a raising shows a total of zero. Integer division gives the amount in
        // units of ten thousand and truncates: 125000 shows as 12, and anything under 10000 shows
        // as 0.
        long raised = startup.raising == null ? 0 : startup.raising.raised;
        lbTotal.setText(Html.fromHtml("共" + "<font color=\"#ffd739\">" + fundRecords.size() + "位" + "</font>" + "投资者，"
                + "累计认领：" + "<font color=\"#ffd739\">" + raised / 10000+"万元" + "</font>"));

        mAdatper = new MAdatper();
        lsRecords.setAdapter(mAdatper);
        // The fetch starts after the adapter is attached, so the notifyDataSetChanged in the
        // response has a list to refresh.
        loadRecords();
        return contentView;
    }

    /**
     * The request path is built from the startup id and the raising id. With no raising nothing is
     * requested, and only the records copied in the constructor appear.
     */
    private void loadRecords() {
        if (startup != null && startup.raising != null) {
            GetRequest req = new GetRequest("/startups/" + startup.id + "/raisings/" + startup.raising.raisingId
                    + "/records", null);
            NetworkManager.startQuery(req, new UiSafeHttpJsonResponseHandler(getContext()) {
                @Override
                public boolean onSuccessJson(JsonElement response) {
                    Raising raising = GSONUtil.getGsonInstence().fromJson(response, Raising.class);
                    if (raising != null && raising.records != null) {
                        // Fetched records are appended after those copied in the constructor, and
                        // the header count is the size of the combined list.
                        fundRecords.addAll(raising.records);
                    }
                    if (raising != null) {
                        // Uses the same header format as buildContentView, but the total comes
                        // from the fetched raising instead of the startup's.
                        lbTotal.setText(Html.fromHtml("共" + "<font color=\"#ffd739\">" + fundRecords.size() + "位"
                                + "</font>" + "投资者，"
                                + "累计认领：" + "<font color=\"#ffd739\">" + raising.raised / 10000+"万元" + "</font>"));
                    }
                    mAdatper.notifyDataSetChanged();
                    return false;
                }
            });
        }
    }

    public class MAdatper extends BaseAdapter {
        @Override
        public int getCount() {
            return fundRecords == null ? 0 : fundRecords.size();
        }

        @Override
        public FundRecord getItem(int position) {
            return fundRecords.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Only a fresh row inflates the layout and caches its four child views; a recycled row
            // reuses the ViewHolder stored in its tag.
            if (convertView == null) {
                convertView = (ViewGroup) LayoutInflater.from(getContext()).inflate(
                        R.layout.invest_records_item, null);
                holder = new ViewHolder();
                holder.imgPhoto = (ImageView) convertView.findViewById(R.id.imgPhoto);
                holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
                holder.lbFundNote = (TextView) convertView.findViewById(R.id.lbFundNote);
                holder.lbTime = (TextView) convertView.findViewById(R.id.lbTime);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            FundRecord record = getItem(position);
            if(record.user != null) {
                ImageLoader.getInstance().displayImage(MediaUtils.logos(record.user.photo), holder.imgPhoto, ImageLoaderUtils.getHeaderImageOptions());
                holder.lbName.setText(record.user.name);
            }
            else {
                ImageLoader.getInstance().displayImage(null, holder.imgPhoto, ImageLoaderUtils.getHeaderImageOptions());
                holder.lbName.setText("");
            }

            holder.lbFundNote.setText(record.note);

            // createdAt is read as milliseconds since the epoch and formatted in the device's
            // default time zone, with a new formatter for each row.
            holder.lbTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(record.createdAt)));
            return convertView;
        }

        public class ViewHolder {
            public ImageView imgPhoto;
            public TextView lbName;
            public TextView lbFundNote;
            public TextView lbTime;
        }
    }
}
