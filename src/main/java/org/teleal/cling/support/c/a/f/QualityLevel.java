package org.teleal.cling.support.c.a.f;

import org.teleal.cling.support.c.a.e.CompressType;

/**
 * The sound quality chosen in the settings, used for every online list played.
 */
public class QualityLevel {
    public static CompressType current = CompressType.HIGH_DEFINITION;
}
