/*
 * Hosts one of two setting pages in a single frame, chosen by an integer in the launching intent:
 * 0 shows the shutdown timer and 1 shows the playback source chooser. onCreate registers the
 * activity with AppManager, which both pages later use to finish it, then reads the index and
 * passes it to showPage, which builds the fragment and swaps it into the frame.
 */
package com.galsaza.view.pagesmsccontent.globalactivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.galsaza.Creative.R;
import com.galsaza.app.AppManager;

public class FragGlobalActivity extends FragmentActivity {
    public static String PAGE_EXTRA = "FragGlobalActivity";
    private int pageIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_link_add);
        AppManager.getInstance().addActivity(this);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra yields -1, and createFragment maps every index other than 0 and 1 to
            // null.
            pageIndex = intent.getIntExtra(PAGE_EXTRA, -1);
            showPage(pageIndex, false);
        }
    }

    public void showPage(int pageIndex, boolean addBackStack) {
        Fragment fragment = createFragment(pageIndex);
        showFragment(fragment, addBackStack);
    }

    public void showFragment(final Fragment frag, final boolean addBackStack) {
        // The transaction is posted through runOnUiThread, which runs it at once when already on
        // the main thread, so showPage can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.vlink_add_frame, frag);
                if (addBackStack) {
                    // With a back stack entry, the back key restores the previously shown page
                    // instead of leaving the activity.
                    ft.addToBackStack((String) null);
                }
                ft.commit();
            }
        });
    }

    private Fragment createFragment(int pageIndex) {
        BaseFragment fragment;
        switch (pageIndex) {
            case 0:
                fragment = new TimerFragment();
                break;
            case 1:
                fragment = new SourceSelectFragment();
                break;
            default:
                fragment = null;
        }
        return fragment;
    }


    /**
     * Key events, back included, go to the default handling only while the frame holds one of the
     * two known pages; otherwise false reports the event as unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame);
        if (currentFragment instanceof SourceSelectFragment) {
            return super.onKeyDown(keyCode, event);
        } else if (currentFragment instanceof TimerFragment) {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }
}
