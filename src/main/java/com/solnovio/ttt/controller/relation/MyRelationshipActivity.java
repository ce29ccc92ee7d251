package com.solnovio.ttt.controller.relation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.helper.UiSafeHandler;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.ProgressBarResponseHandler;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.service.RelationService;
import com.solnovio.ttt.utils.ContactsUtil;
import com.solnovio.ttt.utils.ToastUtil;
import com.solnovio.ttt.view.base.TitleDefault;
import com.solnovio.ttt.view.me.MyRelationshipAnimView;
import com.google.gson.JsonElement;

import java.util.List;

/**
 * 开启人脉：读取通讯录并上传，服务器据此建立人脉。
 * Opened by start() when the relations are already open, it goes straight on to
 * MyRelationshipResultActivity. With the extra "actionUpload" the upload starts at once; a caller
 * that started it for a result gets RESULT_OK after a successful upload, any other caller is taken
 * to the result screen.
 */
public class MyRelationshipActivity extends BaseActivity {
    public static final String TAG = "MyRelationshipActivity";
    public static final String INTENT_ACTION_UPLOAD = "actionUpload";

    private MyRelationshipAnimView vRelationshipAnim;
    private Button btnUpload;

    private boolean isUploading = false;

    /**
     * "我的人脉": the result screen once contacts are uploaded, otherwise the upload screen.
     */
    public static void start(Context ctx) {
        Intent intent = new Intent(ctx, MyRelationshipActivity.class);
        ctx.startActivity(intent);
    }

    public static void startUploadContacts(Context ctx) {
        startUploadContacts(ctx, false);
    }

    /**
     * @param actionUpload true starts the upload as soon as the screen opens
     */
    public static void startUploadContacts(Context ctx, boolean actionUpload) {
        Intent intent = new Intent(ctx, MyRelationshipActivity.class);
        intent.putExtra(INTENT_ACTION_UPLOAD, actionUpload);
        ctx.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean actionUpload = getIntent().getBooleanExtra(INTENT_ACTION_UPLOAD, false);
        // Only start() comes without the extra; it skips this screen once the relations are open.
        if (!getIntent().hasExtra(INTENT_ACTION_UPLOAD) && hasUploadedContacts()) {
            gotoResult();
            return;
        }

        setContentView(R.layout.my_relationship_activity);
        TitleDefault title = (TitleDefault) findViewById(R.id.title);
        vRelationshipAnim = (MyRelationshipAnimView) findViewById(R.id.vRelationshipAnim);
        btnUpload = (Button) findViewById(R.id.btnUpload);

        title.setTitle("开启人脉");
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadContacts();
            }
        });

        if (actionUpload) {
            uploadContacts();
        }
    }

    @Override
    protected void onDestroy() {
        if (vRelationshipAnim != null) {
            vRelationshipAnim.stopAnimation();
        }
        super.onDestroy();
    }

    /**
     * degree -2 means the user has not uploaded contacts yet.
     */
    private boolean hasUploadedContacts() {
        User me = AccountService.getInstance().me;
        return me != null && (me.degree == null || me.degree != -2);
    }

    /**
     * Reads the contacts not uploaded before and sends them; RelationService records the upload.
     */
    private void uploadContacts() {
        if (isUploading) {
            return;
        }
        setUploading(true);

        ContactsUtil.getContactsAsync(this, new UiSafeHandler(this) {
            @Override
            public boolean onSuccess(Object resBody) {
                List<ContactsUtil.Contact> contacts = (List<ContactsUtil.Contact>) resBody;
                RelationService.getInstance().uploadContacts(MyRelationshipActivity.this, contacts,
                        new ProgressBarResponseHandler(MyRelationshipActivity.this, "正在匹配人脉...", "人脉已开启", null, true) {
                            @Override
                            public boolean onSuccessJson(JsonElement json) {
                                setUploading(false);
                                onUploaded();
                                return false;
                            }

                            @Override
                            public boolean onFailure(int statusCode, String errorInfo) {
                                setUploading(false);
                                return super.onFailure(statusCode, errorInfo);
                            }
                        });
                return false;
            }

            @Override
            public boolean onFailure(int statusCode, String errorInfo) {
                setUploading(false);
                ToastUtil.showToast(MyRelationshipActivity.this, errorInfo);
                return false;
            }
        });
    }

    private void setUploading(boolean uploading) {
        isUploading = uploading;
        btnUpload.setEnabled(!uploading);
        if (uploading) {
            vRelationshipAnim.startAnimation();
        } else {
            vRelationshipAnim.stopAnimation();
        }
    }

    private void onUploaded() {
        // Started for a result (the "更新" button of the result screen): report back.
        if (getCallingActivity() != null) {
            setResult(RESULT_OK);
            finish();
        } else {
            gotoResult();
        }
    }

    private void gotoResult() {
        startActivity(new Intent(this, MyRelationshipResultActivity.class));
        finish();
    }
}
