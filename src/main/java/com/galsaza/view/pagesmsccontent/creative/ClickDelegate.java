/*
 * Forwards every click it receives to the static WifiPasswordFragment.handleClick, passing along
 * the owner given to create, so one listener object serves exactly one owner fragment.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.view.View;

final class ClickDelegate implements View.OnClickListener {

    private final WifiPasswordFragment owner;

    private ClickDelegate(WifiPasswordFragment owner) {
        this.owner = owner;
    }

    public static View.OnClickListener create(WifiPasswordFragment owner) {
        return new ClickDelegate(owner);
    }

    @Override
    public void onClick(View view) {
        WifiPasswordFragment.handleClick(owner, view);
    }
}
