package com.galsaza.feedback;

/**
 * One choice of a ticket field (e.g. an issue type): its label and the value the ticket carries.
 */
public class CustomFieldOption {
    private long id;
    private String name;
    private String value;

    public CustomFieldOption(long id, String name, String value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
