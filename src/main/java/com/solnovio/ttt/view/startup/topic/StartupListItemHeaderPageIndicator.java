package com.solnovio.ttt.view.startup.topic;

import android.content.Context;
import android.util.AttributeSet;

import com.solnovio.ttt.view.welcom.WelcomeViewPageIndicator;

/**
 * Page dots under the topic pager of the startup list header; the same widget as the welcome
 * pager's dots.
 */
public class StartupListItemHeaderPageIndicator extends WelcomeViewPageIndicator {

    public StartupListItemHeaderPageIndicator(Context context) {
        super(context);
    }

    public StartupListItemHeaderPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StartupListItemHeaderPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
