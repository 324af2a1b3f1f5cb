// Stand-in for Firebase Realtime Database's Query: children of one node of the in-process tree, ordered by key.
package com.google.firebase.database;

import java.util.List;

public class Query {
    final List<String> path;
    final String endKey;
    final int limit;

    Query(List<String> path, String endKey, int limit) {
        this.path = path;
        this.endKey = endKey;
        this.limit = limit;
    }

    public Query endAt(String value, String key) {
        return new Query(path, key != null ? key : value, limit);
    }

    public Query limitToLast(int limit) {
        return new Query(path, endKey, limit);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.listen(this, listener);
        return listener;
    }

    boolean matches(String key) {
        return endKey == null || key.compareTo(endKey) <= 0;
    }
}
