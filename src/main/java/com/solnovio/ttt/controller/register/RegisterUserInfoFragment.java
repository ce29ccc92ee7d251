/*
 * Final sign-up step, which needs a transaction id and SMS code passed in as arguments and
 * collects name, email, password and an optional photo. The photo path runs through a chooser
 * dialog to the gallery or camera, then onActivityResult, then startPhotoZoom's crop activity, and
 * back to onActivityResult, which shows the cropped file as the button background. register builds
 * a RegisterRequest from the arguments, the fields and device details, and sends it behind a
 * waiting dialog. On success it stores the login info, then either binds a pending WeChat login
 * through bindWxToAccount or goes straight to restartApp, which hides the keyboard and restarts
 * the app.
 */
package com.solnovio.ttt.controller.register;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solnovio.ttt.R;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.ProgressBarResponseHandler;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.request.RegisterRequest;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.service.FileStoreService;
import com.solnovio.ttt.utils.ActivityUtils;
import com.solnovio.ttt.utils.DeviceUtil;
import com.solnovio.ttt.utils.FileUtils;
import com.solnovio.ttt.view.dialog.DialogWaittingProgress;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;

public class RegisterUserInfoFragment extends Fragment {
    /**
     * Request codes that let onActivityResult tell the camera, gallery and crop results apart.
     */
    private static final int PHOTO_REQUEST_TAKEPHOTO = 1;// 拍照
    private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
    private static final int PHOTO_REQUEST_CUT = 3;// 裁剪结果

    public static final String TAG = "RegisterUserInfoActivity";
    /**
     * Argument keys the caller must fill; onCreate closes the screen if either value is missing or
     * empty.
     */
    public static final String ARGUMENT_TR_ID = "trId";
    public static final String ARGUMENT_SMS_CODE = "smsCode";
    private EditText txtUserName;
    private EditText txtEmail;
    private EditText txtPassword;
    private View btnShowPwd;
    private Button btnPickUserPhoto;
    private Button btnRegister;
    private ViewGroup contentView;

    private String photoFetchUrl;
    private String photoUploadUrl;

    private String userName;
    private String email;
    private String password;
    private File photoTempFile;
    private File photoOutFile;
    /**
     * Becomes true only after a crop produces a non-empty output file.
     */
    private boolean hasPickedPhoto = false;
    private String mTrId;
    private String mSmsCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments == null) {
            // Without arguments there is no transaction to complete, so the fragment pops itself
            // off the back stack.
            close();
        } else {
            mTrId = arguments.getString(ARGUMENT_TR_ID);
            mSmsCode = arguments.getString(ARGUMENT_SMS_CODE);
            if (TextUtils.isEmpty(mTrId) || TextUtils.isEmpty(mSmsCode)) {
                Toast.makeText(getActivity(), "出错啦，请重试", Toast.LENGTH_SHORT).show();
                close();
            }
        }
    }

    /**
     * Pops the top back-stack entry, which is the one holding this fragment when it was pushed
     * last.
     */
    private void close() {
        getFragmentManager().popBackStack();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.register_user_info_activity, null);
        bindView();
        return contentView;
    }

    private void bindView() {
        txtUserName = (EditText) contentView.findViewById(R.id.txtUserName);
        txtEmail = (EditText) contentView.findViewById(R.id.txtEmail);
        txtPassword = (EditText) contentView.findViewById(R.id.txtPassword);
        btnShowPwd = contentView.findViewById(R.id.btnShowPwd);
        btnPickUserPhoto = (Button) contentView.findViewById(R.id.pickUserPhoto);
        btnPickUserPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item index in which matches the array order: 0 opens the gallery and 1 opens
                // the camera.
                new AlertDialog.Builder(getActivity()).setTitle("添加照片").setItems(new String[]{"重相册选取", "拍照"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // ACTION_PICK on the external images URI lets the user choose a
                                // picture from the media store; the chosen image's URI comes back
                                // as the result data.
                                Intent intent = new Intent(Intent.ACTION_PICK, null);

                                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

                                startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
                                dialog.dismiss();
                                break;
                            case 1:
                                Intent intentTakePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                                // The camera writes its full-size picture to this fixed cache file
                                // through EXTRA_OUTPUT. That is why the camera branch of
                                // onActivityResult reads the file instead of the intent data.
                                photoTempFile = new File(FileStoreService.getCacheDir(), "take_photo_temp");
                                intentTakePhoto.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoTempFile));
                                startActivityForResult(intentTakePhoto, PHOTO_REQUEST_TAKEPHOTO);
                                break;
                            default:
                                break;
                        }
                    }
                }).setNegativeButton("取消", null).show();
            }
        });
        btnRegister = (Button) contentView.findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });

        contentView.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        btnShowPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state records whether the password is currently visible.
                // Each click flips the state and the transformation method, then puts the cursor
                // back at the end of the text.
                if (btnShowPwd.isSelected()) {
                    btnShowPwd.setSelected(false);
                    txtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    txtPassword.setSelection(txtPassword.getText().length());
                } else {
                    btnShowPwd.setSelected(true);
                    txtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    txtPassword.setSelection(txtPassword.getText().length());
                }

            }
        });

    }

    /**
     * Trims all three fields into the member variables and always returns true, so register never
     * stops at this check.
     */
    private boolean collectUserInfo() {
        userName = txtUserName.getText().toString().trim();
        email = txtEmail.getText().toString().trim();
        password = txtPassword.getText().toString().trim();
        return true;
    }


    /**
     * Deletes both the camera temp file and the crop output if they have been created.
     */
    private void deleteTempFile() {
        if (photoTempFile != null) {
            FileUtils.deleteFile(photoTempFile.getAbsolutePath());
        }
        if (photoOutFile != null) {
            FileUtils.deleteFile(photoOutFile.getAbsolutePath());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled pick, skip all handling and go
        // straight to the superclass.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PHOTO_REQUEST_TAKEPHOTO:
                    // The camera reports success through the temp file, so the crop starts only if
                    // that file exists.
                    if (photoTempFile != null && photoTempFile.exists()) {
                        startPhotoZoom(Uri.fromFile(photoTempFile));
                    }
                    break;
                case PHOTO_REQUEST_GALLERY:
                    if (data != null)
                        startPhotoZoom(data.getData());
                    break;
                case PHOTO_REQUEST_CUT:
                    // startPhotoZoom creates an empty output file before cropping, so a length of
                    // 0 means the crop activity wrote nothing, even though it returned RESULT_OK.
                    if (null != photoOutFile && photoOutFile.exists() && photoOutFile.length() > 0) {
                        hasPickedPhoto = true;
                        setPickedPhotoToView();
                    } else {
                        Toast.makeText(getActivity(), "无法加载选取的图片，请重新试。", Toast.LENGTH_SHORT).show();
                        // Returns early, so the superclass is not called for a failed crop.
                        return;
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    private void setPickedPhotoToView() {
        try {
            // Any failure to decode or cast the file is caught and printed, and the button keeps
            // its previous background.
            BitmapDrawable bg = (BitmapDrawable) BitmapDrawable.createFromPath(photoOutFile.getAbsolutePath());
            btnPickUserPhoto.setBackgroundDrawable(bg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startPhotoZoom(Uri uri) {
        // Asks the crop activity for a square 1:1 selection scaled to 200 by 200 pixels, written
        // to photoOutFile through the "output" extra.
        Intent intent = new Intent("com.android.camera.action.CROP");

        intent.setDataAndType(uri, "image/*");

        intent.putExtra("crop", "true");

        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("return-data", true);

        // Deleting and re-creating the file leaves it empty before each crop. A leftover image
        // from an earlier crop therefore cannot pass the length check in onActivityResult.
        photoOutFile = new File(FileStoreService.getCacheDir(), "/upload_user_photo");
        if (photoOutFile.exists()) {
            FileUtils.deleteFile(photoOutFile.getAbsolutePath());
        }
        FileUtils.createFile(photoOutFile.getAbsolutePath());

        intent.putExtra("output", Uri.fromFile(photoOutFile));

        startActivityForResult(intent, PHOTO_REQUEST_CUT);
    }


    private void register() {
        if (collectUserInfo() == false) {
            return;
        }
        RegisterRequest request = new RegisterRequest();
        request.trId = mTrId;
        request.smsCode = mSmsCode;
        request.name = userName;
        request.password = password;
        DeviceUtil deviceUtil = DeviceUtil.getInstance(getActivity());
        // The device id, model and OS string are sent along with the account fields.
        request.deviceId = deviceUtil.getIMEI();
        request.deviceName = deviceUtil.getModel();
        // Reports the user-visible Android version string, e.g. "Android(4.4.2)".
        request.deviceOs = "Android(" + Build.VERSION.RELEASE + ")";
        // validate returns a message to show, or null when the request may be sent.
        String validInfo = request.validate();
        if (validInfo != null) {
            Toast.makeText(getActivity(), validInfo, Toast.LENGTH_SHORT).show();
            return;
        } else {
            // The waiting dialog is shown before the query starts, and both callbacks dismiss it
            // if it is still showing.
            final DialogWaittingProgress waittingProgress = new DialogWaittingProgress(getActivity(), R.style.dialogWaitting);
            waittingProgress.show();
            waittingProgress.updateInfo("注册中...");
            NetworkManager.startQuery(request, new UiSafeHttpJsonResponseHandler(getActivity()) {

                @Override
                public boolean onSuccessJson(JsonElement response) {
                    if (waittingProgress.isShowing()) {
                        waittingProgress.dismiss();
                    }
                    JsonObject res = response.getAsJsonObject();
                    // Stores the account data from the reply first, because the WeChat check that
                    // follows reads from AccountService.
                    AccountService.getInstance().registerLoginSuccessedInfo(getActivity(), res);


                    //判断是否需要 绑定微信
                    if (AccountService.getInstance().hasWxLoginButNotBind(context)) {
                        //调用绑定微信的接口
                        bindWxToAccount(context);
                    } else {
                        //重启应用
                        restartApp(context);
                    }

                    return false;
                }

                @Override
                public boolean onFailure(int statusCode, String errorInfo) {
                    super.onFailure(statusCode, errorInfo);
                    if (waittingProgress.isShowing()) {
                        waittingProgress.dismiss();
                    }
                    Toast.makeText(context, errorInfo, Toast.LENGTH_SHORT).show();
                    // Shows the server's error text itself after the base handler runs, and
                    // returns true, unlike the success path.
                    return true;
                }
            });
        }
    }

    /**
     * On success it clears the stored unbound WeChat login info and then restarts; failures are
     * left to the base handler.
     */
    private void bindWxToAccount(final Context ctx) {
        AccountService.getInstance().bindAccountWithWx(ctx, new ProgressBarResponseHandler(ctx,
                "关联微信中...",
                "关联成功", 0l) {
            @Override
            public boolean onSuccessJson(JsonElement response) {
                //clear wx info
                AccountService.getInstance().clearWXLoginInfoWhenNoBind(context);
                //重启应用
                restartApp(context);
                return false;
            }

            @Override
            public boolean onFailure(int statusCode, String errorInfo) {
                return super.onFailure(statusCode, errorInfo);
            }
        });

    }

    /**
     * Any exception while finding the activity or hiding the soft keyboard is caught and printed.
     * The AccountService restart call below it therefore runs in every case.
     */
    private void restartApp(Context ctx) {
        try {
            Activity activity = ActivityUtils.scanForActivity(ctx);
            View currentFocused = activity.getCurrentFocus();
            if (currentFocused != null) {
                try {
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AccountService.getInstance().restartApp(getActivity());
    }
}
