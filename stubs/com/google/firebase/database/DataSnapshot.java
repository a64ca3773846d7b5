// Stands in for Firebase Realtime Database's DataSnapshot: a node of the in-process tree as read.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return node != null;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        for (Map.Entry<String, Object> e : FirebaseDatabase.children(node).entrySet())
            out.add(new DataSnapshot(e.getKey(), e.getValue()));
        return out;
    }

    /** String, Long, Double, Boolean, HashMap, or ArrayList (with null holes) when all keys are small integers. */
    public Object getValue() {
        return plain(node);
    }

    /** Fills the public fields of a new valueType from the children of the same names. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        try {
            return (T) convert(node, valueType);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + getValue() + " }";
    }

    private static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> children = FirebaseDatabase.children(node);
        boolean indexed = true;
        for (String k : children.keySet()) indexed &= FirebaseDatabase.isIndex(k);
        // Here any node whose keys are all small integers becomes a list, however sparse; the real
        // database gives a list only when most indexes up to the highest are filled.
        if (indexed) {
            ArrayList<Object> list = new ArrayList<>();
            for (Map.Entry<String, Object> e : children.entrySet()) {
                while (list.size() < Integer.parseInt(e.getKey())) list.add(null);
                list.add(plain(e.getValue()));
            }
            return list;
        }
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : children.entrySet()) map.put(e.getKey(), plain(e.getValue()));
        return map;
    }

    private static Object convert(Object node, Type type) throws ReflectiveOperationException {
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
        if (node == null || raw == Object.class) return plain(node);
        if (node instanceof Number) {
            Number n = (Number) node;
            if (raw == int.class || raw == Integer.class) return n.intValue();
            if (raw == long.class || raw == Long.class) return n.longValue();
            if (raw == double.class || raw == Double.class) return n.doubleValue();
        }
        if (raw == boolean.class || !(node instanceof Map) && raw.isInstance(node)) return node;
        Map<String, Object> children = FirebaseDatabase.children(node);
        if (raw.isAssignableFrom(ArrayList.class)) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object child : children.values()) list.add(convert(child, args == null ? Object.class : args[0]));
            return list;
        }
        if (raw.isAssignableFrom(HashMap.class)) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> e : children.entrySet())
                map.put(e.getKey(), convert(e.getValue(), args == null ? Object.class : args[1]));
            return map;
        }
        // Only public fields are filled here; the real mapper also fills bean properties through
        // public setters.
        Object bean = raw.getDeclaredConstructor().newInstance();
        for (Map.Entry<String, Object> e : children.entrySet()) {
            Field f;
            try {
                f = raw.getField(e.getKey());
            } catch (NoSuchFieldException missing) {
                continue;
            }
            f.set(bean, convert(e.getValue(), f.getGenericType()));
        }
        return bean;
    }
}
