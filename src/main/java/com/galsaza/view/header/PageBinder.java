/*
 * Fills a page object's View-typed fields from a root view by matching each field's name to a
 * resource id of the same name. It records which fields it filled, so unbind can null exactly
 * those. Both methods synchronize on the class because the registry is one static WeakHashMap
 * keyed by page, and that map does not keep a page alive.
 */
package com.galsaza.view.header;

import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** The by-name view binding behind PageView.bindPage / unbindPage. */
class PageBinder {

    /** Page -> the fields bindPage filled. */
    private static final Map<Object, List<Field>> BOUND = new WeakHashMap<Object, List<Field>>();

    static synchronized void bind(Object page, View root) {
        if (page == null || root == null) {
            return;
        }
        // Repeated binds add to the same list, so one unbind still clears the fields filled by
        // earlier binds.
        List<Field> bound = BOUND.containsKey(page) ? BOUND.get(page) : new ArrayList<Field>();
        String pkg = root.getContext().getPackageName();
        // Walks up the class chain, stopping before Object, so fields declared in superclasses are
        // bound too.
        for (Class<?> c = page.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!View.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                int id = root.getResources().getIdentifier(field.getName(), "id", pkg);
                View view = id == 0 ? null : root.findViewById(id);
                // Skips an unknown id, an id with no view under root, and a view of the wrong
                // class, such as a Button found for a field typed ImageView.
                if (view == null || !field.getType().isInstance(view)) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    // A field that already holds a value is left alone and not recorded, so unbind
                    // does not clear it.
                    if (field.get(page) == null) {
                        field.set(page, view);
                        bound.add(field);
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        BOUND.put(page, bound);
    }

    static synchronized void unbind(Object page) {
        // The entry is removed here, so a second unbind finds nothing and returns.
        List<Field> bound = page == null ? null : BOUND.remove(page);
        if (bound == null) {
            return;
        }
        for (Field field : bound) {
            try {
                field.set(page, null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
