/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), which no registry here serves: a
 * small document store held in memory for the life of the process. It starts empty; a read gives
 * what was written. Results come back as play-services-tasks Tasks that are already complete, so
 * listeners run on their executor (the main looper when none is given).
 */
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    // Document path ("Collection/doc/Sub/doc") to its fields; guarded by itself.
    final Map<String, Map<String, Object>> documents = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }
}
