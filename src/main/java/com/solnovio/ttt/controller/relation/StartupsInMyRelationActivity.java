/*
 * Lists startups linked to the user's connections by placing a startup list fragment, filtered to
 * connected funding projects, into the layout's container. An empty-state panel with an invite
 * button stays hidden unless the fragment reports an empty first page. The invite button opens a
 * share dialog.
 */
package com.solnovio.ttt.controller.relation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.fragment.startup.StartupListFragment;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.view.base.TitleDefault;
import com.solnovio.ttt.view.dialog.DialogShare;

import java.util.List;

public class StartupsInMyRelationActivity extends BaseActivity {

    private ViewGroup contentView;
    private TitleDefault title;
    private View panelEmptyNotify, btnInvite;

    public static void show(Context ctx) {
        Intent intent = new Intent(ctx, StartupsInMyRelationActivity.class);
        ctx.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflated root is kept so the title, empty panel and invite button below can be
        // looked up from it.
        contentView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.startups_in_my_relation_activity, null);
        setContentView(contentView);

        title = (TitleDefault) contentView.findViewById(R.id.title);
        panelEmptyNotify = contentView.findViewById(R.id.panelEmptyNotify);
        btnInvite = contentView.findViewById(R.id.btnInvite);

        // The panel starts hidden and only the first-page callback below can show it; nothing in
        // this class hides it again.
        panelEmptyNotify.setVisibility(View.GONE);
        title.setTitle("人脉圈项目");

        StartupListFragment startupListFragment = new StartupListFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isEnableHidden", false);
        // The fragment receives this request path, whose connected=1 query limits the list to the
        // user's connections.
        bundle.putString("strFilter", "/startups_list/Funding?connected=1");
        startupListFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.panelContainer, startupListFragment).commit();
        // The fragment reports each loaded page through this listener, which is attached right
        // after the transaction is committed.
        startupListFragment.setLoadDataListener(new StartupListFragment.LoadDataListener() {
            @Override
            public void loadNewData(int page, List<Startup> startups) {
                // Only page 1 decides emptiness, because an empty later page just means the list
                // has ended.
                if (page==1) {
                    if (startups == null || startups.size() == 0) {
                        panelEmptyNotify.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogShare.shareAppWhenRelationNone(StartupsInMyRelationActivity.this);
            }
        });
    }
}
