/*
 * Receives a list of chat messages together with an unread count.
 */
package com.solnovio.ttt.view.base;

import com.solnovio.ttt.im.model.ChatModel;

import java.util.List;

/**
 * 提供设置消息到这接口
 */
public interface IChatMessageView {

	void setMessage(List<ChatModel> messages, int unread);
}
