/*
 * Lets the user edit one piece of text and hands it back to the screen that opened it. The caller
 * passes the title, the starting text and whether empty text is allowed. The save button checks
 * that rule, returns the text with RESULT_OK and closes. The keyboard opens shortly after the
 * screen appears.
 */
package com.solnovio.ttt.controller.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.utils.ToastUtil;
import com.solnovio.ttt.view.base.TitleDefault;

/**
 * 文本编辑页，保存后将输入的文字返回给调用方
 */
public class TextEditActivity extends BaseActivity {
    public static final String INTENT_TITLE = "title";
    /**
     * INTENT_TEXT and RESULT_TEXT share the key "text", so the result written into the reused
     * intent replaces the starting text under that key.
     */
    public static final String INTENT_TEXT = "text";
    public static final String INTENT_REQUIRED = "required";
    public static final String RESULT_TEXT = "text";

    private EditText txtText;

    private String text;
    private boolean required;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String strTitle = getIntent().getStringExtra(INTENT_TITLE);
        required = getIntent().getBooleanExtra(INTENT_REQUIRED, false);
        text = getIntent().getStringExtra(INTENT_TEXT);

        setContentView(R.layout.text_edit_activity);

        TitleDefault title = (TitleDefault) findViewById(R.id.title);
        txtText = (EditText) findViewById(R.id.txtText);

        title.setTitle(strTitle);
        title.setRightButton("保存", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strText = txtText.getText().toString();
                // When required is false, an empty string is returned as a valid result. When it
                // is true, an empty field shows a toast and the screen stays open.
                if (required && (strText == null || strText.length() == 0)) {
                    ToastUtil.showToast(TextEditActivity.this, "请输入文字");
                    return;
                }

                // The launching intent is reused as the result, so the caller also gets its own
                // title and required extras back with the edited text.
                Intent data = getIntent();
                data.putExtra(RESULT_TEXT, strText);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        txtText.setText(text);
        txtText.requestFocus();

        // The keyboard request is posted 500 ms after focus is requested. Any exception from it is
        // only printed, so the screen stays usable without a keyboard.
        txtText.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(txtText, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, 500);
    }
}
