package com.galsaza.model.qobuz.search;

import com.galsaza.model.qobuz.QobuzItem;

/** The search page's first row (tap to type a search). */
public class SearchPromptItem extends QobuzItem {
}

