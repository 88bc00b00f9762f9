/*
 * Stand-in for Cloud Firestore's DocumentReference (com.google.firebase.firestore): get, set (with
 * SetOptions.merge()), update and sub-collections, on the in-memory store of the FirebaseFirestore
 * stand-in. As in the library, update fails when the document does not exist.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        synchronized (firestore.documents) {
            Map<String, Object> data = firestore.documents.get(path);
            return Tasks.forResult(new DocumentSnapshot(data == null ? null : copy(data)));
        }
    }

    /** Replaces the document with the fields of data (a Map). */
    public Task<Void> set(Object data) {
        synchronized (firestore.documents) {
            firestore.documents.put(path, apply(new HashMap<String, Object>(), (Map<?, ?>) data));
            return Tasks.forResult(null);
        }
    }

    /** With SetOptions.merge(), writes the fields of data and keeps the document's other fields. */
    public Task<Void> set(Object data, SetOptions options) {
        synchronized (firestore.documents) {
            Map<String, Object> current = firestore.documents.get(path);
            firestore.documents.put(path, apply(current == null ? new HashMap<String, Object>() : current, (Map<?, ?>) data));
            return Tasks.forResult(null);
        }
    }

    /** Writes field, and the further field and value pairs, into the existing document. */
    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<Object, Object> changes = new HashMap<>();
        changes.put(field, value);
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            changes.put(moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        synchronized (firestore.documents) {
            Map<String, Object> current = firestore.documents.get(path);
            if (current == null) {
                return Tasks.forException(new IllegalStateException("NOT_FOUND: No document to update: " + path));
            }
            apply(current, changes);
            return Tasks.forResult(null);
        }
    }

    private static Map<String, Object> apply(Map<String, Object> fields, Map<?, ?> changes) {
        for (Map.Entry<?, ?> change : changes.entrySet()) {
            String name = (String) change.getKey();
            Object value = change.getValue();
            if (value instanceof FieldValue) value = ((FieldValue) value).apply(fields.get(name));
            fields.put(name, stored(value));
        }
        return fields;
    }

    // As the library reads them back: whole numbers as Long, lists as ArrayList.
    private static Object stored(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) list.add(stored(element));
            return list;
        }
        return value;
    }

    private static Map<String, Object> copy(Map<String, Object> fields) {
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> field : fields.entrySet()) copy.put(field.getKey(), stored(field.getValue()));
        return copy;
    }
}
