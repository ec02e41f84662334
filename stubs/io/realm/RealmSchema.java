// Stand-in for the Realm database, written for this project: not Realm itself.
package io.realm;

/**
 * The schema a migration sees. The stand-in stores objects by their Java classes, so the models
 * themselves are the schema: every class is known (get never returns null) and changes are no-ops.
 */
public class RealmSchema {

    RealmSchema() {
    }

    public RealmObjectSchema get(String className) {
        return new RealmObjectSchema();
    }

    public RealmObjectSchema create(String className) {
        return new RealmObjectSchema();
    }
}
