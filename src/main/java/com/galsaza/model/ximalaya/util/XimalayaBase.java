package com.galsaza.model.ximalaya.util;

/**
 * One entry of a Ximalaya answer page (album, anchor or track), as parsed by AnchorApi.
 */
public class XimalayaBase {
    public String id = "";
    public String title = "";
    public String coverUrl = "";
}
