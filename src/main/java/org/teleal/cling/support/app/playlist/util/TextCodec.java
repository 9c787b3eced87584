package org.teleal.cling.support.app.playlist.util;

public class TextCodec {
}
