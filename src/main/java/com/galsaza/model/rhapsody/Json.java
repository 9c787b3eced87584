/*
 * Holds helpers the rhapsody models call in fromJson to turn JSON arrays into lists. list maps
 * each object element through a Reader, and strings reads each element as text.
 */
package com.galsaza.model.rhapsody;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Reads the lists of the Napster (Rhapsody) API answers into the models. */
final class Json {

    interface Reader<T> {
        T read(JSONObject json);
    }

    /**
     * Returns an empty list for a null array and skips elements that are not objects, so [{...},
     * 5, {...}] gives two items.
     */
    static <T> List<T> list(JSONArray array, Reader<T> reader) {
        List<T> items = new ArrayList<T>();
        if (array == null) {
            return items;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                items.add(reader.read(json));
            }
        }
        return items;
    }

    /**
     * Unlike list, this keeps one entry per element, using optString's text form.
     */
    static List<String> strings(JSONArray array) {
        List<String> items = new ArrayList<String>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                items.add(array.optString(i));
            }
        }
        return items;
    }

    private Json() {
    }
}
