// Stand-in for the Realm database, written for this project: not Realm itself.
package io.realm;

import java.util.AbstractList;
import java.util.List;

/**
 * The objects a query found, in order, taken when the query ran. They are the stored (managed)
 * instances, so a setter called on one inside a transaction changes the store.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Realm realm;
    private final List<E> objects;

    RealmResults(Realm realm, List<E> objects) {
        this.realm = realm;
        this.objects = objects;
    }

    @Override
    public E get(int index) {
        return objects.get(index);
    }

    @Override
    public int size() {
        return objects.size();
    }

    /** Removes these objects from the store; the results are empty afterwards. */
    public boolean deleteAllFromRealm() {
        boolean any = !objects.isEmpty();
        realm.delete(objects);
        objects.clear();
        return any;
    }
}
