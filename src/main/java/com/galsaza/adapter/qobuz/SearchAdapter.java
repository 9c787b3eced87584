/*
 * Shows the mixed Qobuz search list. The prompt row is titled from a string resource, and every
 * other row by the base rules, so section headers show their header text. Row taps go to the item
 * listener and more-button taps to the options listener, both by position in the whole list, with
 * prompt and header rows included.
 */
package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.search.SearchPromptItem;
import com.galsaza.model.qobuz.params.TrackParams;

/**
 * The search page: the prompt row, then per section a header (kind 1), the results and a "see
 * all" row (kind 2). Result tracks have a "more" button.
 */
public class SearchAdapter extends QobuzItemAdapter {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemOptionsListener {
        void onItemOptionsClick(int position);
    }

    private OnItemClickListener itemListener;
    private OnItemOptionsListener optionsListener;

    public SearchAdapter(Context context, Fragment fragment) {
        super(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemListener = listener;
        rowClicks = true;
    }

    public void setOnItemOptionsListener(OnItemOptionsListener listener) {
        // Leaves rowClicks alone, because the more button's handler is attached at every bind.
        optionsListener = listener;
    }

    @Override
    protected String title(Object item) {
        if (item instanceof SearchPromptItem) {
            // The prompt row always shows this localized text, whatever its own fields hold.
            return context.getString(com.galsaza.Creative.R.string.Search_the_entire_Qobuz_catalogue);
        }
        return super.title(item);
    }

    @Override
    protected boolean isMoreShown(Object item) {
        // Kind -1 marks an actual result, so header and see-all rows of kind 1 and 2 keep the
        // button hidden; results that are not tracks never show it.
        return item instanceof TrackParams && ((QobuzItem) item).kind == -1;
    }

    @Override
    protected void onRowClick(int position) {
        if (itemListener != null) {
            itemListener.onItemClick(position);
        }
    }

    @Override
    protected void onMoreClick(int position) {
        if (optionsListener != null) {
            optionsListener.onItemOptionsClick(position);
        }
    }
}
