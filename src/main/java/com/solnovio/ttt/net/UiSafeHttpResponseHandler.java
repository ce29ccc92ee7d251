/*
 * A Handler on the main looper that turns network events posted from any thread into callbacks on
 * the UI thread. Each trig method posts a coded message, and handleMessage dispatches it to the
 * matching on method. When that method returns false, the event is re-posted to childHandler, so
 * handlers form a chain in which each one can claim or pass on an event. The isCanceled flag is
 * shared across all of this: once it is set, every queued or later message is ignored. Failure
 * status 20104 also triggers an account reset.
 */
package com.solnovio.ttt.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.Log;

public abstract class UiSafeHttpResponseHandler extends Handler implements IHttpResponseHandler {
    public Context context;
    
    
    public Context getContext(){
        return context;
    }
    
    public UiSafeHttpResponseHandler(Context context) {
        // Binding to the main looper makes handleMessage, and so every on callback, run on the UI
        // thread whatever thread calls the trig methods.
        super(context.getMainLooper());
        this.context = context;
    }
    
    /**
     * Next handler in the chain. It receives each event this handler declines by returning false,
     * and null ends the chain.
     */
    public UiSafeHttpResponseHandler childHandler;
    
    public UiSafeHttpResponseHandler(Context context, UiSafeHttpResponseHandler childHandler) {
        super(context.getMainLooper());
        this.context = context;
        this.childHandler = childHandler;
    }
    
    /**
     * Once true, handleMessage drops every message, including ones already in the queue.
     */
    private boolean isCanceled = false;
    
    @Override
    public void cancelTask() {
        // The flag is set before the failure message is posted.
        isCanceled = true;
        trigFailure(ERR_USER_CANCELED, "已取消");
    }
    
    public boolean  isCanceled() {
        return isCanceled;
    }

    public abstract boolean onSuccess(byte[] resBody);

    /**
     * By default this asks the child's onStart directly and returns its answer. A false answer
     * makes handleMessage also post a start message to the child.
     */
    public boolean onStart() {
        return childHandler != null? childHandler.onStart() : false;
    }

    /**
     * Returning false by default sends every failure on to the child handler.
     */
    public boolean onFailure(int statusCode, String errorInfo) {
        return false;
    }

    public boolean onProgress(long current, long total) {
        return false;
    }
    
    /**
     * handleMessage ignores the return value, so this method cannot stop progress from being
     * forwarded.
     */
    public boolean onProcessData(byte[] data) {
        return false;
    }

    private boolean hasTrigOnStart = false;

    @Override
    public void trigStart() {
        if (!hasTrigOnStart) {

            // Message codes 0x01 start, 0x02 success, 0x03 failure and 0x04 progress must match
            // the cases in handleMessage.
            sendEmptyMessage(0x01);
        }
    }

    @Override
    public void trigSuccess(byte[] resBody) {
        Message msg = obtainMessage(0x02);
        msg.obj = resBody;
        sendMessage(msg);
    }

    @Override
    public void trigFailure(int statusCode, String errorInfo) {
        Message msg = obtainMessage(0x03);
        msg.arg1 = statusCode;
        msg.obj = errorInfo;
        sendMessage(msg);
        
        // This check runs on the calling thread at post time, not through the message queue. The
        // account is reset and the app restarted only when AccountService reports it is authed.
        if (statusCode == 20104) {
            Log.d("//", ">>>>>>>>>>>>>>>>>>> application statusCode:" + statusCode);
            AccountService  accountService= AccountService.getInstance();
            if (accountService.isAuthed()) {
                accountService.showLoginExpiredToask(context);
                accountService.resetAccountInfo(context);
                accountService.restartApp(context);
            }//处理登陆信息过去的问题
        } 
        
    }

    @Override
    public void trigProgress(Long current, Long total, byte[] data) {
        Message msg = obtainMessage(0x04);
        if (data != null) {
            // The array length tells handleMessage whether data is present: 3 elements with data,
            // 2 without.
            msg.obj = new Object[]{current, total, data};
        } else {
            msg.obj = new Object[]{current, total};
        }
        sendMessage(msg);
    }

    @Override
    public void handleMessage(Message msg) {
        // A canceled handler does nothing here, so no callback runs and nothing reaches the child.
        if (!isCanceled()) {
            switch (msg.what) {
                case 0x01:
                    if (!onStart()) {
                        if (childHandler != null) {
                            childHandler.trigStart();
                        }
                    }
                    break;
    
                case 0x02:
                    byte[] resBody = (byte[]) msg.obj;
                    if (!onSuccess(resBody)) {
                        if (childHandler != null) {
                            childHandler.trigSuccess(resBody);
                        }
                    }
                    break;
    
                case 0x03:
                    int statusCode = msg.arg1;
                    String errorInfo = (String) msg.obj;
                    if (!onFailure(statusCode, errorInfo)) {
                        if (childHandler != null) {
                            childHandler.trigFailure(statusCode, errorInfo);
                        }
                    }
                    break;
    
                case 0x04:
                    if (msg.obj != null && msg.obj instanceof Object[]) {
                        Object[] progressArgs = (Object[]) msg.obj;
                        long current = (Long) progressArgs[0];
                        long total = (Long) progressArgs[1];
                        byte[] data = null;
                        // onProgress runs before onProcessData. When a third element exists, the
                        // data is processed whatever onProgress returned, and it is still
                        // forwarded to the child if progress was not handled.
                        boolean progressHandled = onProgress(current, total);
                        if (progressArgs.length == 3) {
                            data = (byte[]) progressArgs[2];
                            onProcessData(data);
                        }
                        if (!progressHandled) {
                            if (childHandler != null) {
                                childHandler.trigProgress(current, total, data);
                            }
                        }
                    }
                    break;
    
                default:
                    // Unknown codes fall back to the default Handler behaviour.
                    super.handleMessage(msg);
                    break;
            }
        }
    }

}
