/*
 * Edits the user's investment preference, held in one Prefer object: categories, funding stages,
 * locations, an amount range and a free-text note. onCreate loads the stored preference, or an
 * empty one, and fills the fields. Category and location names are looked up from static JSON
 * resources, while funding stages are labelled from their own descriptions. Each of the three
 * panels opens a multi-select popup whose commit button replaces the matching list in prefer and
 * rewrites its label. Save validates the input, sends prefer to the server and, on success, stores
 * it locally and closes. When opened with openFor=quickSet, the note panel is hidden and RESULT_OK
 * is returned.
 */
package com.solnovio.ttt.controller.me.prefer;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.Prefer;
import com.solnovio.ttt.model.Tag;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.ProgressBarResponseHandler;
import com.solnovio.ttt.net.request.GetStaticResourceRequest;
import com.solnovio.ttt.net.request.ReqPutMyPrefer;
import com.solnovio.ttt.service.PreferService;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.ToastUtil;
import com.solnovio.ttt.view.base.TitleDefault;
import com.solnovio.ttt.view.me.CategoriesMultiCheckPopWin;
import com.solnovio.ttt.view.me.FundStageMultiCheckPopWin;
import com.solnovio.ttt.view.me.LocationsMultiCheckPopWin;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 * 偏好设置个人资料页
 * <p/>
 * 以快速设置（openFor=quickSet）方式打开时隐藏说明文字，保存后返回结果。
 */
public class MyPreferActivity extends BaseActivity {

    public static final String INTENT_OPEN_FOR = "openFor";

    String strOpenFor = null;

    /**
     * These listeners are built as field initializers before onCreate runs, but they read prefer
     * and the label views only at click time, after onCreate has assigned them.
     */
    View.OnClickListener onClickPanelCates = new View.OnClickListener() {
        @Override
        public void onClick(View v) {//点击行业性质，弹出行业列表，选择后刷新界面
            // The keyboard is hidden only when the window's whole soft input mode equals
            // SOFT_INPUT_STATE_UNSPECIFIED. A mode with any adjust flag set is not equal to it, so
            // the keyboard is left as it is.
            if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(panelCates.getWindowToken(), 0);
            }

            // The current category ids go to the popup, and only the commit listener below writes
            // to prefer, so closing the popup any other way leaves prefer unchanged.
            final CategoriesMultiCheckPopWin popWin = new CategoriesMultiCheckPopWin(
                    MyPreferActivity.this, prefer.cates);
            popWin.show(panelCates);
            popWin.btnCommit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list is created when missing and cleared before refilling, so after
                    // commit it holds exactly the popup's selection in the popup's order. An empty
                    // selection gives an empty list and a blank label.
                    if (prefer.cates == null) prefer.cates = new ArrayList<Long>();

                    prefer.cates.clear();
                    StringBuilder sb = new StringBuilder();
                    // Names are joined with a trailing space; for example, tags named A and B give
                    // "A B ".
                    for (Tag c : popWin.selItems) {
                        prefer.cates.add(c.id);
                        sb.append(c.name).append(" ");
                    }

                    lbCatesDesc.setText(sb.toString());

                    popWin.dismiss();
                }
            });
        }
    };
    View.OnClickListener onClickPanelFundStates = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(panelFundStages.getWindowToken(), 0);
            }

            final FundStageMultiCheckPopWin popWin = new FundStageMultiCheckPopWin(
                    MyPreferActivity.this);
            // Unlike the other two popups, this one gets the current stages through
            // setCheckedItems rather than its constructor. Its result is copied as FundStage
            // values, not ids.
            popWin.setCheckedItems(prefer.stages);
            popWin.show(panelFundStages);
            popWin.btnCommit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (prefer.stages == null)
                        prefer.stages = new ArrayList<Const.FundStage>();

                    prefer.stages.clear();
                    prefer.stages.addAll(popWin.selFundStages);

                    StringBuilder sb = new StringBuilder();
                    for (Const.FundStage s : prefer.stages) {
                        sb.append(s.desc).append(" ");
                    }

                    lbFundStagesDesc.setText(sb.toString());

                    popWin.dismiss();
                }
            });
        }
    };
    View.OnClickListener onClickPanelLocations = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(panelLocations.getWindowToken(), 0);
            }

            // Works like the category popup but stores location ids in prefer.locs and writes the
            // location label.
            final LocationsMultiCheckPopWin popWin = new LocationsMultiCheckPopWin(
                    MyPreferActivity.this, prefer.locs);
            popWin.show(panelLocations);
            popWin.btnCommit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (prefer.locs == null) prefer.locs = new ArrayList<Long>();

                    prefer.locs.clear();
                    StringBuilder sb = new StringBuilder();
                    for (Tag l : popWin.selItems) {
                        prefer.locs.add(l.id);
                        sb.append(l.name).append(" ");
                    }

                    lbLocationsDesc.setText(sb.toString());

                    popWin.dismiss();
                }
            });
        }
    };
    /**
     * View references bound in onCreate; the panel listeners and the save handler rely on them
     * being set before any click.
     */
    TitleDefault title;
    View panelCates;
    View panelFundStages;
    View panelLocations;
    View panelAmount;
    TextView lbCatesDesc;
    TextView lbFundStagesDesc;
    TextView lbLocationsDesc;
    EditText txtAmountMin;
    EditText txtAmountMax;
    EditText txtExtra;
    View panelNote;

    /**
     * The one preference object edited by every popup and by save. It is assigned near the end of
     * onCreate, after the listeners that use it are attached. That is fine, because no click is
     * handled before onCreate returns.
     */
    private Prefer prefer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_perfer);

        title = (TitleDefault) findViewById(R.id.title);
        panelCates = findViewById(R.id.panelCates);
        panelFundStages = findViewById(R.id.panelFundStages);
        panelLocations = findViewById(R.id.panelLocations);
        panelAmount = findViewById(R.id.panelAmount);
        lbCatesDesc = (TextView) findViewById(R.id.lbCatesDesc);
        lbFundStagesDesc = (TextView) findViewById(R.id.lbFundStagesDesc);
        lbLocationsDesc = (TextView) findViewById(R.id.lbLocationsDesc);
        txtAmountMin = (EditText) findViewById(R.id.txtAmountMin);
        txtAmountMax = (EditText) findViewById(R.id.txtAmountMax);
        txtExtra = (EditText) findViewById(R.id.txtExtra);
        panelNote = findViewById(R.id.panelNote);

        strOpenFor = getIntent().getStringExtra(INTENT_OPEN_FOR);
        if ("quickSet".equals(strOpenFor)) {
            panelNote.setVisibility(View.GONE);
        }

        title.setTitle("我的偏好");
        title.setRightButton("保存", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving needs at least one of categories, stages or locations. For example, one
                // stage with no categories and no locations passes, while all three null or empty
                // shows a toast and keeps the screen open.
                if ((prefer.cates == null || prefer.cates.size() == 0) &&//行业，融资阶段，地区，三选一，只要用户设置了偏好，即可继续
                        (prefer.stages == null || prefer.stages.size() == 0) &&
                        (prefer.locs == null || prefer.locs.size() == 0)) {
                    ToastUtil.showLongToast(MyPreferActivity.this, "请设置偏好");
                    return;
                }
                String strMax = txtAmountMax.getText().toString();
                String strMin = txtAmountMin.getText().toString();
                // Both fields are parsed before prefer is touched, so a bad value in either leaves
                // maxAmount and minAmount as they were. Text that is not a whole number, or lies
                // outside the int range such as 3000000000, throws NumberFormatException and shows
                // the invalid-amount toast.
                try {
                    int intMaxAmount;
                    if (strMax.length() > 0)
                        intMaxAmount = Integer.parseInt(strMax);
                    else
                        intMaxAmount = 0;

                    int intMinAmount = 0;
                    if (strMin.length() > 0)
                        intMinAmount = Integer.parseInt(strMin);
                    // A blank field counts as 0, and a blank maximum sets no bound. The minimum may
                    // not exceed a set maximum, so min 50 with max 200 is saved and min 300 with
                    // max 200 is rejected.
                    if (intMaxAmount > 0 && intMinAmount > intMaxAmount) {
                        ToastUtil.showLongToast(MyPreferActivity.this, "输入的“最小金额”大于“最大投资”");
                        return;
                    }
                    // Reached only when both values parsed and passed the range check.
                    prefer.maxAmount = intMaxAmount;
                    prefer.minAmount = intMinAmount;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    ToastUtil.showLongToast(MyPreferActivity.this, "输入的金额无效");
                    return;
                }
                prefer.extra = txtExtra.getText().toString();

                ReqPutMyPrefer req = new ReqPutMyPrefer();
                req.prefer = prefer;

                // The request carries the same prefer object, so the values just copied into it
                // are what the server receives.
                NetworkManager.startQuery(req, new ProgressBarResponseHandler(
                        MyPreferActivity.this, "保存中...", "保存成功", null, true) {

                    @Override
                    public boolean onSuccessJson(JsonElement json) {
                        // This is the only place the local copy is written, and only after the
                        // server reports success. A failed request therefore leaves the stored
                        // preference as it was.
                        PreferService.getInstance().savePrefer(context, prefer);
                        // Only a quickSet caller gets RESULT_OK. Otherwise the screen closes
                        // without setting a result, so a caller waiting for one gets the default
                        // RESULT_CANCELED.
                        if ("quickSet".equals(strOpenFor)) {
                            setResult(RESULT_OK, null);
                            finish();
                        } else {
                            finish();
                        }

                        return false;
                    }
                });

            }
        });

        panelCates.setOnClickListener(onClickPanelCates);
        panelFundStages.setOnClickListener(onClickPanelFundStates);
        panelLocations.setOnClickListener(onClickPanelLocations);

        // A null from getNewInstancePrefer is replaced by an empty Prefer, so every later read of
        // prefer's fields has an object to read.
        prefer = PreferService.getInstance().getNewInstancePrefer(this);
        if (prefer == null) {
            prefer = new Prefer();
        }

        // Category and location labels need names from the static JSON lists and are filled in
        // when the request answers. Stage labels are built right here from each stage's desc.
        showSelectedCategories();
        showSelectedLocations();

        // A stored 0 is shown as a blank field, and save turns a blank field back into 0, so an
        // unset bound survives a round trip unchanged.
        txtAmountMin.setText(prefer.minAmount > 0 ? String.valueOf(prefer.minAmount) : "");
        txtAmountMax.setText(prefer.maxAmount > 0 ? String.valueOf(prefer.maxAmount) : "");
        txtExtra.setText(prefer.extra != null ? prefer.extra : "");
        StringBuilder sb = new StringBuilder();
        if (prefer.stages != null) {
            for (Const.FundStage s : prefer.stages) {
                sb.append(s.desc).append(" ");
            }
        }
        lbFundStagesDesc.setText(sb.toString());

    }

    private void showSelectedCategories() {
        // With no stored categories, no request is made and the label is left untouched.
        if (prefer.cates == null || prefer.cates.size() == 0) return;

        // The same path is passed to the request and to the handler. The isCache flag is ignored,
        // so cached and fresh data are shown the same way.
        NetworkManager.startQuery(
                new GetStaticResourceRequest(
                        "/static/prefer_cates.json", null),
                new CacheJsonResponseHandler(this,
                        "/static/prefer_cates.json"){
                    @Override
                    public boolean onSuccessJson(JsonElement json,
                                                 boolean isCache) {
                        if (json != null) {
                            List<Tag> categories = GSONUtil.getGsonInstence().fromJson(
                                    json,
                                    new TypeToken<List<Tag>>() {
                                    }.getType());
                            if (categories != null && categories.size() > 0) {
                                StringBuilder sb = new StringBuilder();
                                // Names follow the order of prefer.cates, not of the JSON list,
                                // and an id with no matching tag is skipped. For example, ids 3
                                // and 7 with only 7 in the list give just the name for 7.
                                // Long.equals compares values, which == on boxed ids would not
                                // reliably do.
                                for (Long s : prefer.cates) {
                                    for (Tag c : categories) {
                                        if (c.id.equals(s)) {
                                            sb.append(c.name).append(" ");
                                            break;
                                        }
                                    }
                                }

                                lbCatesDesc.setText(sb.toString());
                            }
                        }
                        return false;
                    }
                });
    }

    private void showSelectedLocations() {
        // Same lookup as showSelectedCategories, run against the location list and prefer.locs.
        if (prefer.locs == null || prefer.locs.size() == 0) return;
        NetworkManager.startQuery(
                new GetStaticResourceRequest(
                        "/static/prefer_locs.json", null),
                new CacheJsonResponseHandler(this,
                        "/static/prefer_locs.json") {
                    @Override
                    public boolean onSuccessJson(JsonElement json,
                                                 boolean isCache) {
                        if (json != null) {
                            List<Tag> categoryLocations = GSONUtil.getGsonInstence()
                                    .fromJson(
                                            json,
                                            new TypeToken<List<Tag>>() {
                                            }.getType());
                            if (categoryLocations != null
                                    && categoryLocations.size() > 0) {
                                StringBuilder sb = new StringBuilder();
                                for (Long s : prefer.locs) {
                                    for (Tag l : categoryLocations) {
                                        if (l.id.equals(s)) {
                                            sb.append(l.name).append(" ");
                                            break;
                                        }
                                    }
                                }

                                lbLocationsDesc.setText(sb.toString());
                            }
                        }
                        return false;
                    }
                });
    }
}
