package com.galsaza.model.ximalaya.util;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a Ximalaya answer: its entries and where it stands in the whole list.
 */
public class XimalayaPage {
    public List<XimalayaBase> items = new ArrayList<XimalayaBase>();
    public int page = 1;
    public int totalCount = 0;
}
