/*
 * Registered with Gson as a deserialization exclusion strategy. It decides per field from the
 * @Expose annotation and never excludes a whole class.
 */
package com.pelvotec.easyknx.helpers;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.annotations.Expose;

/**
 * Skips, when reading JSON, the fields marked @Expose(deserialize = false).
 */
public class CustomDeserializationExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        Expose expose = f.getAnnotation(Expose.class);
        // A field with no @Expose, or with deserialize left true, is read as usual.
        return expose != null && !expose.deserialize();
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
