/*
 * Click listener that calls goBackOrSearch on the LinkWifiSettingFragment it was built for. It is
 * only built through create, since the constructor is private.
 */
package com.galsaza.view.pagesmsccontent.easylink.wifisetup;

import android.view.View;

final class BackClickListener implements View.OnClickListener {

    private final LinkWifiSettingFragment owner;

    private BackClickListener(LinkWifiSettingFragment owner) {
        this.owner = owner;
    }

    public static View.OnClickListener create(LinkWifiSettingFragment owner) {
        return new BackClickListener(owner);
    }

    @Override
    public void onClick(View v) {
        owner.goBackOrSearch();
    }

}
