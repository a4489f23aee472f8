/*
 * Stand-in for the Firebase Realtime Database (no registry here serves it): one in-memory tree per
 * database URL, kept for as long as the process runs. Writes change the tree at once; listeners
 * are called on the main thread after the call that asked for them has returned.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static final Map<String, FirebaseDatabase> instances = new HashMap<>();

    private final Map<String, Object> root = new HashMap<>();
    private final List<Object[]> valueListeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseDatabase getInstance(String url) {
        FirebaseDatabase db = instances.get(url);
        if (db == null) {
            db = new FirebaseDatabase();
            instances.put(url, db);
        }
        return db;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Sets every path of the map to its value (null removes), then tells the listeners once. */
    synchronized void write(List<String> at, Map<List<String>, Object> changes) {
        for (Map.Entry<List<String>, Object> change : changes.entrySet()) {
            put(change.getKey(), DataSnapshot.stored(change.getValue()));
        }
        for (Object[] entry : valueListeners) {
            List<String> path = ((Query) entry[0]).path;
            if (startsWith(path, at) || startsWith(at, path)) {
                deliver((Query) entry[0], (ValueEventListener) entry[1]);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void put(List<String> path, Object value) {
        if (path.isEmpty()) {
            root.clear();
            if (value instanceof Map) {
                root.putAll((Map<String, Object>) value);
            }
            return;
        }
        List<Map<String, Object>> parents = new ArrayList<>();
        Map<String, Object> node = root;
        for (String key : path.subList(0, path.size() - 1)) {
            parents.add(node);
            Object next = node.get(key);
            if (!(next instanceof Map)) {
                if (value == null) {
                    return;
                }
                next = new HashMap<String, Object>();
                node.put(key, next);
            }
            node = (Map<String, Object>) next;
        }
        String last = path.get(path.size() - 1);
        if (value == null) {
            node.remove(last);
        } else {
            node.put(last, value);
        }
        // An emptied node is no longer stored, as in the real service.
        for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
            node = parents.get(i);
            node.remove(path.get(i));
        }
    }

    synchronized void listen(Query query, ValueEventListener listener, boolean keep) {
        if (keep) {
            valueListeners.add(new Object[]{query, listener});
        }
        deliver(query, listener);
    }

    /** The listener hears no further changes. */
    synchronized void unlisten(ValueEventListener listener) {
        valueListeners.removeIf(entry -> entry[1] == listener);
    }

    private void deliver(Query query, ValueEventListener listener) {
        mainHandler.post(() -> listener.onDataChange(query.snapshot()));
    }

    private static boolean startsWith(List<String> path, List<String> prefix) {
        return path.size() >= prefix.size() && path.subList(0, prefix.size()).equals(prefix);
    }
}
