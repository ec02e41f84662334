// Stand-in for the Realm database, written for this project: not Realm itself.
package io.realm;

import java.util.ArrayList;

/** A list field of a model; stored and copied as part of the object that holds it. */
public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
    }

    /** The first element; throws IndexOutOfBoundsException when the list is empty. */
    public E first() {
        return get(0);
    }
}
