/*
 * Stand-in for Firebase Storage (no registry here serves it): files are copied into a folder of
 * this process's temporary directory and handed back as file: URIs.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    final File folder;

    private FirebaseStorage(File folder) {
        this.folder = folder;
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            File folder = new File(System.getProperty("java.io.tmpdir"), "storage-" + System.nanoTime());
            folder.mkdirs();
            instance = new FirebaseStorage(folder);
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
