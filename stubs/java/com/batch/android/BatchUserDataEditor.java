// Stand-in for the Batch push SDK's user data editor, not the real SDK: it collects tag changes and
// hands them to Batch.User on save().
package com.batch.android;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class BatchUserDataEditor {
    private final Set<String> cleared = new LinkedHashSet<>();
    private final Map<String, Set<String>> added = new HashMap<>();

    BatchUserDataEditor() {
    }

    public BatchUserDataEditor clearTagCollection(String collection) {
        cleared.add(collection);
        added.remove(collection);
        return this;
    }

    public BatchUserDataEditor addTag(String collection, String tag) {
        Set<String> tags = added.get(collection);
        if (tags == null) added.put(collection, tags = new HashSet<>());
        tags.add(tag);
        return this;
    }

    public void save() {
        Batch.User.apply(cleared, added);
        cleared.clear();
        added.clear();
    }
}
