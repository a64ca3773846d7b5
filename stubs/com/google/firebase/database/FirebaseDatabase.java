// Stands in for Firebase Realtime Database: one tree of values in this process, seeded from /database.json.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private Object root;
    private long lastPush;
    final List<Query.Registration> registrations = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            try (Reader in = new InputStreamReader(FirebaseDatabase.class.getResourceAsStream("/database.json"), StandardCharsets.UTF_8)) {
                instance.root = node(new Gson().fromJson(in, Map.class));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    /** For tests: the next getInstance() starts again from the seed, with no listeners. */
    public static synchronized void reset() {
        instance = null;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    synchronized Object read(String[] path) {
        Object n = root;
        for (String key : path) n = n instanceof Map ? ((Map<?, ?>) n).get(key) : null;
        return n;
    }

    synchronized void write(String[] path, Object value) {
        root = put(root, path, 0, node(value));
        for (Query.Registration r : registrations) r.update();
    }

    /**
     * Keys here are a dash and a 13-digit millisecond count, raised by at least one per push so
     * they stay unique and in order; real push keys are 20 characters with a random tail, though
     * they also sort by time.
     */
    synchronized String pushKey() {
        lastPush = Math.max(System.currentTimeMillis(), lastPush + 1);
        return String.format("-%013d", lastPush);
    }

    static String[] join(String[] path, String more) {
        String[] added = Arrays.stream(more.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
        String[] out = Arrays.copyOf(path, path.length + added.length);
        System.arraycopy(added, 0, out, path.length, added.length);
        return out;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Only 0 and positive integers of up to six digits sort as numbers here; the real database
     * sorts any 32-bit integer key numerically.
     */
    static boolean isIndex(String key) {
        return key.matches("0|[1-9]\\d{0,5}");
    }

    /** A node's children in the database's key order: small integers first, then the rest. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object node) {
        Map<String, Object> out = new TreeMap<>((a, b) -> isIndex(a) && isIndex(b)
                ? Integer.compare(Integer.parseInt(a), Integer.parseInt(b))
                : isIndex(a) != isIndex(b) ? (isIndex(a) ? -1 : 1) : a.compareTo(b));
        if (node instanceof Map) out.putAll((Map<String, Object>) node);
        return out;
    }

    // Nodes are never changed once stored: a write copies the maps along its path.
    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] path, int i, Object value) {
        if (i == path.length) return value;
        Map<String, Object> map = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = put(map.get(path[i]), path, i + 1, value);
        if (child == null) map.remove(path[i]);
        else map.put(path[i], child);
        return map.isEmpty() ? null : map;
    }

    /** A value as stored: String, Boolean, Long, Double or a map of child nodes; null when empty. */
    private static Object node(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            Number n = (Number) value;
            return n.doubleValue() == n.longValue() ? (Object) n.longValue() : (Object) n.doubleValue();
        }
        Map<String, Object> map = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) putNode(map, e.getKey().toString(), e.getValue());
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) putNode(map, "" + i, list.get(i));
        } else {
            try {
                // Only public instance fields are stored; the real mapper also reads public
                // getters.
                for (Field f : value.getClass().getFields())
                    if (!Modifier.isStatic(f.getModifiers())) putNode(map, f.getName(), f.get(value));
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putNode(Map<String, Object> map, String key, Object value) {
        Object n = node(value);
        if (n != null) map.put(key, n);
    }
}
