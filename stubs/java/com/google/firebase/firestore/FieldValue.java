/*
 * Stand-in for Cloud Firestore's FieldValue (com.google.firebase.firestore): the write-time values
 * serverTimestamp(), arrayUnion() and arrayRemove(), applied by DocumentReference when it writes.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public abstract class FieldValue {
    private FieldValue() {
    }

    /** The new value of a field that held current (null when the field is absent). */
    abstract Object apply(Object current);

    /** The write time. Stored as a java.util.Date; the library reads it back as a Timestamp. */
    public static FieldValue serverTimestamp() {
        return new FieldValue() {
            @Override
            Object apply(Object current) {
                return new Date();
            }
        };
    }

    /** Adds each element not already in the array; a field that is no array becomes one. */
    public static FieldValue arrayUnion(Object... elements) {
        final List<Object> toAdd = Arrays.asList(elements);
        return new FieldValue() {
            @Override
            Object apply(Object current) {
                ArrayList<Object> array = current instanceof List ? new ArrayList<Object>((List<?>) current) : new ArrayList<>();
                for (Object element : toAdd) {
                    if (!array.contains(element)) array.add(element);
                }
                return array;
            }
        };
    }

    /** Removes every instance of each element; a field that is no array becomes an empty one. */
    public static FieldValue arrayRemove(Object... elements) {
        final List<Object> toRemove = Arrays.asList(elements);
        return new FieldValue() {
            @Override
            Object apply(Object current) {
                ArrayList<Object> array = current instanceof List ? new ArrayList<Object>((List<?>) current) : new ArrayList<>();
                array.removeAll(toRemove);
                return array;
            }
        };
    }
}
