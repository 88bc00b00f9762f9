/*
 * Stand-in for Cloud Firestore's SetOptions (com.google.firebase.firestore): only merge(), which
 * makes set() change the given fields and keep the others.
 */
package com.google.firebase.firestore;

public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
