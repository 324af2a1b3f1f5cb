// Stand-in for Firebase Realtime Database's DataSnapshot: a copy of one child of the in-process tree, mapped to classes with Gson.
package com.google.firebase.database;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = FirebaseDatabase.toPlain(value);
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> valueType) {
        return FirebaseDatabase.gson.fromJson(FirebaseDatabase.gson.toJsonTree(value), valueType);
    }
}
