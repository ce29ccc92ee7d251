/*
 * Ties a progress dialog to a JSON response handler. The dialog is shown with processing text on
 * start, switched to success or failure text, then dismissed after a delay. With callbackDelay
 * false, the result is passed on immediately while the dialog closes later. With it true, the
 * result waits for the delayed dismiss runnable. All dialog updates run in posted runnables.
 */
package com.solnovio.ttt.net;

import android.content.Context;

import com.solnovio.ttt.R;
import com.solnovio.ttt.view.dialog.DialogProcessProgress;

public abstract class ProgressBarResponseHandler extends UiSafeHttpJsonResponseHandler {
    public static final String TAG = "UiSafeHttpJsonResponseHandler";
    private DialogProcessProgress dialogProgress;
    private String succeedInfo;
    private String failedInfo;
    private String processingInfo;
    private long succeedDialogCloseDelay;
    private long failedDialogCloseDelay;
    /**
     * Whether the success or failure callback waits until the dialog is dismissed.
     */
    private boolean callbackDelay;

    public ProgressBarResponseHandler(Context context) {
        super(context);
        init(context, null, null, null, false);
    }

    public ProgressBarResponseHandler(Context ctx, UiSafeHttpResponseHandler childHandler) {
        super(ctx, childHandler);
        init(context, null, null, null, false);
    }

    public ProgressBarResponseHandler(Context ctx, String processingInfo, String succeedInfo, Long closeDelay, boolean callbackDelay) {
        super(ctx);
        init(ctx, processingInfo, succeedInfo, closeDelay, callbackDelay);
    }
    public ProgressBarResponseHandler(Context ctx, String processingInfo, String succeedInfo, Long closeDelay) {
        super(ctx);
        init(ctx, processingInfo, succeedInfo, closeDelay, false);
    }

    public DialogProcessProgress getDialogProgress() {
        return dialogProgress;
    }

    /**
     * Changing this does not move the failure delay, which init derived once.
     */
    public void setSucceedDialogCloseDelay(long delay) {
        succeedDialogCloseDelay = delay;
    }

    public void setFailedDialogCloseDelay(long delay) {
        failedDialogCloseDelay = delay;
    }

    /**
     * With a null closeDelay the success dialog closes after 700 ms and the failure one after 1700
     * ms. With 0, success is dismissed right away, but failure still waits 1000 ms.
     */
    private void init(Context ctx, String processingInfo, String succeedInfo, Long closeDelay, boolean callbackDelay) {
        this.processingInfo = processingInfo == null ? "请稍等..." : processingInfo;
        this.succeedInfo = succeedInfo == null ? "操作成功" : succeedInfo;
        this.failedInfo = "操作失败";
        this.succeedDialogCloseDelay = closeDelay == null ? 700 : closeDelay;
        this.failedDialogCloseDelay = this.succeedDialogCloseDelay + 1000;
        this.callbackDelay = callbackDelay;
        this.dialogProgress = new DialogProcessProgress(ctx, R.style.dialogWaitting);
    }

    /**
     * The dialog is shown before the parent runs, and the parent's answer is returned, so
     * propagation to a child is unchanged.
     */
    @Override
    public boolean onStart() {
        this.dialogProgress.show();
        this.dialogProgress.updateInfo(this.processingInfo);
        return super.onStart();
    }

    @Override
    public void trigSuccess(final byte[] resBody) {
        this.post(new Runnable() {
            @Override
            public void run() {
                if (dialogProgress != null && dialogProgress.isShowing()) {
                    dialogProgress.updateSucceedInfo(succeedInfo);
                }
            }
        });
        // A zero or negative delay takes the else branch: an immediate posted dismiss, then the
        // callback.
        if (succeedDialogCloseDelay > 0) {
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dialogProgress != null && dialogProgress.isShowing()) {
                        dialogProgress.dismiss();
                    }
                    if (callbackDelay) {
                        // A plain super here would refer to the anonymous Runnable's superclass,
                        // so the qualified form is needed to reach the parent trigSuccess.
                        ProgressBarResponseHandler.super.trigSuccess(resBody);
                    }
                }
            }, succeedDialogCloseDelay);
            if (!callbackDelay) {
                super.trigSuccess(resBody);
            }
        } else {
            this.post(new Runnable() {
                @Override
                public void run() {
                    if (dialogProgress != null && dialogProgress.isShowing()) {
                        dialogProgress.dismiss();
                    }
                }
            });
            super.trigSuccess(resBody);
        }
    }

    @Override
    public boolean onSuccess(byte[] resBody) {
        return super.onSuccess(resBody);
    }

    @Override
    public void trigFailure(final int statusCode, final String errorInfo) {
        // A null or empty message keeps the previous failure text, so the last non-empty error or
        // the default text is shown.
        if (errorInfo != null && errorInfo.length() > 0) {
            this.failedInfo = errorInfo;
        }
        this.post(new Runnable() {
            @Override
            public void run() {
                if (dialogProgress != null && dialogProgress.isShowing()) {
                    dialogProgress.updateFailedInfo(failedInfo);
                }
            }
        });
        if (failedDialogCloseDelay > 0) {
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dialogProgress != null && dialogProgress.isShowing()) {
                        dialogProgress.dismiss();
                    }
                    if (callbackDelay) {
                        // Qualified super, as in trigSuccess, so the call reaches the parent's
                        // trigFailure rather than the Runnable's.
                        ProgressBarResponseHandler.super.trigFailure(statusCode, errorInfo);
                    }
                }
            }, failedDialogCloseDelay);
            if (!callbackDelay) {
                super.trigFailure(statusCode, errorInfo);
            }
        } else {
            this.post(new Runnable() {
                @Override
                public void run() {
                    if (dialogProgress != null && dialogProgress.isShowing()) {
                        dialogProgress.dismiss();
                    }
                }
            });
            super.trigFailure(statusCode, errorInfo);
        }
    }

    @Override
    public boolean onFailure(int statusCode, String errorInfo) {
        return super.onFailure(statusCode, errorInfo);
    }

    /**
     * Lets callers dismiss early; it does nothing when the dialog is not showing.
     */
    public void closeProgressDialog(){
        if(this.dialogProgress!=null && this.dialogProgress.isShowing()){
            this.dialogProgress.dismiss();
        }
    }


}
