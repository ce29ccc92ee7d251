/*
 * Base response handler that lets handlers be chained: each trig method runs this object's on hook
 * and passes the event to the optional child only when the hook returns false, so returning true
 * consumes it. The canceled flag set by cancelTask blocks later successes, but not failures or
 * progress. cancelTask itself sends ERR_USER_CANCELED down the same failure chain.
 */
package com.solnovio.ttt.net;

import android.content.Context;

import com.solnovio.ttt.SolnoVioApplication;

public abstract class HttpResponseHandler implements IHttpResponseHandler {
    private IHttpResponseHandler child;
    private boolean isCanceled;

    public HttpResponseHandler() {
    }

    public HttpResponseHandler(IHttpResponseHandler child) {
        this.child = child;
    }

    public Context getContext() {
        return SolnoVioApplication.getInstance();
    }

    /**
     * The flag is set before the failure fires, so any success arriving afterwards is dropped by
     * trigSuccess.
     */
    public void cancelTask() {
        isCanceled = true;
        trigFailure(ERR_USER_CANCELED,"已取消");
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    public void trigStart() {
        if (!onStart()) {
            if (child != null) {
                child.trigStart();
            }
        }
    }

    public void trigSuccess(byte[] resBody) {
        if (!isCanceled) {
            if (!onSuccess(resBody)) {
                if (child != null) {
                    child.trigSuccess(resBody);
                }
            }
        }
    }

    public void trigFailure(int statusCode, String errorInfo) {
        if (!onFailure(statusCode, errorInfo)) {
            if (child != null) {
                child.trigFailure(statusCode, errorInfo);
            }
        }
    }

    /**
     * onProcessData runs for every non-null chunk whatever onProgress returns, and its result is
     * ignored; the chunk reaches the child only when onProgress returns false.
     */
    public void trigProgress(Long current, Long total,byte[] data) {
        boolean bTrigger = onProgress(current, total);
        if(data!=null) {
            onProcessData(data);
        }

        if (!bTrigger) {
            if (child != null) {
                child.trigProgress(current, total,data);
            }
        }
    }

    /**
     * With a child, the default start hook returns the child's own answer, so the child decides
     * whether trigStart propagates.
     */
    public boolean onStart() {
        return child != null ? child.onStart() : false;
    }

    public boolean onFailure(int statusCode, String errorInfo) {
        return false;
    }

    public boolean onProgress(long current, long total) {
        return false;
    }

    public boolean onProcessData(byte[] data) {
        return false;
    }
}
