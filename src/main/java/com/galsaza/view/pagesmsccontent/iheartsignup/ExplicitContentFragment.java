/*
 * Shows one switch bound to the explicitContent field of the current speaker's account info.
 * currentUuid takes the current device's uuid, and currentUserInfo looks up that account with
 * AccountManager. On each change, saveExplicitContent writes the new value back through
 * saveUserInfo under the same uuid.
 */
package com.galsaza.view.pagesmsccontent.iheartsignup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.api.iheart.AccountManager;
import com.galsaza.app.WAApplication;
import com.galsaza.model.iheart.IHeartUserInfo;
import com.galsaza.view.pagesmsccontent.BaseFragment2;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.skin.StringResources;

/**
 * The iHeartRadio "Explicit Content" option: turns explicit content on or off for the account
 * signed in on the current speaker. The value is kept with that account's user info
 * (explicitContent "1" on, "0" off), which the play and list pages read before playing.
 */
public class ExplicitContentFragment extends BaseFragment2 {
    private Fragment parentFragment;
    /**
     * True by default; setExplicitEnabled must be called before the view is created to take
     * effect, since createView reads it once.
     */
    private boolean explicitEnabled = true;
    private CheckBox explicitSwitch;

    public void setParentFragment(Fragment parent) {
        this.parentFragment = parent;
    }

    /** Whether the switch can be changed on this page. */
    public void setExplicitEnabled(boolean enabled) {
        this.explicitEnabled = enabled;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.frag_iheartradio_explicit_content, null);
        ((TextView) contentView.findViewById(R.id.vtitle)).setText(
                StringResources.getString("iheartradio_Explicit_Content"));
        Button back = (Button) contentView.findViewById(R.id.vback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.popBackStack(getHostActivity());
            }
        });

        explicitSwitch = (CheckBox) contentView.findViewById(R.id.explicit_content_switch);
        explicitSwitch.setText(StringResources.getString("iheartradio_Explicit_Content"));
        IHeartUserInfo info = currentUserInfo();
        // Checked only when the stored value is exactly "1"; a missing account or any other value
        // shows the switch off.
        explicitSwitch.setChecked(info != null && "1".equals(info.explicitContent));
        explicitSwitch.setEnabled(explicitEnabled && info != null);
        // The listener is attached after setChecked, so setting the initial state saves nothing.
        explicitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveExplicitContent(isChecked);
            }
        });
        return contentView;
    }

    private String currentUuid() {
        // Null when no speaker is current, which leaves the page without account info.
        return WAApplication.instance.currentDevice == null ? null : WAApplication.instance.currentDevice.uuid;
    }

    private IHeartUserInfo currentUserInfo() {
        String uuid = currentUuid();
        return uuid == null ? null : AccountManager.getInstance().getUserInfo(uuid);
    }

    void saveExplicitContent(boolean on) {
        IHeartUserInfo info = currentUserInfo();
        // Without account info nothing is saved; the switch is disabled in that case when the view
        // is built.
        if (info == null) {
            return;
        }
        info.explicitContent = on ? "1" : "0";
        // explicit gets the same value, so both fields read "1" or "0" alike.
        info.explicit = info.explicitContent;
        AccountManager.getInstance().saveUserInfo(info, currentUuid());
    }
}
