package com.galsaza.tunein.browse;

/**
 * The TuneIn addresses the pages start from. They are paths under the TuneIn address that
 * TuneInApi reads from its setting; the partner id is a setting too.
 */
public class MoreClickListener {
    public static final String ROOT_URL = "/Browse.ashx?render=json";
    public static final String SEARCH_URL = "/Search.ashx?render=json&query=";
    public static final String PARTNER_ID = System.getProperty("tunein.partner.id", "");
}
