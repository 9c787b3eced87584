package com.galsaza.feedback;

import java.util.ArrayList;
import java.util.List;

/**
 * A field of the support tickets, as the ticket server lists it: its id, title and, for a
 * drop-down field, its options.
 */
public class CustomField {
    private long id;
    private String title;
    private List<CustomFieldOption> options = new ArrayList<CustomFieldOption>();

    public CustomField(long id, String title) {
        this.id = id;
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return title;
    }

    public List<CustomFieldOption> getOptions() {
        return options;
    }
}
