/*
 * Hosts the settings of the current device in the R.id.vframe container and routes the back key.
 * onCreate picks the first fragment: SpeakerSettingsFragment for a master with no slaves, and
 * GroupSettingsFragment for a master that has slaves. Any other device, or no current device,
 * leaves the container empty. The BackHandledFragment last passed to registerHandler gets each
 * back press first. If it does not handle it, the activity pops its fragment back stack, or closes
 * once the stack is empty.
 */
package com.galsaza.view.devsetting.creative;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.service.DeviceManager;
import com.galsaza.view.devsetting.creative.backhandle.BackHandleInterface;
import com.galsaza.view.devsetting.creative.backhandle.BackHandledFragment;

import java.util.List;

public class CreativeDevSettingActivity extends FragmentActivity implements BackHandleInterface {

    /**
     * The most recently registered fragment, or null until one registers; each call replaces the
     * previous one.
     */
    private BackHandledFragment backHandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_dev_setting);
        showDeviceFragment();
    }

    private void showDeviceFragment() {
        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
        if (deviceInfo != null && deviceInfo.role.equals("master")) {
            List<DeviceInfo> list = DeviceManager.getInstance().getSlaves(deviceInfo.uuid);
            // A null or empty slave list means the master stands alone, so it gets single-speaker
            // settings.
            if (list == null || list.size() == 0) {
                SpeakerSettingsFragment creativeFragment = new SpeakerSettingsFragment();
                creativeFragment.setDevice(deviceInfo);
                replaceFragment(this, R.id.vframe, creativeFragment, false);
            } else {
                GroupSettingsFragment groupFragment = new GroupSettingsFragment();
                groupFragment.setDeviceInfo(deviceInfo);
                replaceFragment(this, R.id.vframe, groupFragment, false);
            }

        }
    }

    /**
     * Swaps the fragment in the container in one committed transaction, and does nothing if the
     * activity is null.
     */
    public static void replaceFragment(FragmentActivity activity, int containerId, Fragment fragment, boolean addToBackStack) {
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            if (fm != null) {
                FragmentTransaction ft = fm.beginTransaction();
                // Fade animations and a back-stack entry are added only when addToBackStack is
                // true, so the first fragment in onCreate appears without a fade and cannot be
                // popped.
                if (addToBackStack)
                    ft.setCustomAnimations(R.anim.frag_fade_in, R.anim.frag_fade_out, R.anim.frag_fade_in, R.anim.frag_fade_out);
                if (ft != null) {
                    ft.replace(containerId, fragment);
                    if (addToBackStack)
                        ft.addToBackStack(null);
                    ft.commit();
                }
            }
        }
    }

    @Override
    public void registerHandler(BackHandledFragment backHandledFragment) {
        backHandler = backHandledFragment;
    }

    @Override
    public void onBackPressed() {
        // The branch body is empty: a press the fragment handles is consumed here and nothing else
        // happens.
        if (backHandler != null && backHandler.handleBackPressed()) {
        }else{
            // With no back-stack entries, the default behaviour finishes the activity; otherwise
            // only the top fragment is popped.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                super.onBackPressed();
            }else{
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 100 returning OK closes this screen.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            finish();
        }
    }
}
