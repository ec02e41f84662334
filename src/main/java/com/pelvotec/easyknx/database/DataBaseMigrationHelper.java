/*
 * Upgrades a stored Realm schema step by step, starting from oldVersion. Each block adds fields or
 * classes for one version range. Several blocks advance oldVersion, and later blocks test with
 * less-than, so a single pass can apply many steps. Some steps set a shared-preference flag so
 * DataBaseHelper knows a custom data migration is still needed. equals and hashCode make any two
 * instances interchangeable.
 */
package com.pelvotec.easyknx.database;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelvotec.easyknx.connections.support.UISupport;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

public class DataBaseMigrationHelper implements RealmMigration {
    private static final String TAG = "DataBaseMigrationHelper";
    /**
     * Used only to reach shared preferences in needMakeCustomMigration.
     */
    private Application mContext;

    public DataBaseMigrationHelper(Application context) {
        mContext = context;
    }

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        // Version 1
        if (oldVersion == 1) {
            RealmObjectSchema knxControlSchema = schema.get("KNXControl");

            // schema.get returns null when the class is absent. The fields are then skipped, but
            // oldVersion still advances.
            if (knxControlSchema != null) {
                knxControlSchema.addField("control", int.class)
                                .addField("unit", int.class)
                                .addField("statusForwarding", boolean.class)
                                .addField("statusForwardingGroupAddress", int.class)
                                .addField("value", int.class)
                                .addField("lastUpdate", Date.class)
                                .addField("forceFeedbackRequest", boolean.class)
                                .addField("forceFeedbackRequestDelay", int.class)
                                .addField("inverted", boolean.class)
                                .addField("config", String.class)
                                .addField("isFavorite", boolean.class)
                                .addField("favoritePosition", int.class)
                                .addField("controlType", int.class);
            }

            // Update version number
            oldVersion += 1;
        }

        // Version 10
        if (oldVersion < 10) {
            // Builds the User class from scratch for any file older than version 10, with id as
            // primary key.
            schema.create("User")
                  .addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                  .addField("autoDiscovery", boolean.class)
                  .addField("multicastIp", String.class)
                  .addField("unicastIp", String.class)
                  .addField("remoteConnection", boolean.class)
                  .addField("remoteUrl", String.class)
                  .addField("remotePort", int.class)
                  .addField("connectionTimeout", int.class)
                  .addField("groupAddressDisplayStyle", int.class)
                  .addField("hapticFeedback", boolean.class)
                  .addField("automaticAppearance", boolean.class)
                  .addField("automaticAppearanceLight", boolean.class)
                  .addField("settingsPassword", String.class)
                  .addField("userDataUpdated", boolean.class)
                  .addField("otherData", String.class);

            // Update version number
            oldVersion += 1;
        }

        // Version 11
        if (oldVersion < 11) {
            schema.create("Security")
                  .addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                  .addField("isEnabled", boolean.class)
                  .addField("retries", int.class)
                  .addField("settingsPassword", String.class)
                  .addField("nextRetries", Date.class);

            // KNX Control
            RealmObjectSchema knxControlSchema = schema.get("KNXControl");

            if (knxControlSchema != null) {
                knxControlSchema.addField("customConfig", String.class);
            }

            // The flag only records that a custom step must run later; no data is rewritten inside
            // migrate.
            needMakeCustomMigration();

            // Update version number
            oldVersion += 1;
        }

        // Version 13
        if (oldVersion < 13) {
            // This step changes no schema; it only sets the custom-migration flag.
            needMakeCustomMigration();

            // Update version number
            oldVersion += 1;
        }

        // Version 14
        if (oldVersion < 14) {
            // ModeControl has no primary key. KNXControl reaches it through the list field added
            // below.
            RealmObjectSchema modeControlSchema = schema.create("ModeControl")
                                                        .addField("name", String.class)
                                                        .addField("value", String.class)
                                                        .addField("active", boolean.class);

            // KNX Control
            RealmObjectSchema knxControlSchema = schema.get("KNXControl");

            if (knxControlSchema != null) {
                knxControlSchema.addRealmListField("modeControls", modeControlSchema);
            }
        }

        // Version 15
        if (oldVersion < 15) {
            // KNX Control
            RealmObjectSchema knxControlSchema = schema.get("KNXControl");

            if (knxControlSchema != null) {
                knxControlSchema.addField("stringValue", String.class);
            }

            // User
            RealmObjectSchema user = schema.get("User");

            if (user != null) {
                // User was either already stored or created by the version-10 block earlier in
                // this same pass.
                user.addField("NATMode", boolean.class);
            }

            needMakeCustomMigration();
        }
    }

    public void needMakeCustomMigration(){
        // Writes to the USER_CONFIG preferences, and apply() saves in the background. Calling this
        // several times in one migration just sets the same key to true again.
        SharedPreferences sharedPref = mContext.getSharedPreferences(UISupport.USER_CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(DataBaseHelper.NEED_MAKE_CUSTOM_MIGRATION, true);
        editor.apply();
    }

    @Override
    public boolean equals(Object o) {
        // Every instance is equal to every other, so hashCode returns a constant, which keeps
        // equal objects with equal hash codes.
        return (o instanceof DataBaseMigrationHelper);
    }

    @Override
    public int hashCode() {
        return DataBaseHelper.DATABASE_SCHEMA_LAST_VERSION;
    }
}
