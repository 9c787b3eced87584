package org.teleal.cling.support.app.playlist.info;

public enum CompressType {
}
