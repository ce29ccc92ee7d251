/*
 * Type 1 topic wrapping a startup list; the constructor presets type for instances built in code.
 */
package com.solnovio.ttt.model.topic;

import com.solnovio.ttt.model.Startup;

import java.util.List;

/**
 * type 1类型 创业项目列表
 */
public class TopicStartups extends BaseTopic {

    public List<Startup> data;

    public TopicStartups() {
        type = 1;
    }

}
