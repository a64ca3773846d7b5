// Stands in for Firebase Realtime Database's Query: reads and listeners at one path of the in-process tree.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseDatabase db;
    final String[] path;
    private final Object equalTo;

    Query(FirebaseDatabase db, String[] path, Object equalTo) {
        this.db = db;
        this.path = path;
        this.equalTo = equalTo;
    }

    /**
     * This does nothing here, so equalTo always compares child values; the real query compares by
     * whichever ordering was chosen.
     */
    public Query orderByValue() {
        return this;
    }

    public Query equalTo(String value) {
        return new Query(db, path, value);
    }

    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        listen(listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        listen(listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(key(), read());
        FirebaseDatabase.post(() -> listener.onDataChange(snapshot));
    }

    public void removeEventListener(ValueEventListener listener) {
        remove(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        remove(listener);
    }

    String key() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    private Object read() {
        Object node = db.read(path);
        if (equalTo == null) return node;
        Map<String, Object> matching = new HashMap<>();
        for (Map.Entry<String, Object> e : FirebaseDatabase.children(node).entrySet())
            if (equalTo.equals(e.getValue())) matching.put(e.getKey(), e.getValue());
        return matching.isEmpty() ? null : matching;
    }

    private void listen(Object listener) {
        synchronized (db) {
            final Registration r = new Registration(listener);
            db.registrations.add(r);
            final Object now = r.last;
            FirebaseDatabase.post(() -> r.deliver(null, now));
        }
    }

    private void remove(Object listener) {
        synchronized (db) {
            for (Registration r : db.registrations) if (r.listener == listener) r.removed = true;
            db.registrations.removeIf(r -> r.removed);
        }
    }

    final class Registration {
        final Object listener;
        Object last = read();
        volatile boolean removed;

        Registration(Object listener) {
            this.listener = listener;
        }

        /** Called under the database lock after each write. */
        void update() {
            final Object old = last, now = read();
            if (Objects.equals(old, now)) return;
            last = now;
            FirebaseDatabase.post(() -> deliver(old, now));
        }

        void deliver(Object old, Object now) {
            if (removed) return;
            if (listener instanceof ValueEventListener) {
                ((ValueEventListener) listener).onDataChange(new DataSnapshot(key(), now));
                return;
            }
            // onChildMoved and onCancelled are never called here; the real database calls them
            // when a child changes place in the ordering or a listen is refused.
            ChildEventListener l = (ChildEventListener) listener;
            Map<String, Object> before = FirebaseDatabase.children(old), after = FirebaseDatabase.children(now);
            String previous = null;
            for (Map.Entry<String, Object> e : after.entrySet()) {
                if (!before.containsKey(e.getKey()))
                    l.onChildAdded(new DataSnapshot(e.getKey(), e.getValue()), previous);
                else if (!before.get(e.getKey()).equals(e.getValue()))
                    l.onChildChanged(new DataSnapshot(e.getKey(), e.getValue()), previous);
                previous = e.getKey();
            }
            for (Map.Entry<String, Object> e : before.entrySet())
                if (!after.containsKey(e.getKey())) l.onChildRemoved(new DataSnapshot(e.getKey(), e.getValue()));
        }
    }
}
