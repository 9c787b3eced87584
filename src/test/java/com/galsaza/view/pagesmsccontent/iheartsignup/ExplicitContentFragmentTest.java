/*
 * Tests that the explicit-content checkbox of ExplicitContentFragment writes "1" or "0" into the
 * account info that AccountManager stores under the current device's uuid, and that the box is
 * disabled when no info is stored. Each test goes through open(), which sets a global current
 * device and may save account info before the fragment is built. tearDown undoes both, so no test
 * sees another's state.
 */
package com.galsaza.view.pagesmsccontent.iheartsignup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;

import com.galsaza.Creative.R;
import com.galsaza.api.iheart.AccountManager;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.iheart.IHeartUserInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExplicitContentFragmentTest {

    @After
    public void tearDown() {
        // AccountManager and WAApplication.instance are shared by every test, so the saved info
        // and the current device are cleared here; otherwise a later test could find the previous
        // test's account.
        AccountManager.getInstance().removeUserInfo("uuid-iheart");
        WAApplication.instance.currentDevice = null;
    }

    private CheckBox open(IHeartUserInfo info) {
        DeviceInfo device = new DeviceInfo();
        device.uuid = "uuid-iheart";
        WAApplication.instance.currentDevice = device;
        if (info != null) {
            // The info is saved before the fragment is added, so it is already stored when the
            // view is created; passing null leaves nothing stored.
            AccountManager.getInstance().saveUserInfo(info, device.uuid);
        }
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ExplicitContentFragment fragment = new ExplicitContentFragment();
        // commitNow runs the transaction at once, so getView() is non-null on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return (CheckBox) fragment.getView().findViewById(R.id.explicit_content_switch);
    }

    @Test
    public void turningExplicitContentOnIsKeptWithTheSpeakersAccount() {
        IHeartUserInfo info = new IHeartUserInfo();
        info.explicitContent = "0";
        CheckBox box = open(info);
        assertFalse(box.isChecked());

        box.performClick();

        // Each click flips the stored value: from "0" to "1", and back to "0" on the second click.
        assertEquals("1", AccountManager.getInstance().getUserInfo("uuid-iheart").explicitContent);
        box.performClick();
        assertEquals("0", AccountManager.getInstance().getUserInfo("uuid-iheart").explicitContent);
    }

    @Test
    public void withoutASignedInAccountTheSwitchCannotBeChanged() {
        CheckBox box = open(null);
        assertFalse(box.isEnabled());
        assertTrue(AccountManager.getInstance().getUserInfo("uuid-iheart") == null);
    }
}
