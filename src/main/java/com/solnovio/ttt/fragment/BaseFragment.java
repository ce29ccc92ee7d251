/*
 * Base for the app's platform fragments, adding only a log tag.
 */
package com.solnovio.ttt.fragment;

import android.app.Fragment;

public class BaseFragment extends Fragment {
    public static final String TAG = "BaseFragment";
}
