/*
 * A full-screen PopupWindow with a search bar above a history list for one search type. show
 * reloads that type's history from SearchHistoryDao and refills the field with the last word. The
 * search button, any editor action and a tap on a history row all run search. search trims the
 * word, ignores blanks, saves a new dated entry of this type, closes the popup and hands the entry
 * to the listener's onSelected. history and historyAdapter are refilled together, so a row's
 * position finds its PopupEvent.
 */
package com.galsaza.view.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.api.SearchHistoryDao;
import com.galsaza.model.PopupEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A search box over the page, with the searches made before in this search (its type, e.g.
 * "tidal_search") listed below it, newest first. Searching a typed word or a word from the list
 * keeps it in the history, closes the box and tells the listener.
 */
public class SearchDialog extends PopupWindow {

    /** Told the search made: a typed word or one picked from the history. Override either. */
    public interface Listener {
        /**
         * search calls onSelected. By default onSelected forwards to onSearch, which does nothing
         * unless overridden, so an implementation can override either method.
         */
        default void onSelected(PopupEvent event) { onSearch(event); }

        default void onSearch(PopupEvent event) { }
    }

    /**
     * Redeclares onSearch as abstract, which leaves one abstract method, so a lambda can implement
     * this interface.
     */
    public interface OnSearchListener extends Listener {
        @Override
        void onSearch(PopupEvent event);
    }

    private final String type;
    private final EditText editText;
    private final ListView historyList;
    private final List<PopupEvent> history = new ArrayList<PopupEvent>();
    private final ArrayAdapter<String> historyAdapter;
    private Listener listener;
    /**
     * Starts empty, so the first show opens a blank field. After that it holds the last non-blank,
     * trimmed word searched.
     */
    private String keyword = "";

    public SearchDialog(Context context, String type) {
        super(context);
        this.type = type;
        // Converts 12dp to pixels for the bar's padding; for example, it is 36 px on a screen of
        // density 3.
        int pad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics()));
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(context.getResources().getColor(R.color.content_bg));
        LinearLayout bar = new LinearLayout(context);
        bar.setPadding(pad, pad, pad, pad);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setTextColor(context.getResources().getColor(R.color.white));
        editText.setHintTextColor(context.getResources().getColor(R.color.gray));
        Button searchButton = new Button(context);
        searchButton.setText(R.string.foundation_search);
        // A width of zero with weight 1 gives the field all the width the button leaves.
        bar.addView(editText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(searchButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        historyList = new ListView(context);
        // Overrides getView to force white text on every row.
        historyAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(Color.WHITE);
                return view;
            }
        };
        historyList.setAdapter(historyAdapter);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A height of zero with weight 1 gives the list all the height below the bar.
        root.addView(historyList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFocusable(true);
        setOutsideTouchable(true);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(editText.getText().toString());
            }
        });
        // Returns true for every action id, so any editor action, not only search, runs search and
        // is consumed.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search(editText.getText().toString());
                return true;
            }
        });
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Depends on history and the adapter holding the same keywords in the same order,
                // which loadHistory sets up.
                search(history.get(position).keyword);
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Does the same as setListener and accepts either Listener or OnSearchListener.
     */
    public void setOnSearchListener(Listener listener) { setListener(listener); }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    /** The word last searched. */
    public String getKeyword() {
        return keyword;
    }

    /** Opens the box over the anchor's window, the history read afresh. */
    public void show(View anchor) {
        // Reloaded on every show, so searches saved since the last opening appear.
        loadHistory();
        editText.setText(keyword);
        // Puts the cursor after the last character of the previous word.
        editText.setSelection(keyword.length());
        editText.requestFocus();
        // Gravity.TOP with zero offsets places the popup at the top of the anchor's window. The
        // anchor supplies only the window, not the position.
        showAtLocation(anchor, Gravity.TOP, 0, 0);
    }

    public void showAt(View anchor) { show(anchor); }

    private void loadHistory() {
        // Both lists are cleared and refilled in the same loop, so their positions stay aligned.
        history.clear();
        history.addAll(new SearchHistoryDao().listByType(type));
        historyAdapter.clear();
        for (PopupEvent event : history) {
            historyAdapter.add(event.keyword);
        }
    }

    /** A blank word searches nothing. */
    void search(String text) {
        // Null counts as blank, and surrounding spaces are trimmed, so " rock " is saved and
        // reported as "rock".
        String word = text == null ? "" : text.trim();
        if (word.length() == 0) {
            return;
        }
        keyword = word;
        PopupEvent event = new PopupEvent(word);
        event.type = type;
        event.date = System.currentTimeMillis();
        // Every search, including one picked from the history, saves a new entry stamped with the
        // current time, before the popup closes and before the listener runs.
        new SearchHistoryDao().save(event);
        dismiss();
        if (listener != null) {
            listener.onSelected(event);
        }
    }
}
