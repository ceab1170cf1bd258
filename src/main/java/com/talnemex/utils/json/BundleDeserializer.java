/*
 * Gson deserializer that turns a JSON object into an Android Bundle. deserialize checks the shape
 * of the input, then toBundle walks each entry and sends nested objects back into itself, arrays
 * to toStringList and primitives to putPrimitive. The nesting of the result follows the nesting of
 * the JSON.
 */
package com.talnemex.utils.json;

import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

/**
 * Builds a Bundle from a JSON object: booleans, strings, whole numbers (int, or long when too big)
 * and other numbers (double) keep their type, arrays become string lists, objects become nested
 * bundles, and nulls are skipped.
 */
public class BundleDeserializer implements JsonDeserializer<Bundle> {

    @Override
    public Bundle deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A JSON null, or no element at all, gives a null Bundle rather than an empty one.
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (!json.isJsonObject()) {
            // A top-level array or primitive has no keys to map, so it is rejected.
            throw new JsonParseException("Bundle must be a JSON object: " + json);
        }
        return toBundle(json.getAsJsonObject());
    }

    private static Bundle toBundle(JsonObject object) {
        final Bundle bundle = new Bundle();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            final String key = entry.getKey();
            final JsonElement value = entry.getValue();
            if (value.isJsonObject()) {
                bundle.putBundle(key, toBundle(value.getAsJsonObject()));
            } else if (value.isJsonArray()) {
                bundle.putStringArrayList(key, toStringList(value.getAsJsonArray()));
            } else if (value.isJsonPrimitive()) {
                // JSON null values match none of these branches and are not put, so their keys are
                // absent from the bundle.
                putPrimitive(bundle, key, value.getAsJsonPrimitive());
            }
        }
        return bundle;
    }

    private static ArrayList<String> toStringList(JsonArray array) {
        final ArrayList<String> list = new ArrayList<>(array.size());
        for (JsonElement e : array) {
            if (e.isJsonPrimitive()) {
                // Primitives keep their text, so [1, true] becomes "1" and "true"; nested objects
                // or arrays are kept as their JSON text; null elements are dropped, so the list
                // can be shorter than the array.
                list.add(e.getAsString());
            } else if (!e.isJsonNull()) {
                list.add(e.toString());
            }
        }
        return list;
    }

    private static void putPrimitive(Bundle bundle, String key, JsonPrimitive p) {
        if (p.isBoolean()) {
            bundle.putBoolean(key, p.getAsBoolean());
        } else if (p.isNumber()) {
            // The number's text picks its type: "42" parses as int; "3000000000" overflows int and
            // is stored as long; "1.5" or "1e3" fails both parses and is stored as double (1.5,
            // 1000.0).
            final String s = p.getAsString();
            try {
                bundle.putInt(key, Integer.parseInt(s));
            } catch (NumberFormatException notInt) {
                try {
                    bundle.putLong(key, Long.parseLong(s));
                } catch (NumberFormatException notLong) {
                    bundle.putDouble(key, p.getAsDouble());
                }
            }
        } else {
            // Whatever primitive is left here is a JSON string.
            bundle.putString(key, p.getAsString());
        }
    }
}
