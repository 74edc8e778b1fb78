/*
 * Stand-in for the Cloud Firestore client (com.google.firebase.firestore), a cloud service that is
 * not had here: only the members that the app calls. Collections are kept in memory for the
 * process, and each added entry is also written to the Android log under the tag "Firestore".
 */
package com.google.firebase.firestore;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private final Map<String, CollectionReference> mCollections = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public synchronized CollectionReference collection(String name) {
        CollectionReference collection = mCollections.get(name);
        if (collection == null) {
            collection = new CollectionReference(name);
            mCollections.put(name, collection);
        }
        return collection;
    }

    public static class CollectionReference {
        private final String mName;
        private final List<Map<String, Object>> mEntries = new ArrayList<>();

        CollectionReference(String name) {
            mName = name;
        }

        public synchronized void add(Map<String, Object> data) {
            mEntries.add(new HashMap<>(data));
            Log.i("Firestore", mName + " " + data);
        }
    }
}
