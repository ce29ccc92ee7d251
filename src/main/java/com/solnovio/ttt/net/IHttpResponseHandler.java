/*
 * Contract for response handlers: trig methods are the entry points callers invoke, while on
 * methods are hooks whose boolean result, in HttpResponseHandler, decides whether the event also
 * reaches a child handler. Cancellation is exposed as a flag, with ERR_USER_CANCELED as its
 * failure code.
 */
package com.solnovio.ttt.net;

import android.content.Context;

public interface IHttpResponseHandler {
    public static final int STA_ON_START = 1;
    public static final int STA_ON_SUCCESS = 2;
    public static final int STA_ON_FAILURE = 3;
    public static final int STA_ON_PROGRESS = 4;

    public static final int ERR_USER_CANCELED = -10;

    public Context getContext();

    public void cancelTask();

    public boolean isCanceled();

    public void trigStart();

    public void trigSuccess(byte[] resBody);

    public void trigFailure(int statusCode, String errorInfo);

    public void trigProgress(Long current, Long total,byte[] data);

    public boolean onStart();

    public boolean onSuccess(byte[] resBody);

    public boolean onFailure(int statusCode, String errorInfo);

    public boolean onProgress(long current, long total);

    public boolean onProcessData(byte[] data);

}
