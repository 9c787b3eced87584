package org.teleal.cling.support.c.a.e;

/**
 * Sound quality of online tracks, from compressed to lossless. The position is the Quality number
 * written into a speaker's PlayList.
 */
public enum CompressType {
    COMPRESS_DEFINITION,
    FLUENCY_DEFINITION,
    HIGH_DEFINITION,
    SUPER_DEFINITION,
    NONDESTRUCT_DEFINITION
}
