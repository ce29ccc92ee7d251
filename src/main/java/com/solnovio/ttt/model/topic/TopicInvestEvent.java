/*
 * Type 3 topic linking a startup, a user and a note.
 */
package com.solnovio.ttt.model.topic;

import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.User;

/**
 * 跟投事件
 */
public class TopicInvestEvent extends BaseTopic {

    public Startup startup;
    public User user;
    public String note;
}
