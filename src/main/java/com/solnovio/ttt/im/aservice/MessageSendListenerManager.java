/*
 * Tracks in-flight message sends in a process-wide list of SendTask entries keyed by chat id, and
 * relays their progress, success and failure to UI callbacks. A sender looks up its task by chatId
 * and calls its notify methods, which forward only while a listener is attached. The listener
 * posts each event to its own Handler, so the callbacks run on the thread that created it. Access
 * to the static list is synchronized on the list itself.
 */
package com.solnovio.ttt.im.aservice;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.solnovio.ttt.im.model.ChatModel;

import java.util.ArrayList;
import java.util.List;

public class MessageSendListenerManager {
    private static List<SendTask> tasks = new ArrayList<SendTask>();
    
    /**
     * Duplicates are not checked, so several tasks can share a chatId; lookups then return the
     * earliest one added.
     */
    public static void addTask(SendTask sendTask) {
        synchronized (tasks) {
            tasks.add(sendTask);
        }
    }
    
    public static boolean removeTask(SendTask sendTask) {
        synchronized (tasks) {
            return tasks.remove(sendTask);
        }
    }
    
    /**
     * This removes the first task for chatId while holding that task's lock, and returns it only
     * if it was still in the list.
     */
    public static SendTask removeTask(long chatId) {
        SendTask sendTask = getTask(chatId);
        if (sendTask != null) {
            synchronized (sendTask) {
                if (removeTask(sendTask))
                    return sendTask;
            }
        }
        
        return null;
    }
    
    public static SendTask getTask(long chatId) {
        synchronized (tasks) {
            for (SendTask task : tasks) {
                if (task.chatId == chatId)
                    return task;
            }
            
            return null;
        }
    }
    
    /**
     * This instance method returns the task only when it has a chat whose deliveryStatus is
     * DSSending, otherwise null.
     */
    public SendTask isSending(long chatId) {
        SendTask task = getTask(chatId);
        if (task != null && task.chat != null) {
            if (task.chat.deliveryStatus == ChatModel.DeliveryStatus.DSSending)
                return task;
        }
        
        return null;
    }
    
    //================
    
    public static class SendTask {
        public long chatId;
        public long current;
        public long total;
        public ChatModel chat;
        private MessageSendListener listener;
        
        public void setListener(MessageSendListener listener) {
            this.listener = listener;
        }
        
        public void clearListener() {
            this.listener = null;
        }
        
        /**
         * With no listener attached, current and total are left unchanged.
         */
        public void notifyProgress(long current, long total) {
            if (listener != null) {
                this.current = current;
                this.total = total;
                listener.notifyProgress(current, total);
            }
        }
        
        public void notifySuceesss() {
            if (listener != null)
                listener.notifySuccess();
        }
        
        public void notifyFailed() {
            if (listener != null)
                listener.notifyFailed();
        }
    }
    
    public static abstract class MessageSendListener {
        public static final int MSG_PROGRESS = 1000;
        public static final int MSG_SUCCESS = 1001;
        public static final int MSG_Failed = 1002;
        public Context context;
        private Handler mHandler;
        
        public MessageSendListener(Context context, ChatModel chat) {
            this.context = context;
            
            // The no-argument Handler binds to the constructing thread's looper, so the listener
            // must be created on a thread that has one.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    // A malformed obj throws inside the try, and the exception is logged instead
                    // of propagating out of the looper.
                    case MSG_PROGRESS: {
                        try {
                            long[] param = (long[]) msg.obj;
                            onProgress(param[0], param[1]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                        
                    case MSG_SUCCESS:
                        onSuccess();
                        break;
                        
                    case MSG_Failed:
                        onFailed();
                        break;
                        
                    default:
                        break;
                    }
                    
                    super.handleMessage(msg);
                }
            };
        }
        
        private long lastNotifyProgress = 0;
        
        /**
         * This can be called from any thread. For example, notifyProgress(512, 2048) later runs
         * onProgress(512, 2048) on the handler's thread.
         */
        public void notifyProgress(long current, long total) {
            Message msg = new Message();
            msg.what = MSG_PROGRESS;
            msg.obj = new long[] { current, total };
            mHandler.sendMessage(msg);
        }
        
        public void notifySuccess() {
            Message msg = mHandler.obtainMessage(MSG_SUCCESS);
            mHandler.sendMessage(msg);           
        }
        
        public void notifyFailed() {
            Message msg = mHandler.obtainMessage(MSG_Failed);
            mHandler.sendMessage(msg);
        }
        
        //==========
        
        public abstract void onProgress(long current, long total);
        public abstract void onSuccess();
        public abstract void onFailed();
    }
}
