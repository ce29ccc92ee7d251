/*
 * Helpers for screen metrics and small view behaviours. The metric methods read the display
 * metrics of the application's resources, or the system resources when no application instance
 * exists. The two helpers attach listeners to views: one dims a view while it is pressed, the
 * other links a clear button to the text of an input field.
 */
package com.solnovio.ttt.utils;

import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.solnovio.ttt.SolnoVioApplication;

public class ViewUtils {

    private static DisplayMetrics getDisplayMetrics() {
        SolnoVioApplication app = SolnoVioApplication.getInstance();
        // When getInstance returns null, the system resources are used so that callers still get
        // display metrics.
        Resources res = app != null ? app.getResources() : Resources.getSystem();
        return res.getDisplayMetrics();
    }

    /**
     * dp to px with the display density, rounded.
     */
    public static int dp2px(int dp) {
        // The 0.5 added before truncation rounds to the nearest pixel: 10 dp at density 1.75 gives
        // 17.5 + 0.5 = 18.
        return (int) (dp * getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public static int densityDpi() {
        return getDisplayMetrics().densityDpi;
    }

    /**
     * Pressed feedback: the view is dimmed while touched. The touch is not consumed, so click
     * listeners still fire.
     */
    public static void onTouchStyleHelper(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Dimmed on the first touch; ACTION_UP and ACTION_CANCEL restore full
                        // opacity, so a touch that slides off the view does not leave it dimmed.
                        v.setAlpha(0.6f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1.0f);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Shows the clear button only while the field has text; a click on it empties the field.
     */
    public static void editTextClearHelper(final EditText editText, final View clearBtn) {
        // Sets the starting visibility, because the watcher only reacts to later changes.
        // INVISIBLE keeps the button's space in the layout.
        clearBtn.setVisibility(editText.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                clearBtn.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which hides the button again.
                editText.setText("");
            }
        });
    }
}
