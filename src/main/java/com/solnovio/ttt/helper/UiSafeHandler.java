/*
 * Delivers the start, success, failure and progress events of an asynchronous task on the main
 * thread, as messages handled by handleMessage. Each trig method posts a message. handleMessage
 * then calls the matching on method, and when that returns false and a childHandler is set, it
 * posts the same event to the child, which handles it in a later pass of the main loop. Once
 * isCanceled is set, handleMessage ignores every message it receives.
 */
package com.solnovio.ttt.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * Double Handler for async http respone
 * If not set childHandler, it work like the Handler.
 * If set childHandler, when the first Handler return false, then trig the second Handler
 * Tips: if you want break the chain, just call cancelTask() or return true
 */
public abstract class UiSafeHandler extends Handler {
    /**
     * These what codes are set by the trig methods and dispatched in handleMessage;
     * ERR_USER_CANCELED is the status code that cancelTask passes to trigFailure.
     */
    public static final int STA_ON_START = 1;
    public static final int STA_ON_SUCCESS = 2;
    public static final int STA_ON_FAILURE = 3;
    public static final int STA_ON_PROGRESS = 4;
    public static final int ERR_USER_CANCELED = -10;
    
    public Context context;
    public UiSafeHandler childHandler;
    
    private boolean isCanceled = false;
    private boolean hasTrigOnStart = false;
    
    /**
     * Binding to the context's main looper makes every callback run on the UI thread, whichever
     * thread calls a trig method; context must not be null.
     */
    public UiSafeHandler(Context context) {
        super(context.getMainLooper());
        this.context = context;
    }
    
    public UiSafeHandler(Context context, UiSafeHandler childHandler) {
        super(context.getMainLooper());
        this.context = context;
        this.childHandler = childHandler;
    }
    
    public void cancelTask() {
        trigFailure(ERR_USER_CANCELED, "已取消");
        isCanceled = true;
    }
    
    public boolean isCanceled() {
        return isCanceled;
    }
    
    //==========================
    
    public void trigStart() {
        if (!this.hasTrigOnStart)
            sendEmptyMessage(STA_ON_START);
    }

    public void trigSuccess(Object resBody) {
        Message msg = obtainMessage(STA_ON_SUCCESS);
        msg.obj = resBody;
        sendMessage(msg);
    }
    
    public void trigFailure(int statusCode, String errorInfo) {
        Message msg = obtainMessage(STA_ON_FAILURE);
        msg.arg1 = statusCode;
        msg.obj = errorInfo;
        sendMessage(msg);
    }
    
    /**
     * Both values must be non-null, because handleMessage unboxes them to long.
     */
    public void trigProgress(Long current, Long total) {
        Message msg = obtainMessage(STA_ON_PROGRESS);
        Object[] values = new Object[2];
        values[0] = current;
        values[1] = total;
        msg.obj = values;
        sendMessage(msg);
    }
    
    //=======================
    
    public abstract boolean onSuccess(Object resBody);
    /**
     * With no child this returns false; with one it returns the child's own onStart result.
     */
    public boolean onStart() {
        return childHandler != null ? childHandler.onStart() : false;
    }
    public boolean onFailure(int statusCode, String errorInfo) {
        return false;
    }
    public boolean onProgress(long current, long total) {
        return false;
    }
    
    //=======================
    @Override
    public void handleMessage(Message msg) {
        if (isCanceled()) {
            return;
        }
        
        switch (msg.what) {
        case STA_ON_START: {
            // False means not handled, so the event is posted as a new message to the child; true
            // stops the chain here.
            if (!onStart() && childHandler != null)
                childHandler.trigStart();
            break;
        }
        case STA_ON_SUCCESS: {
            Object resBody = msg.obj;
            if (!onSuccess(resBody) && childHandler != null)
                childHandler.trigSuccess(resBody);
            break;
        }
        case STA_ON_FAILURE: {
            int statusCode = msg.arg1;
            String errorInfo = (String) msg.obj;
            if (!onFailure(statusCode, errorInfo) && childHandler != null)
                childHandler.trigFailure(statusCode, errorInfo);
            break;
        }
        case STA_ON_PROGRESS:
            // A message whose obj is not an Object[] reaches neither onProgress nor the child.
            if (msg.obj != null && msg.obj instanceof Object[]) {
                Object[] values = (Object[]) msg.obj;
                long current = (Long) values[0];
                long total = (Long) values[1];
                if (!onProgress(current, total) && childHandler != null)
                    childHandler.trigProgress(current, total);
            }
            
            break;
            
        // Other what codes go to the base Handler, which does nothing with them.
        default:
            super.handleMessage(msg);
        }
    }//!handleMessage
}
