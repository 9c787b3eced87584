package org.teleal.cling.support.app.playlist.info;

public class DidlResource {
}
