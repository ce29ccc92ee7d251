/*
 * Collects feedback text and an optional contact, then posts them. The title bar's submit button
 * calls submit, which rejects blank content with a toast. Otherwise it builds a ReqPostFeedback
 * from the trimmed fields and sends it through NetworkManager behind a progress dialog, and on
 * success the activity finishes. ReqPostFeedback supplies the endpoint path, the POST method and
 * the parameter map for the base request.
 */
package com.solnovio.ttt.controller.me;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.Request;
import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.net.BaseRequest;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.ProgressBarResponseHandler;
import com.solnovio.ttt.utils.ToastUtil;
import com.solnovio.ttt.view.base.TitleDefault;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

/**
 * 意见反馈：填写反馈内容和可选的联系方式，提交到服务器后关闭。
 */
public class FeedbackActivity extends BaseActivity {

    private EditText txtContent;
    private EditText txtContact;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity);

        TitleDefault title = (TitleDefault) findViewById(R.id.title);
        txtContent = (EditText) findViewById(R.id.txtContent);
        txtContact = (EditText) findViewById(R.id.txtContact);

        title.setTitle("意见反馈");
        title.setRightButton("提交", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // Focus is set first so the delayed showSoftInput has a focused field to attach the
        // keyboard to; the request waits half a second, until after the layout is shown.
        txtContent.requestFocus();
        txtContent.postDelayed(new Runnable() {
            @Override
            public void run() {
                // An exception while showing the keyboard is only printed; the screen still works
                // without the keyboard.
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(txtContent, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);
    }

    private void submit() {
        // Whitespace-only input trims to empty and is rejected like an empty field.
        String content = txtContent.getText().toString().trim();
        if (content.length() == 0) {
            ToastUtil.showToast(this, "请输入反馈内容");
            return;
        }

        ReqPostFeedback req = new ReqPostFeedback();
        req.content = content;
        // Contact is optional; an empty field is sent as an empty string rather than left out.
        req.contact = txtContact.getText().toString().trim();
        // The result arrives after the dialog has closed, so the page can finish right away.
        NetworkManager.startQuery(req, new ProgressBarResponseHandler(this, "提交中...", "感谢您的反馈", null, true) {
            @Override
            public boolean onSuccessJson(JsonElement json) {
                finish();
                return false;
            }
        });
    }

    /**
     * POST /feedbacks {content, contact}
     */
    static class ReqPostFeedback extends BaseRequest {
        public String content;
        public String contact;

        @Override
        public String getUrl() {
            // Appends the path to the base URL that BaseRequest supplies.
            return super.getUrl() + "/feedbacks";
        }

        @Override
        public int getMethod() {
            return Request.Method.POST;
        }

        @Override
        public Map<String, Object> getParams() {
            // Both keys are always present, and contact may be an empty string.
            Map<String, Object> params = new HashMap<>();
            params.put("content", content);
            params.put("contact", contact);
            return params;
        }
    }
}
