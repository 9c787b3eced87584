package com.galsaza.adapter;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps an input at most maxBytes bytes long (the bytes a name takes on the speaker), dropping
 * what was typed past it.
 */
public class MaxLengthWatcher implements TextWatcher {

    private final int maxBytes;

    public MaxLengthWatcher(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        while (s.length() > 0 && s.toString().getBytes().length > maxBytes) {
            s.delete(s.length() - 1, s.length());
        }
    }
}
