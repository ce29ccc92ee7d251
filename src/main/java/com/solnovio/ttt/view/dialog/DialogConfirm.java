/*
 * Confirmation dialog with an optional title, an HTML-formatted message, an OK button and a cancel
 * button. It also has a helper that asks users to get investor verification when their account
 * level is too low. Callers construct it and call show with labels and callbacks. show first shows
 * the dialog, which triggers onCreate to inflate the layout and bind the views, and only then
 * fills them in. Each button callback returns true to keep the dialog open or false to let it
 * dismiss, and an empty label hides the matching view.
 */
package com.solnovio.ttt.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.ActivityUtils;

public class DialogConfirm extends AlertDialog{
    public static final String TAG = "DialogConfirm";
    public TextView lbTitle;
    public TextView lbDesc;
    public Button btnCancel;
    public Button btnOk;

    /**
     * Mirrors the flag passed to show; onBackPressed uses it to decide whether the cancel callback
     * runs.
     */
    public boolean cancelable;

    public OnClickListener onClickOk;
    public OnClickListener onClickCancel;

    public DialogConfirm(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
    }

    public DialogConfirm showNetworkNoConnectDialog(Context context){
        return show(null, "无可用网络连接", null, null, "知道了", null, true);
    }

    /**
     * Defaults the origin to "viewRaising", which selects the wording about viewing financing
     * information.
     */
    public static DialogConfirm showStartInvestorAudit(final Context ctx, int needLevel){
        return showStartInvestorAudit(ctx,needLevel,"viewRaising");
    }

    /**
     * Returns null without showing anything when the user's level already meets needLevel.
     * Otherwise the message depends on from and needLevel: from "invest" with needLevel 2 picks
     * the institutional-investor investing text, and any other from with needLevel 1 picks the
     * plain-investor viewing text. A needLevel of 0 or below leaves msg null, so only the title
     * and buttons appear.
     */
    public static DialogConfirm showStartInvestorAudit(final Context ctx, int needLevel,String from){
        DialogConfirm dialogConfirm = null;
        int myLevel = AccountService.getInstance().getMyLevel();
        if (myLevel < needLevel){
            String msg = null;
            if ("invest".equals(from)){
                if (needLevel >= 2){
                    msg = "认证为机构投资人才能对本项目投资，立即认证？";
                }else if (needLevel == 1){
                    msg = "认证为投资人才能对本项目投资，立即认证？";
                }
            }else {
                if (needLevel >= 2){
                    msg = "认证为机构投资人才能查看本项目的融资信息，立即认证？";
                }else if (needLevel == 1){
                    msg = "认证为投资人才能查看本项目的融资信息，立即认证？";
                }
            }
            dialogConfirm = new DialogConfirm(ctx).show("提示",msg,"立即认证",new OnClickListener() {
                @Override
                public boolean onClick(AlertDialog dialog) {
                    // Opens the verification screen, then returns false so the dialog dismisses.
                    AccountService.getInstance().showMyInvestorAuditInfo(ctx);
                    return false;
                }
            },"取消",null,true);
        }
        return dialogConfirm;
    }

    public DialogConfirm show(String title, String desc, String lbOk, OnClickListener onOkClick, String lbCancel, OnClickListener onCancelClick, boolean cancelable){
        // Showing on a finishing activity is skipped with a log entry; when no activity is found,
        // the dialog is still shown.
        Activity activity = ActivityUtils.scanForActivity(getContext());
        if(activity != null && activity.isFinishing()){
            Log.e(TAG, "can't show the dialog,the activity is finished");
        } else{

            try{
                // Must come before the setup below, because the view fields are bound in onCreate,
                // which runs on the first show and leaves them null until then. If show throws,
                // the dialog is returned unconfigured.
                show();
            } catch(Exception e){
                e.printStackTrace();
                return this;
            }

            this.cancelable = cancelable;
            this.onClickOk = onOkClick;
            this.onClickCancel = onCancelClick;

            if(TextUtils.isEmpty(title)) {
                lbTitle.setVisibility(View.GONE);
            } else{
                lbTitle.setText(title);
            }
            if(TextUtils.isEmpty(desc)){
                lbDesc.setVisibility(View.GONE);
            } else{
                // Converts newlines to HTML breaks. A multi-line message such as "a\nb", which
                // becomes "a<br/>b", is left-aligned, while a single-line message is centred.
                String html = desc.replaceAll("\\n", "<br/>");

                lbDesc.setText(Html.fromHtml(html));

                if(html.contains("<br>") || html.contains("<br/>")){
                    lbDesc.setGravity(Gravity.LEFT);
                } else{
                    lbDesc.setGravity(Gravity.CENTER);
                }
            }
            if(TextUtils.isEmpty(lbOk)) {
                btnOk.setVisibility(View.GONE);
            } else{
                btnOk.setText(lbOk);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A true return keeps the dialog open; a null callback or a false return
                        // dismisses it if it is still showing.
                        if(onClickOk != null && onClickOk.onClick(DialogConfirm.this)){
                            //do nothing
                        } else if(isShowing()){
                            DialogConfirm.this.dismiss();
                        }
                    }
                });
            }
            if(TextUtils.isEmpty(lbCancel)) {
                btnCancel.setVisibility(View.GONE);
            } else{
                btnCancel.setText(lbCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(onClickCancel != null && onClickCancel.onClick(DialogConfirm.this)){
                            //do nothing
                        } else if(isShowing()){
                            DialogConfirm.this.dismiss();
                        }
                    }
                });
            }
            // Applied last, overriding the setCancelable(false) set in onCreate.
            setCancelable(cancelable);
        }
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A transparent window background lets the layout's own background shape the dialog.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.dialog_confirm);

        lbTitle = (TextView) findViewById(R.id.lbTitle);
        lbDesc = (TextView) findViewById(R.id.lbDesc);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnOk = (Button) findViewById(R.id.btnOk);

        // Makes links in the HTML message clickable.
        lbDesc.setMovementMethod(LinkMovementMethod.getInstance());

        setCancelable(false);
    }


    @Override
    public void onBackPressed() {
        // When the dialog is cancelable, the cancel callback runs but its return value is ignored,
        // and super then handles the back press; when it is not cancelable, the callback is
        // skipped.
        if(cancelable && onClickCancel != null){
            onClickCancel.onClick(this);
        }
        super.onBackPressed();
    }

    public static interface OnClickListener{
        /**
         * 默认是 关闭dialog
         *
         * @param dialog
         * @return false--默认处理，true--不再处理
         */
        public boolean onClick(AlertDialog dialog);
    }
}
