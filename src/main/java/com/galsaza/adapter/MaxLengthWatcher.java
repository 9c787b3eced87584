package com.galsaza.adapter;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps an input at most maxLength characters long, dropping what was typed past it.
 */
public class MaxLengthWatcher implements TextWatcher {

    private final int maxLength;

    public MaxLengthWatcher(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > maxLength) {
            s.delete(maxLength, s.length());
        }
    }
}
