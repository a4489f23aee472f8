/* Stand-in for the Firebase Realtime Database's query; see FirebaseDatabase. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * orderByChild reads only a direct child key, where the library also follows nested paths such as
 * a/b; equalTo takes only a String, where the library also takes boolean and double values.
 */
public class Query {

    final FirebaseDatabase db;
    final List<String> path;
    final String orderKey;
    final boolean filtered;
    final Object equalValue;

    Query(FirebaseDatabase db, List<String> path, String orderKey, boolean filtered, Object equalValue) {
        this.db = db;
        this.path = path;
        this.orderKey = orderKey;
        this.filtered = filtered;
        this.equalValue = equalValue;
    }

    public Query orderByChild(String key) {
        return new Query(db, path, key, false, null);
    }

    public Query equalTo(String value) {
        return new Query(db, path, orderKey, true, value);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(this, listener, false);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener, true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(listener);
    }

    DataSnapshot snapshot() {
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        Object value = DataSnapshot.ordered(db.read(path));
        if (orderKey == null || !(value instanceof Map)) {
            return new DataSnapshot(key, value);
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) value).entrySet());
        children.sort((a, b) -> DataSnapshot.compareValues(childValue(a.getValue()), childValue(b.getValue())));
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            Object ordered = childValue(child.getValue());
            if (!filtered || DataSnapshot.compareValues(ordered, DataSnapshot.stored(equalValue)) == 0) {
                result.put(child.getKey(), child.getValue());
            }
        }
        return new DataSnapshot(key, result.isEmpty() ? null : result);
    }

    private Object childValue(Object child) {
        return child instanceof Map ? ((Map<?, ?>) child).get(orderKey) : null;
    }
}
