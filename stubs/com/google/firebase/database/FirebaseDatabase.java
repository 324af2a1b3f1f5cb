// Stand-in for Firebase Realtime Database: no Google service is called; the tree lives in this process's memory and child listeners are told on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    static final Gson gson = new Gson();
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    private static final Map<String, Object> root = new TreeMap<>();
    private static final List<SimpleImmutableEntry<Query, ChildEventListener>> listeners = new ArrayList<>();
    private static long lastKey;

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }

    /** Zero-padded microsecond stamps: unique, and ascending as strings in the order they are made. */
    static synchronized String nextKey() {
        // Keys are 16-digit microsecond counts, not the 20-character push IDs the real database
        // makes. Two calls at 1000 ms give 0000000001000000 and then 0000000001000001.
        lastKey = Math.max(System.currentTimeMillis() * 1000, lastKey + 1);
        return String.format("%016d", lastKey);
    }

    /**
     * Gson gives every number back as a Double, while the real database reports whole numbers as
     * Long.
     */
    static Object toPlain(Object value) {
        return value == null ? null : gson.fromJson(gson.toJsonTree(value), Object.class);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> node(List<String> path, boolean create) {
        Map<String, Object> node = root;
        for (String key : path) {
            Object next = node.get(key);
            if (!(next instanceof Map)) {
                if (!create) return null;
                next = new TreeMap<String, Object>();
                node.put(key, next);
            }
            node = (Map<String, Object>) next;
        }
        return node;
    }

    private static String previousKey(Map<String, Object> node, String key) {
        String previous = null;
        for (String k : node.keySet()) {
            if (k.compareTo(key) < 0 && (previous == null || k.compareTo(previous) > 0)) previous = k;
        }
        return previous;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static synchronized void set(List<String> path, Object value) {
        if (path.isEmpty()) throw new IllegalArgumentException("The root cannot be set");
        List<String> parentPath = path.subList(0, path.size() - 1);
        final String key = path.get(path.size() - 1);
        // Removing a value still creates any missing parents, which stay as empty maps, while the
        // real database keeps no empty nodes.
        Map<String, Object> parent = node(parentPath, true);
        boolean existed = parent.containsKey(key);
        Object plain = toPlain(value);
        final DataSnapshot snapshot = new DataSnapshot(key, existed && plain == null ? parent.get(key) : plain);
        if (plain == null) parent.remove(key);
        else parent.put(key, plain);
        final String previous = previousKey(parent, key);
        for (SimpleImmutableEntry<Query, ChildEventListener> entry : listeners) {
            // Only listeners on the direct parent are told. The real database also sends
            // onChildChanged to listeners on every ancestor, and it keeps a limitToLast window
            // with onChildRemoved.
            if (!entry.getKey().path.equals(parentPath) || !entry.getKey().matches(key)) continue;
            final ChildEventListener listener = entry.getValue();
            if (plain == null) {
                if (existed) post(() -> listener.onChildRemoved(snapshot));
            } else if (existed) {
                post(() -> listener.onChildChanged(snapshot, previous));
            } else {
                post(() -> listener.onChildAdded(snapshot, previous));
            }
        }
    }

    static synchronized void listen(Query query, final ChildEventListener listener) {
        Map<String, Object> node = node(query.path, false);
        List<String> keys = new ArrayList<>();
        if (node != null) {
            for (String key : new TreeMap<>(node).keySet()) {
                if (query.matches(key)) keys.add(key);
            }
        }
        if (query.limit > 0 && keys.size() > query.limit) keys = keys.subList(keys.size() - query.limit, keys.size());
        String previous = null;
        for (String key : keys) {
            final DataSnapshot snapshot = new DataSnapshot(key, node.get(key));
            final String before = previous;
            post(() -> listener.onChildAdded(snapshot, before));
            previous = key;
        }
        listeners.add(new SimpleImmutableEntry<>(query, listener));
    }
}
