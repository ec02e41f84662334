// Stand-in for the Realm database, written for this project: not Realm itself.
package io.realm;

/** What a migration receives: only the schema, whose changes do nothing to the data. */
public class DynamicRealm {

    DynamicRealm() {
    }

    public RealmSchema getSchema() {
        return new RealmSchema();
    }
}
