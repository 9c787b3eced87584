package com.galsaza.model.qobuz;

import java.io.Serializable;

/**
 * Base of every Qobuz catalogue entry the API hands the pages. kind tells a search row apart: -1 a
 * result, 1 a section header, 2 a "see all" row (headerText is then what the row shows).
 */
public class QobuzItem implements Serializable {
    public String id = "";
    public String title = "";
    public String name = "";
    public String imageUrl = "";
    public int kind = -1;
    public String headerText = "";
    public boolean selected = false;
}
