// Stand-in for the Realm database, written for this project: not Realm itself.
package io.realm;

/**
 * Base class of the stored models. It has no state of its own: the stand-in stores the model
 * instances themselves, and copies them field by field through reflection.
 */
public abstract class RealmObject {
}
