// Stand-in for the Realm database, written for this project: not Realm itself.
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.*;

/**
 * An in-memory object store kept in a JSON file, in place of Realm's native database.
 *
 * The store holds the model instances themselves (the "managed" objects) per class, in insertion
 * order: queries return those instances, so setters called on them change the store. Every commit
 * writes the whole store to the file named by the configuration in the app's files dir, and each
 * getInstance reads it back. Every call synchronizes on the Realm instance, so worker threads may
 * use it; unlike Realm, the instance is not confined to the thread that opened it. Transactions
 * are not isolated from other threads: writes go to the store at once and a commit saves them.
 */
public class Realm {
    private static final Gson GSON = new GsonBuilder()
            .serializeNulls()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong()))
            .create();

    private static volatile Context applicationContext;

    private final RealmConfiguration configuration;
    private final File file;
    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private long version;

    /** The body of executeTransaction. */
    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmConfiguration configuration, File file) {
        this.configuration = configuration;
        this.file = file;
    }

    public static void init(Context context) {
        Context application = context.getApplicationContext();
        applicationContext = application != null ? application : context;
    }

    /**
     * Opens the store saved under the configured name, or a new empty one. A stored schema version
     * older than the configured one runs the configuration's migration first.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (applicationContext == null) {
            throw new IllegalStateException("Call Realm.init(Context) before getInstance");
        }
        Realm realm = new Realm(configuration, new File(applicationContext.getFilesDir(), configuration.getRealmFileName()));
        realm.open();
        return realm;
    }

    private synchronized void open() {
        long configured = configuration.getSchemaVersion();
        if (!file.exists()) {
            version = configured;
            save();
            return;
        }
        load();
        if (version > configured) {
            throw new IllegalArgumentException("Provided schema version " + configured
                    + " is less than last set version " + version + ".");
        }
        if (version < configured) {
            if (configuration.getMigration() != null) {
                configuration.getMigration().migrate(new DynamicRealm(), version, configured);
            }
            version = configured;
            save();
        }
    }

    /** The schema version of the store. */
    public synchronized long getVersion() {
        return version;
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** Detached deep copies of the given objects. */
    public synchronized <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(deepCopy(object));
        }
        return copies;
    }

    /** A detached deep copy of the given object. */
    public synchronized <E extends RealmObject> E copyFromRealm(E object) {
        return deepCopy(object);
    }

    /**
     * Stores a deep copy of the object, or copies its fields into the stored object with the same
     * @PrimaryKey value; returns the stored object. The given object stays detached.
     */
    @SuppressWarnings("unchecked")
    public synchronized <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        Field key = primaryKey(object.getClass());
        List<RealmObject> table = tables.computeIfAbsent(object.getClass(), c -> new ArrayList<>());
        for (RealmObject stored : table) {
            if (Objects.equals(read(key, stored), read(key, object))) {
                if (stored != object) {
                    copyFields(object, stored);
                }
                return (E) stored;
            }
        }
        E copy = deepCopy(object);
        table.add(copy);
        return copy;
    }

    /**
     * Runs the body and commits. If the body throws, the store is put back as it was before (the
     * stored objects get their old field values back) and the exception is rethrown.
     */
    public synchronized void executeTransaction(Transaction transaction) {
        Map<Class<?>, List<RealmObject>> lists = new LinkedHashMap<>();
        Map<RealmObject, RealmObject> copies = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet()) {
            lists.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            for (RealmObject object : entry.getValue()) {
                copies.put(object, deepCopy(object));
            }
        }
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable failure) {
            tables.clear();
            tables.putAll(lists);
            copies.forEach((object, copy) -> copyFields(copy, object));
            throw failure;
        }
    }

    /** Nothing to do: writes go to the store at once, and commitTransaction saves them. */
    public void beginTransaction() {
    }

    /** Writes the store to its file. */
    public synchronized void commitTransaction() {
        save();
    }

    /** Removes every object of every class. */
    public synchronized void deleteAll() {
        tables.clear();
    }

    // ---- used by RealmQuery (which holds the lock) and RealmResults ----

    List<RealmObject> table(Class<?> clazz) {
        return tables.getOrDefault(clazz, Collections.emptyList());
    }

    synchronized void delete(Collection<? extends RealmObject> objects) {
        Set<RealmObject> doomed = Collections.newSetFromMap(new IdentityHashMap<>());
        doomed.addAll(objects);
        for (List<RealmObject> table : tables.values()) {
            table.removeIf(doomed::contains);
        }
    }

    // ---- the file: {"schemaVersion": n, "classes": {"<class name>": [objects...]}} ----

    private void save() {
        JsonObject classes = new JsonObject();
        for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet()) {
            JsonArray objects = new JsonArray();
            for (RealmObject object : entry.getValue()) {
                objects.add(GSON.toJsonTree(object, object.getClass()));
            }
            classes.add(entry.getKey().getName(), objects);
        }
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", version);
        root.add("classes", classes);
        try {
            file.getAbsoluteFile().getParentFile().mkdirs();
            File temporary = new File(file.getPath() + ".tmp");
            Files.write(temporary.toPath(), GSON.toJson(root).getBytes(StandardCharsets.UTF_8));
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file, e);
        }
    }

    private void load() {
        JsonObject root;
        try {
            root = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + file, e);
        }
        version = root.get("schemaVersion").getAsLong();
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("classes").entrySet()) {
            Class<?> clazz;
            try {
                clazz = Class.forName(entry.getKey());
            } catch (ClassNotFoundException e) {
                continue; // a class the app no longer has
            }
            List<RealmObject> table = new ArrayList<>();
            for (JsonElement object : entry.getValue().getAsJsonArray()) {
                table.add((RealmObject) GSON.fromJson(object, clazz));
            }
            tables.put(clazz, table);
        }
    }

    // ---- reflection over the models' fields ----

    /** The non-static, non-transient fields of the class and its superclasses below RealmObject. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + clazz.getSimpleName());
    }

    @SuppressWarnings("unchecked")
    static <E> E deepCopy(E object) {
        try {
            Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            E copy = (E) constructor.newInstance();
            copyFields(object, copy);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot copy " + object.getClass().getName(), e);
        }
    }

    /** Sets each field of target to a deep copy of the same field of source. */
    private static void copyFields(Object source, Object target) {
        try {
            for (Field field : fields(source.getClass())) {
                field.set(target, copyValue(field.get(source)));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object copyValue(Object value) {
        if (value instanceof RealmObject) {
            return deepCopy(value);
        }
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object element : (RealmList<?>) value) {
                list.add(copyValue(element));
            }
            return list;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }
}
