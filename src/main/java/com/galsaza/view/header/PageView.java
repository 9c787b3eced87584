package com.galsaza.view.header;

import android.view.View;

/**
 * A page that styles its own views. {@link #bindPage} fills a page's view fields from its root by
 * name: each still-null field whose type is a View gets the view whose id has the field's name
 * (R.id.&lt;fieldName&gt;), when the root holds one of a fitting type. {@link #unbindPage} clears
 * the fields it filled.
 */
public interface PageView {

    void initPageView(View pageView);

    static void bindPage(Object page, View root) { PageBinder.bind(page, root); }

    static void unbindPage(Object page) { PageBinder.unbind(page); }

    static void attach(Object page, View root) { bindPage(page, root); }

    static void detach(Object page) { unbindPage(page); }
}
