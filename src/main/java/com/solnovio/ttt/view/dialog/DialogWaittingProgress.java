/*
 * Shows a non-cancelable waiting dialog on a transparent background with one text line that
 * callers set to a message or an upload percentage.
 */
package com.solnovio.ttt.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.TextView;

import com.solnovio.ttt.R;

import java.text.DecimalFormat;

/**
 * 进行中...
 */
public class DialogWaittingProgress
        extends AlertDialog {

    protected DialogWaittingProgress(Context context) {
        super(context);
    }

    public DialogWaittingProgress(Context context, int theme) {
        super(context, theme);
    }

    protected DialogWaittingProgress(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Assigned only in onCreate, so updateInfo and updateProgress must be called after show().
     */
    private TextView lbText;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        setContentView(R.layout.dialog_waitting_progress);

        lbText = (TextView) findViewById(R.id.lbText);

        // Back presses then do nothing, since Dialog cancels only cancelable dialogs.
        this.setCancelable(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void updateInfo(String info) {
        lbText.setText(info == null ? "" : info);
    }

    public void updateProgress(long presentLength, long totalLength) {
        // The #% pattern scales and rounds to a whole percent, e.g. 1 of 3 is shown as 上传中（33%）.
        String precent = new DecimalFormat("#%").format(presentLength / (float) totalLength);
        lbText.setText("上传中（" + precent + "）");
    }
}
