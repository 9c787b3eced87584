package com.galsaza.model.cache;

/**
 * One change handed to DeviceCache: the speaker (by uuid) whose shown state changed.
 */
public class CacheEntry {
    public String uuid;
}
