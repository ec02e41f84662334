// Stand-in for the Realm database, written for this project: not Realm itself.
package io.realm;

/** Called by Realm.getInstance when the stored schema version is older than the configured one. */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
