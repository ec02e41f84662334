// Stand-in for the Realm database, written for this project: not Realm itself.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * A query over the stored objects of one class. Field names are the Java field names of the
 * model (an unknown name throws IllegalArgumentException); all conditions must hold.
 */
public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private Comparator<E> order;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /** The named String field contains value (case-sensitive); null never matches. */
    public RealmQuery<E> contains(String fieldName, String value) {
        Field field = Realm.field(clazz, fieldName);
        conditions.add(object -> Realm.read(field, object) instanceof String s && value != null && s.contains(value));
        return this;
    }

    /** The named integer field equals value (or is null when value is null). */
    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        Field field = Realm.field(clazz, fieldName);
        conditions.add(object -> {
            Object fieldValue = Realm.read(field, object);
            return value == null ? fieldValue == null
                    : fieldValue instanceof Number n && n.longValue() == value.longValue();
        });
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        Field field = Realm.field(clazz, fieldName);
        conditions.add(object -> Objects.equals(Realm.read(field, object), value));
        return this;
    }

    /** Conditions are always combined with "and"; this only reads like Realm's query. */
    public RealmQuery<E> and() {
        return this;
    }

    /** Stable sort on the named field's Comparable values; nulls come first when ascending. */
    @SuppressWarnings("unchecked")
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Field field = Realm.field(clazz, fieldName);
        Comparator<E> ascending = Comparator.comparing(
                object -> (Comparable<Object>) Realm.read(field, object),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        order = sortOrder == Sort.DESCENDING ? ascending.reversed() : ascending;
        return this;
    }

    /** The managed objects that match, in store order or sorted. */
    public RealmResults<E> findAll() {
        synchronized (realm) {
            List<E> found = new ArrayList<>();
            for (RealmObject object : realm.table(clazz)) {
                if (conditions.stream().allMatch(condition -> condition.test(object))) {
                    found.add(clazz.cast(object));
                }
            }
            if (order != null) {
                found.sort(order); // List.sort is stable
            }
            return new RealmResults<>(realm, found);
        }
    }

    /** The first object findAll would give, or null. */
    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }
}
