package com.galsaza.model;

import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

/**
 * One row of a home media server's folder: a folder (container) or a track (item), with the
 * ContentDirectory service it came from. A folder row shown at the top of its own listing keeps
 * the folder to go back to (backContainer).
 */
public class MediaEntry {
    private final Container container;
    private final Item item;
    private final Service service;
    private Container backContainer;

    public MediaEntry(Container container, Service service, Boolean isContainer) {
        this.container = container;
        this.item = null;
        this.service = service;
    }

    public MediaEntry(Item item, Service service) {
        this.container = null;
        this.item = item;
        this.service = service;
    }

    public boolean isContainer() {
        return container != null;
    }

    public Container getContainer() {
        return container;
    }

    public Item getItem() {
        return item;
    }

    public Service getService() {
        return service;
    }

    public Container getBackContainer() {
        return backContainer;
    }

    public void setBackContainer(Container backContainer) {
        this.backContainer = backContainer;
    }
}
