// Stand-in for the Realm database, written for this project: not Realm itself.
package io.realm;

/** One class of a migration's schema. Adding fields changes nothing (see RealmSchema). */
public class RealmObjectSchema {
    RealmObjectSchema() {
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        return this;
    }
}
