/*
 * Downloads an update package to a fixed file on external storage while a progress bar tracks it,
 * then starts the system installer only if the package has this app's package name and signing
 * certificates. startUpdate shows the dialog, which lets onCreate create the bar, and then starts
 * the download; the response handler moves the bar and, on success or failure, closes this dialog
 * and opens a follow-up DialogConfirm. Cancelling, possible only when startUpdate allows it, sets
 * hasCanceled and stops the download task.
 */
package com.solnovio.ttt.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.solnovio.ttt.R;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpResponseHandler;
import com.solnovio.ttt.service.FileStoreService;

import java.io.File;
import java.util.Arrays;

public class DialogUpdate
        extends AlertDialog {

    public ProgressBar pgsDownLoad;
    public boolean hasCanceled;
    public boolean cancelable;

    public DialogUpdate(Context context) {
        super(context);

        // Not cancelable by default; each startUpdate call decides for its own download.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        setContentView(R.layout.dialog_update);

        pgsDownLoad = (ProgressBar) findViewById(R.id.pgsDownload);

        setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                hasCanceled = true;

                // responseHandler is set only in startUpdate, hence the null check.
                if(responseHandler != null){
                    responseHandler.cancelTask();
                }
            }
        });
    }

    UiSafeHttpResponseHandler responseHandler;

    public void startUpdate(String fileUrl, final boolean cancelable) {

        this.cancelable = cancelable;
        setCancelable(cancelable);
        // show() runs before the download starts so onCreate has assigned pgsDownLoad before the
        // first progress callback.
        show();

        // Every download targets the same update.apk path under the SD root directory.
        final String savePath = FileStoreService.getSDRootDir() + "/update.apk";
        responseHandler =
                new UiSafeHttpResponseHandler(getContext()) {

                    @Override
                    public boolean onSuccess(byte[] result) {

                        // After launching the installer this dialog closes, and a confirm dialog
                        // offers to run the installer again on the same file in case installation
                        // did not finish.
                        installApk(savePath);
                        DialogUpdate.this.dismiss();

                        DialogConfirm errorDialog = new DialogConfirm(getContext());
                        errorDialog.show(null,
                                "安装失败了？",
                                "重新安装",
                                new DialogConfirm.OnClickListener() {

                                    @Override
                                    public boolean onClick(AlertDialog dialog) {

                                        installApk(savePath);
                                        return true;
                                    }
                                },
                                null,
                                null,
                                cancelable);

                        return false;
                    }

                    @Override
                    public boolean onProgress(long curPos, long total) {

                        // The byte counts are cast to int for the bar, e.g. 2,500,000 of
                        // 10,000,000 fills a quarter of it.
                        pgsDownLoad.setMax((int) total);
                        pgsDownLoad.setProgress((int) curPos);
                        return super.onProgress(curPos, total);
                    }

                    @Override
                    public boolean onFailure(int statusCode, String content) {
                        DialogUpdate.this.dismiss();

                        DialogConfirm errorDialog = new DialogConfirm(context);
                        errorDialog.show("很遗憾",
                                "升级失败了",
                                null,
                                null,
                                "下次再试吧",
                                null,
                                true);
                        return super.onFailure(statusCode, content);
                    }
                };

        NetworkManager.downloadFile(fileUrl, savePath, responseHandler);
    } 

    private void installApk(String fileName) {

        // The installer starts only after the signature check passes; on a mismatch or an
        // unreadable file this method returns without any message.
        if (!hasSameSignature(fileName)) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed when the context used to start the activity is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(fileName)),
                "application/vnd.android.package-archive");

        getContext().startActivity(intent);
    }

    private boolean hasSameSignature(String fileName) {
        try {
            PackageManager pm = getContext().getPackageManager();
            String packageName = getContext().getPackageName();
            // A missing archive, no signatures, or a package name different from this app's
            // rejects the file.
            PackageInfo archive = pm.getPackageArchiveInfo(fileName, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !packageName.equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signatures element by element, so the archive must carry
            // the same certificates in the same order as the installed app; any exception counts
            // as a mismatch.
            return installed.signatures != null
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
