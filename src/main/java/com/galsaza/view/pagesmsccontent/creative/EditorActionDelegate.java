/*
 * Forwards each editor action from a TextView to WifiPasswordFragment.handleEditorAction, passing
 * the owner given to create, and returns that method's boolean unchanged, so the owner decides
 * whether the event counts as handled.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.view.KeyEvent;
import android.widget.TextView;

final class EditorActionDelegate implements TextView.OnEditorActionListener {

    private final WifiPasswordFragment owner;

    private EditorActionDelegate(WifiPasswordFragment owner) {
        this.owner = owner;
    }

    public static TextView.OnEditorActionListener create(WifiPasswordFragment owner) {
        return new EditorActionDelegate(owner);
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        return WifiPasswordFragment.handleEditorAction(owner, textView, i, keyEvent);
    }
}
