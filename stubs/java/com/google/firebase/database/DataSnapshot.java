// Stand-in for the Firebase Realtime Database client: an unchanging copy of a node.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** Null when absent, a Map for a node; numbers come back as Long or Double. */
    public Object getValue() {
        return FirebaseDatabase.normalize(value);
    }

    public DataSnapshot child(String path) {
        List<String> keys = FirebaseDatabase.append(new ArrayList<String>(), path);
        String last = keys.isEmpty() ? key : keys.get(keys.size() - 1);
        return new DataSnapshot(last, FirebaseDatabase.find(value, keys));
    }

    public boolean hasChild(String path) {
        return child(path).value != null;
    }

    /** The children in key order; none for a leaf or an absent node. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                children.add(new DataSnapshot(e.getKey(), e.getValue()));
            }
        }
        return children;
    }
}
