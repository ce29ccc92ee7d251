/*
 * Lets the user pick an avatar from the gallery or take one with the camera, crops it square,
 * uploads it and returns the server's fetch URL to the caller. A click on a panel starts an
 * external activity, and onActivityResult routes its result by request code. Camera and gallery
 * results go to startPhotoZoom, which launches a crop that writes to cutPhotoPath. The crop result
 * goes to prepareForUpload, which rewrites the file as JPEG, then to uploadImage, which scales a
 * copy and uploads it through NetworkManager. The temp paths live in fields that survive
 * recreation through the saved state, and onDestroy deletes the files.
 */
package com.solnovio.ttt.controller.me;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.service.FileStoreService;
import com.solnovio.ttt.utils.ImagePickerUtils;
import com.solnovio.ttt.utils.ImageUtils;
import com.solnovio.ttt.utils.ToastUtil;
import com.solnovio.ttt.view.base.TitleDefault;
import com.solnovio.ttt.view.dialog.DialogWaittingProgress;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.UUID;

public class PhotoUploadActivity extends BaseActivity {
    /**
     * Key of the URL both in the server's JSON reply and in the result Intent given back to the
     * caller.
     */
    public static final String RESULT_FETCH_URL = "fetchUrl";

    /**
     * Request codes telling onActivityResult which of the three external activities has returned.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 1;
    private static final int REQUEST_CODE_PICK_PHOTO = 2;    
    private static final int REQUEST_CODE_CUT_PHOTO = 3;

    private static final String TAG = "PhotoUploadActivity";

    private TitleDefault mDefaultTitle;

    private View panelPickPhoto;
    private View panelTakePhoto;

    /**
     * Camera output file; set just before the camera starts.
     */
    private String takePhotoPath;
    /**
     * Crop output file; set just before the crop starts and read back when it returns.
     */
    private String cutPhotoPath;
    /**
     * Scaled copy that is actually uploaded.
     */
    private String uploadFilePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_upload_activity);
        // The activity can be recreated while the camera or crop screen is in front; restoring the
        // paths lets onActivityResult find their files.
        if (savedInstanceState != null) {
            takePhotoPath = savedInstanceState.getString("takePhotoPath");
            cutPhotoPath = savedInstanceState.getString("cutPhotoPath");
        }
        bindViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("takePhotoPath", takePhotoPath);
        outState.putString("cutPhotoPath", cutPhotoPath);
    }

    @Override
    protected void onDestroy() {
        // Each path stays null until its step has run, so only files that were created are
        // removed.
        if (cutPhotoPath != null) {
            File f = new File(cutPhotoPath);
            if (f.exists()) {
                f.delete();
            }
        }
        if (takePhotoPath != null) {
            File f = new File(takePhotoPath);
            if (f.exists()) {
                f.delete();
            }
        }
        if (uploadFilePath != null) {
            File f = new File(uploadFilePath);
            if (f.exists()) {
                f.delete();
            }
        }
        super.onDestroy();
    }

    private void bindViews() {
        mDefaultTitle = (TitleDefault) findViewById(R.id.titleDefault);
        mDefaultTitle.setTitle("头像");

        panelPickPhoto = findViewById(R.id.panelPickPhoto);
        panelTakePhoto = findViewById(R.id.panelTakePhoto);

        panelPickPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPhoto();
            }
        });

        panelTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
    }

    private void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // With return-data false and EXTRA_OUTPUT set below, the cropped image is written to
        // cutPhotoPath rather than returned in the Intent, which is why the crop result is read
        // from the file.
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // These extras allow a source smaller than 400×400 to be enlarged to fill the crop output.
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);

        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 400);
        intent.putExtra("outputY", 400);
        intent.putExtra("return-data", false);
        
        intent.putExtra("noFaceDetection", true); // disable face detection
        
        // Fixed name in the cache dir, so each crop overwrites the one before.
        cutPhotoPath = FileStoreService.getCacheDir() + "/cutphoto";
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cutPhotoPath)));
        startActivityForResult(intent, REQUEST_CODE_CUT_PHOTO);
    }

    private void prepareForUpload(Intent picdata) {

        // Relies on cutPhotoPath having been set by startPhotoZoom or restored from saved state;
        // the picdata Intent is not read.
        File cutPhoto = new File(cutPhotoPath);
        if (!cutPhoto.exists()) {
            Log.w(TAG, "不能上传头像，裁剪后的头像文件为空");
            ToastUtil.showToast(this, "裁剪文件失败");
        } else {
            // Decodes the crop and writes it back to the same path as JPEG; if the save fails
            // nothing is uploaded and no message is shown.
            Bitmap photo = BitmapFactory.decodeFile(cutPhotoPath);
            boolean saveSucceed = ImageUtils.saveBitmap(photo, cutPhotoPath, Bitmap.CompressFormat.JPEG);

            if (saveSucceed) {
                //准备上传截图
                uploadImage(cutPhotoPath);
            }
        }
    }

    private void takePhoto() {
        // Fixed file name, so each new photo overwrites the previous one.
        takePhotoPath = FileStoreService.getCacheDir() + "/takephoto";
        Uri mImageUri = Uri.fromFile(new File(takePhotoPath));
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(openCameraIntent, REQUEST_CODE_TAKE_PHOTO);
    }

    private void pickPhoto() {
        ImagePickerUtils.startPickImage(this, REQUEST_CODE_PICK_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are only logged; no state changes and super is not called.
        if (resultCode != Activity.RESULT_OK) {
            com.solnovio.ttt.utils.Log.i(TAG, "onActivityResult. requestCode:" + requestCode + " resultCode:" + resultCode);
        } else {
            switch (requestCode) {
            case REQUEST_CODE_TAKE_PHOTO:
                // If the camera left no file, return skips both the crop and the super call below.
                File photo = new File(takePhotoPath);
                if (photo.exists()) {
                    startPhotoZoom(Uri.fromFile(photo));
                    break;
                }
                return;

            case REQUEST_CODE_PICK_PHOTO:
                if (data == null || data.getData() == null) {
                    com.solnovio.ttt.utils.Log.e(TAG, "onActivityResult. 无法获取从相册选取的图片。");
                    return;
                }
                Uri contentUri = data.getData();

                // The gallery hands back a content Uri; it is turned into a file path so the crop
                // can be given a file Uri.
                String filePath = ImagePickerUtils.getFilePathFromUri(this, contentUri);
                startPhotoZoom(Uri.fromFile(new File(filePath)));
                break;

            case REQUEST_CODE_CUT_PHOTO:
                // The image itself is read from cutPhotoPath, so a null result Intent is
                // accepted.
                prepareForUpload(data);
                break;
            }
            // Reached only for OK results that were not returned early above.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // ----------- 上传文件 -----------

    private void uploadImage(final String filePath) {

        // A random UUID gives each upload its own file name in the app cache dir; the cropped
        // image is scaled into it with bounds 480 and 480.
        uploadFilePath = getCacheDir().getAbsolutePath() + "/" + UUID.randomUUID() + ".png";
        ImageUtils.scaleImageToFile(filePath, uploadFilePath, 480, 480);

        final DialogWaittingProgress progressView = new DialogWaittingProgress(this, R.style.dialogWaitting);
        progressView.show();

        // The progress dialog is dismissed on both success and failure, and onProgress feeds it
        // byte counts while the upload runs.
        NetworkManager.uploadFile("Photo", null, null, uploadFilePath, new UiSafeHttpJsonResponseHandler(this) {

            @Override
            public boolean onSuccessJson(JsonElement res) {
                JsonObject response = res.getAsJsonObject();

                com.solnovio.ttt.utils.Log.d("//", ">>>>>>>>> image load succeed. filePath:" + filePath);

                String fetchUrl = response.get(RESULT_FETCH_URL).getAsString();

                // The launching Intent is reused as the result, with the fetch URL added as an
                // extra.
                Intent intent = getIntent();
                intent.putExtra(RESULT_FETCH_URL, fetchUrl);
                setResult(Activity.RESULT_OK, intent);

                progressView.dismiss();
                // Finishing is put off for 300 ms after the dialog is dismissed.
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        PhotoUploadActivity.this.finish();
                    }
                }, 300);
                return false;
            }

            @Override
            public boolean onProgress(long current, long total) {
                com.solnovio.ttt.utils.Log.d("//", ">>>>>>>> uploadFile progress. total:" + total + " current:" + current);
                progressView.updateProgress(current, total);
                return true;
            }

            @Override
            public boolean onFailure(int statusCode, String errorInfo) {
                progressView.dismiss();
                return super.onFailure(statusCode, errorInfo);
            }
        });

    }

}
