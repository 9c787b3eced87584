package org.teleal.cling.support.c.a.e;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a preset slot or an alarm plays: a list by name and source, the URL it is read from and
 * the track to start at, with the metadata pairs the speaker keeps for it.
 */
public class PresetResource implements Serializable {
    /** Name of the list (ListName). */
    public String listName = "";
    /** URL the list is read from (SearchUrl). */
    public String searchUrl = "";
    /** Source name (SourceName). */
    public String sourceName = "";
    /** The media type / resource description given with it. */
    public Object mediaType;
    /** The track to start at, 1-based. */
    public int startIndex = 1;
    /** Metadata pairs set with putMetadata(key, value). */
    public final Map<String, String> metadata = new LinkedHashMap<String, String>();
    /** The name of the preset this one replaces. */
    public String previousName = "";
    /** Key of the resource. */
    public String resourceKey = "";
    /** Extra data of the resource. */
    public String resourceTag = "";

    public PresetResource() {
    }

    public PresetResource(String name, String source, Object resourceInfo) {
        this.listName = name;
        this.sourceName = source;
        this.mediaType = resourceInfo;
    }

    /** Adds a metadata pair. */
    public void putMetadata(String key, String value) {
        if (key != null) {
            metadata.put(key, value == null ? "" : value);
        }
    }

    /** Sets the name of the preset this one replaces. */
    public void setPreviousName(String previousName) {
        this.previousName = previousName == null ? "" : previousName;
    }
}
