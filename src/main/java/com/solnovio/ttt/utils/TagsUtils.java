package com.solnovio.ttt.utils;

import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.Tag;

import java.util.ArrayList;
import java.util.List;

public class TagsUtils {

    /**
     * The tags of the given type, in list order. A null list gives null.
     */
    public static List<Tag> filterTagBytType(List<Tag> tags, Const.TagType type) {
        if (tags == null) return null;
        List<Tag> result = new ArrayList<Tag>();
        for (Tag tag : tags) {
            if (tag != null && tag.type == type) {
                result.add(tag);
            }
        }
        return result;
    }
}
