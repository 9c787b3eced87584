/*
 * Turns a view click into a call to CreativeController.onBackClicked with the owning controller
 * and the clicked view. The private constructor leaves create as the only way to build one.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.view.View;

final class ViewClickForwarder implements View.OnClickListener {
    private final CreativeController owner;

    private ViewClickForwarder(CreativeController owner) {
        this.owner = owner;
    }

    public static View.OnClickListener create(CreativeController owner) {
        return new ViewClickForwarder(owner);
    }

    @Override
    public void onClick(View view) {
        CreativeController.onBackClicked(owner, view);
    }
}
