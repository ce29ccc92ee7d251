/*
 * Parses a JSON array of topics into typed topic objects, choosing the Gson target class from each
 * element's integer type field. Types 1, 2 and 3 map to TopicStartups, TopicStartupSucceeds and
 * TopicInvestEvent; types 4, 5, 6, 11 and 12 all map to TopicImageLink. Elements with no type
 * field or an unlisted type are dropped without notice, so the result may be shorter than the
 * input.
 */
package com.solnovio.ttt.model.topic;

import com.solnovio.ttt.utils.GSONUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class BaseTopic {

    // 1.创业项目列表
    // 2.融中项目列表
    // 3.跟投事件
    // 4.图片
    // 5.scheme链接
    // 6.图文
    // 11.小鲸加群指南
    // 12.视频直播
    public Integer type;

    public String name;
    public String desc;
    public Long id;
    public long since;

    /**
     * 将json格式的topics解析成topic集合
     *
     * @param topics json格式的topics
     * @return List<BaseTopic>
     */
    public static List<BaseTopic> fromJson(JsonArray topics) {
        // Returns null for a null argument, but an empty list for an empty array, so callers must
        // handle both.
        if (topics == null || topics.isJsonNull()) {
            return null;
        }
        List<BaseTopic> list = new ArrayList<BaseTopic>();
        if (topics.size() == 0) return list;
        for (int i = 0; i < topics.size(); i++) {
            // getAsJsonObject throws if an element is not a JSON object, so one such element
            // aborts the whole parse.
            JsonObject jsonTopic = topics.get(i).getAsJsonObject();
            if (!jsonTopic.has("type")) {
                continue;
            }
            int type = jsonTopic.get("type").getAsInt();
            switch (type) {
                case 1:
                    TopicStartups topicStartups = GSONUtil.getGsonInstence().fromJson(jsonTopic, TopicStartups.class);
                    list.add(topicStartups);
                    break;
                case 2:
                    TopicStartupSucceeds topicStartupSucceeds = GSONUtil.getGsonInstence().fromJson(jsonTopic, TopicStartupSucceeds.class);
                    list.add(topicStartupSucceeds);
                    break;
                case 3:
                    TopicInvestEvent topicInvestEvent = GSONUtil.getGsonInstence().fromJson(jsonTopic, TopicInvestEvent.class);
                    list.add(topicInvestEvent);
                    break;
                // These five types share one class; the type field read from JSON keeps them
                // apart.
                case 4:
                case 5:
                case 6:
                case 11: // 小鲸加群指南
                case 12: // 视频直播
                    TopicImageLink imageLink = GSONUtil.getGsonInstence().fromJson(jsonTopic, TopicImageLink.class);
                    list.add(imageLink);
                    break;
            }
        }
        return list;

    }
}
