/*
 * Shows a non-cancelable progress dialog whose single text line switches between a spinner state,
 * a result state with a success or failure icon, and an upload percentage. Callers open it with
 * show(String), change it with the update methods and close it with dismiss() or
 * dismissAfter(delay). Each update method first checks isShowing(), which also requires a
 * successful layout inflation, so updates before show or after a failed onCreate do nothing
 * instead of touching null views.
 */
package com.solnovio.ttt.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.utils.ActivityUtils;

import java.text.DecimalFormat;

/**
 * 处理中（进行中...）的进度对话框，可切换为成功/失败提示
 */
public class DialogProcessProgress
        extends AlertDialog {

    protected DialogProcessProgress(Context context) {
        super(context);
    }

    public DialogProcessProgress(Context context, int theme) {
        super(context, theme);
    }

    protected DialogProcessProgress(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Cleared when inflating the layout fails; isShowing() then reports false, so the view fields,
     * which stay null, are never touched.
     */
    public boolean isInitSucceed = true;

    public DialogProcessProgress show(String initInfo) {
        // The first show() runs onCreate, so the views exist before updateInfo writes to them.
        super.show();

        updateInfo(initInfo);

        return this;
    }

    public void dismiss() {

        // Any Exception from resolving the activity or from dismissing is caught and printed, so
        // callers of dismiss never see it.
        try {
            Activity myActivity = ActivityUtils.scanForActivity(getContext());
            if (myActivity == null || myActivity.isFinishing()) {
                super.dismiss();
                return;
            } else {
                super.dismiss();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ProgressBar pgsProcess;
    private View vIcon;
    private TextView lbText;

    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_process_progress);

        } catch (Exception e) {
            // Inflation failure, including running out of memory, leaves the view fields null; the
            // flag blocks later updates and the dialog closes at once.
            isInitSucceed = false;
            e.printStackTrace();
            dismiss();
            return;
        } catch (OutOfMemoryError e) {
            isInitSucceed = false;
            e.printStackTrace();
            dismiss();
            return;
        }

        pgsProcess = (ProgressBar) findViewById(R.id.pgsProcessing);
        vIcon = findViewById(R.id.vIcon);
        lbText = (TextView) findViewById(R.id.lbText);

        // Reached only after a successful inflation; the back key then does nothing, because
        // Dialog cancels only cancelable dialogs.
        this.setCancelable(false);
    }

    public boolean isShowing() {
        return super.isShowing() && isInitSucceed;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void updateSucceedInfo(String info) {
        updateInfo(R.drawable.icon_pop_succ, info);
    }

    public void updateFailedInfo(String info) {
        updateInfo(R.drawable.icon_pop_faild, info);
    }

    public void updateInfo(int resDrawable, String info) {

        if (isShowing()) {
            // Result mode: the icon replaces the spinner, so a later updateInfo(String) is needed
            // to show the spinner again.
            vIcon.setBackgroundResource(resDrawable);
            lbText.setText(info == null ? "" : info);
            pgsProcess.setVisibility(View.GONE);
            vIcon.setVisibility(View.VISIBLE);
            lbText.setVisibility(View.VISIBLE);
        }
    }

    public void updateInfo(String info) {

        if (isShowing()) {
            lbText.setText(info == null ? "" : info);
            pgsProcess.setVisibility(View.VISIBLE);
            vIcon.setVisibility(View.GONE);
            lbText.setVisibility(View.VISIBLE);
        }
    }

    public void updateProgress(long presentLength, long totalLength) {

        if (isShowing()) {
            pgsProcess.setVisibility(View.VISIBLE);
            vIcon.setVisibility(View.GONE);
            lbText.setVisibility(View.VISIBLE);

            // The #% pattern multiplies the ratio by 100 and rounds to a whole number, e.g. 300 of
            // 1000 gives 0.3 and the text 上传中（30%）.
            String precent = new DecimalFormat("#%").format(presentLength / (float) totalLength);
            lbText.setText("上传中（" + precent + "）");
        }
    }

    public void dismissAfter(long delay) {
        // The Handler is bound to the calling thread's Looper, so call this on a thread that has
        // one, normally the main thread; the isShowing() check skips a dialog already closed.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isShowing()) {
                    dismiss();
                }
            }
        }, delay);
    }
}
