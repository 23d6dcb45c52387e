/*
 * Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore is not served here): the
 * members the app calls, keeping every collection's documents in this process. Its answers are
 * real play-services Tasks, so the app's listeners run as they would against the server.
 */
package com.google.firebase.firestore;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();

    /** Documents by id, per collection name. */
    final Map<String, Map<String, Map<String, Object>>> collections = new LinkedHashMap<>();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }
}
