// Stand-in for the Firebase Realtime Database client: an in-memory tree store.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One tree for the whole process. A node is a Map (key -> node or leaf) and a leaf is a Boolean,
 * Long, Double or String. Nodes are never changed once stored: a write copies the maps along its
 * path, so snapshots can share them. Empty nodes do not exist.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    /** Keys that are 32-bit integers come first in numeric order, then the rest by text. */
    private static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a);
            Integer y = asInt(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            if (x != null || y != null) {
                return x != null ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    synchronized void write(List<String> path, Object value) {
        Object oldRoot = root;
        if (value instanceof ServerValue.Increment) {
            Object old = find(root, path);
            value = (old instanceof Long ? (Long) old : 0L) + ((ServerValue.Increment) value).delta;
        }
        root = replace(root, path, 0, normalize(value));
        for (Registration r : registrations) {
            Object now = find(root, r.path);
            Object before = find(oldRoot, r.path);
            if (now == null ? before != null : !now.equals(before)) {
                deliver(r, now);
            }
        }
    }

    synchronized void addListener(List<String> path, ValueEventListener listener) {
        Registration r = new Registration(path, listener);
        registrations.add(r);
        deliver(r, find(root, path));
    }

    synchronized void removeListener(List<String> path, ValueEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if (r.listener == listener && r.path.equals(path)) {
                registrations.remove(i);
            }
        }
    }

    private synchronized boolean isRegistered(Registration r) {
        return registrations.contains(r);
    }

    /** Posts the value on the main looper; a listener removed in the meantime is skipped. */
    private void deliver(final Registration r, Object value) {
        String key = r.path.isEmpty() ? null : r.path.get(r.path.size() - 1);
        final DataSnapshot snapshot = new DataSnapshot(key, value);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isRegistered(r)) {
                    r.listener.onDataChange(snapshot);
                }
            }
        });
    }

    private static Object replace(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        Map<String, Object> map = newNode();
        if (node instanceof Map) {
            map.putAll((Map<String, Object>) node);
        }
        String key = path.get(i);
        Object child = replace(map.get(key), path, i + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    static Object find(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    /**
     * Copies a value into the stored form: Maps become sorted nodes without empty entries, whole
     * numbers become Long, other numbers Double. Also used to hand out copies from snapshots.
     */
    static Object normalize(Object value) {
        if (value == null || value instanceof Boolean || value instanceof String || value instanceof Long) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < Long.MAX_VALUE) {
                return (long) d;
            }
            return d;
        }
        if (value instanceof Map) {
            Map<String, Object> map = newNode();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(e.getValue());
                if (child != null) {
                    map.put(String.valueOf(e.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        throw new IllegalArgumentException("Cannot store a value of " + value.getClass());
    }

    static Map<String, Object> newNode() {
        return new TreeMap<>(KEY_ORDER);
    }

    /** Splits a child path such as "a/b" into its keys. */
    static List<String> append(List<String> path, String child) {
        List<String> result = new ArrayList<>(path);
        for (String key : child.split("/")) {
            if (!key.isEmpty()) {
                result.add(key);
            }
        }
        return result;
    }

    private static Integer asInt(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static class Registration {
        final List<String> path;
        final ValueEventListener listener;

        Registration(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
