// Stand-in for Realm (io.realm.Realm): keeps model objects in one serialized file
// (filesDir/default.realm), one row per class and primary key value.
package io.realm;

import android.content.Context;
import android.util.Log;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    // Absolute file path -> store shared by every instance on that file.
    private static final Map<String, Store> STORES = new HashMap<>();

    // Class name -> (primary key value -> (field name -> value)), rows in insertion order.
    private static class Store
            extends HashMap<String, LinkedHashMap<Object, HashMap<String, Object>>> {
        private static final long serialVersionUID = 1L;
    }

    private final File file;
    private final Store store;
    private boolean inTransaction;
    private boolean closed;

    private Realm(File file, Store store) {
        this.file = file;
        this.store = store;
    }

    public static Realm getInstance(Context context) {
        File file = new File(context.getFilesDir(), "default.realm");
        synchronized (STORES) {
            Store store = STORES.get(file.getAbsolutePath());
            if (store == null) {
                store = new Store();
                if (file.exists()) {
                    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                        store = (Store) in.readObject();
                    } catch (IOException | ClassNotFoundException | ClassCastException e) {
                        Log.w("Realm", "Could not read " + file + ", starting empty", e);
                    }
                }
                STORES.put(file.getAbsolutePath(), store);
            }
            return new Realm(file, store);
        }
    }

    /**
     * Returns unmanaged copies rebuilt by fromRow, a snapshot taken at the time of the call,
     * unlike Realm, whose results are live and hold managed objects.
     */
    public <E extends RealmObject> RealmResults<E> allObjects(Class<E> clazz) {
        checkOpen();
        List<E> result = new ArrayList<>();
        synchronized (store) {
            LinkedHashMap<Object, HashMap<String, Object>> rows = store.get(clazz.getName());
            if (rows != null) {
                for (HashMap<String, Object> row : rows.values()) {
                    result.add(fromRow(clazz, row));
                }
            }
        }
        return new RealmResults<>(result);
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        inTransaction = true;
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException(
                    "Changing Realm data can only be done from inside a transaction");
        }
        HashMap<String, Object> row = new HashMap<>();
        Field keyField = null;
        try {
            for (Field field : fields(object.getClass())) {
                row.put(field.getName(), field.get(object));
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    keyField = field;
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (keyField == null) {
            throw new IllegalArgumentException(
                    object.getClass().getName() + " has no @PrimaryKey field");
        }
        synchronized (store) {
            String name = object.getClass().getName();
            LinkedHashMap<Object, HashMap<String, Object>> rows = store.get(name);
            if (rows == null) {
                rows = new LinkedHashMap<>();
                store.put(name, rows);
            }
            // The row enters the shared store at once, so other instances see it before commit,
            // while Realm shows writes to other instances only after commit; the passed object is
            // returned rather than a managed copy.
            rows.put(row.get(keyField.getName()), row);
        }
        return object;
    }

    public void commitTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Can't commit a non-existing write transaction");
        }
        inTransaction = false;
        synchronized (store) {
            // Written to a temporary file first, so a failed write keeps the previous file.
            File tmp = new File(file.getPath() + ".tmp");
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
                out.writeObject(store);
            } catch (IOException e) {
                throw new IllegalStateException("Could not save " + file, e);
            }
            if (!tmp.renameTo(file)) {
                throw new IllegalStateException("Could not replace " + file);
            }
        }
    }

    /**
     * Only marks this instance closed, while Realm counts open instances per thread and frees
     * their resources when the last one closes.
     */
    public void close() {
        closed = true;
        inTransaction = false;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    // A fresh unmanaged object holding the row's values.
    private static <E extends RealmObject> E fromRow(Class<E> clazz, Map<String, Object> row) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            for (Field field : fields(clazz)) {
                if (row.containsKey(field.getName())) {
                    field.set(object, row.get(field.getName()));
                }
            }
            return object;
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException
                | NoSuchMethodException e) {
            throw new IllegalStateException("Could not rebuild a " + clazz.getName(), e);
        }
    }

    // Declared instance fields of the model class and its superclasses below RealmObject.
    private static List<Field> fields(Class<?> clazz) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class && c != Object.class;
                c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    result.add(field);
                }
            }
        }
        return result;
    }
}
