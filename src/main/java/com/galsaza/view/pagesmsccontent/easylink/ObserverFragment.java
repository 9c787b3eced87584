/*
 * Base fragment for observers of the LinkEvents singleton: update is empty for subclasses to
 * override, and rootView, resources and a Handler on the creating thread's Looper are shared with
 * them.
 */
package com.galsaza.view.pagesmsccontent.easylink;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

public class ObserverFragment extends Fragment implements Observer {
    public View rootView = null;
    public Resources resources = null;
    public Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes this fragment from LinkEvents so update is no longer called once the fragment is
        // destroyed.
        org.teleal.cling.android.LinkEvents.getInstance().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {

    }
}
