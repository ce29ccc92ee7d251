/*
 * Type 2 topic holding StartupSucceed records and timeline entries. The constructor presets type,
 * which Gson overwrites when the JSON supplies one.
 */
package com.solnovio.ttt.model.topic;

import com.solnovio.ttt.model.StartupSucceed;

import java.util.List;

/**
 * type 2类型 融中项目列表
 */
public class TopicStartupSucceeds extends BaseTopic {

    public List<StartupSucceed> data;
    public List<TimeLine> timeline;

    public TopicStartupSucceeds() {
        type = 2;
    }

    // 融中项目列表 时间线
    public static class TimeLine {
        public String time;
        public String note;
    }
}
