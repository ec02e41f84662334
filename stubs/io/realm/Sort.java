// Stand-in for the Realm database, written for this project: not Realm itself.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
