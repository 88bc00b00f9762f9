/*
 * Stand-in for Cloud Firestore's DocumentSnapshot (com.google.firebase.firestore): a copy of one
 * document of the in-memory store, or of its absence, as read by DocumentReference.get().
 */
package com.google.firebase.firestore;

import java.util.Date;
import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    /** The field's value, or null when the field or the document is absent. */
    public Object get(String field) {
        return data == null ? null : data.get(field);
    }

    public <T> T get(String field, Class<T> valueType) {
        return valueType.cast(get(field));
    }

    public Double getDouble(String field) {
        Number value = (Number) get(field);
        return value == null ? null : value.doubleValue();
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }
}
