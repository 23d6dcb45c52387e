/*
 * Stand-in for Cloud Firestore's collection reference (see FirebaseFirestore).
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike Cloud Firestore, which orders a collection's documents by id, get here keeps first-write
 * order and returns an already completed task.
 */
public class CollectionReference {
    private final FirebaseFirestore firestore;
    private final String path;

    CollectionReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, path, documentPath);
    }

    /** The collection's documents as they stand now, in the order they were first written. */
    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> documents = new ArrayList<>();
        synchronized (firestore) {
            Map<String, Map<String, Object>> collection = firestore.collections.get(path);
            if (collection != null)
                for (Map.Entry<String, Map<String, Object>> document : collection.entrySet())
                    documents.add(new DocumentSnapshot(document.getKey(), new LinkedHashMap<>(document.getValue())));
        }
        return Tasks.forResult(new QuerySnapshot(documents));
    }
}
