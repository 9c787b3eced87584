/*
 * Base fragment for the Bluetooth device pages: it exposes a root view for subclasses to fill and
 * the application's Resources, and accepts Observable notifications with an empty handler that
 * subclasses may override.
 */
package com.galsaza.view.pagesdevconfig.bt_transmitter.available_speaker;

import android.content.res.Resources;
import android.view.View;

import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.PresetPageFragment;

import java.util.Observable;
import java.util.Observer;

public class BtDevicesBaseFragment extends PresetPageFragment implements Observer {
    public View rootView = null;

    public Resources resources = WAApplication.instance.getResources();

    /**
     * Does nothing here, so a subclass that calls super.update gets no extra behaviour from this
     * class.
     */
    @Override
    public void update(Observable observable, Object data) {

    }

}
