/*
 * Stand-in for Cloud Firestore's query result (see FirebaseFirestore).
 */
package com.google.firebase.firestore;

import java.util.List;

/**
 * Both getters read the constructor's list directly.
 */
public class QuerySnapshot {
    private final List<DocumentSnapshot> documents;

    QuerySnapshot(List<DocumentSnapshot> documents) {
        this.documents = documents;
    }

    public int size() {
        return documents.size();
    }

    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }
}
