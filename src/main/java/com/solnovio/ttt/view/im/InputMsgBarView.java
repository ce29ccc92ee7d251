/*
 * A message input bar that inflates its layout into itself. It looks up the text field and the
 * expression, voice/text toggle, voice input and add-file buttons into private fields, and
 * attaches no listeners.
 */
package com.solnovio.ttt.view.im;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.solnovio.ttt.R;

public class InputMsgBarView extends FrameLayout {
    private View mContentView;
    private Button btnPickExpression;
    private Button btnVoiceTextToggle;
    private EditText txtMsgInput;
    private Button btnVoiceInput;
    private Button btnAddFile;

    public InputMsgBarView(Context context) {
        super(context);
        init();
    }

    public InputMsgBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InputMsgBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // With this as root, the layout's views are attached as children and the returned view is
        // this FrameLayout, so the lookups below search its subtree.
        mContentView = LayoutInflater.from(getContext()).inflate(R.layout.input_msg_bar, this);

        txtMsgInput = (EditText)mContentView.findViewById(R.id.txtMsgInput);

        btnVoiceInput = (Button)mContentView.findViewById(R.id.btnVoiceInput);

        btnVoiceTextToggle = (Button)mContentView.findViewById(R.id.btnVoiceTextToggle);

        btnPickExpression = (Button) mContentView.findViewById(R.id.btnPickExpression);

        btnAddFile = (Button)mContentView.findViewById(R.id.btnAddFile);

    }

}
