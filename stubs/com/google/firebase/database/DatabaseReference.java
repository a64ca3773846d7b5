// Stands in for Firebase Realtime Database's DatabaseReference: a path of the in-process tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, String[] path) {
        super(db, path, null);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, FirebaseDatabase.join(path, pathString));
    }

    public DatabaseReference push() {
        return child(db.pushKey());
    }

    public String getKey() {
        return key();
    }

    /**
     * This task is complete at once; the real one waits for the server to accept the write.
     */
    public Task<Void> setValue(Object value) {
        db.write(path, value);
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        done.setResult(null);
        return done.getTask();
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
