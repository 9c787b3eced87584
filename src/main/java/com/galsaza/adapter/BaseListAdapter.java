package com.galsaza.adapter;

import android.widget.BaseAdapter;

/**
 * Base of the list adapters of the player and the speaker list.
 */
public abstract class BaseListAdapter extends BaseAdapter {
}
