package org.teleal.cling.support.c.a.f;

import org.teleal.cling.support.c.a.e.a_2;

/**
 * The sound quality chosen in the settings, used for every online list played.
 */
public class QualityLevel {
    public static a_2 current = a_2.HIGH_DEFINITION;
}
