/*
 * Stand-in for Cloud Firestore's document reference (see FirebaseFirestore).
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * set casts data to a Map, so plain objects, which Firestore accepts, throw here.
 */
public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String id) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    /** Writes the document, replacing one with the same id. */
    public Task<Void> set(Object data) {
        synchronized (firestore) {
            firestore.collections.computeIfAbsent(collectionPath, name -> new LinkedHashMap<>())
                    .put(id, new LinkedHashMap<>((Map<String, Object>) data));
        }
        return Tasks.forResult(null);
    }
}
