/*
 * Opens one music-source page, chosen by the "MusicSourceType" intent extra, in the vfrag
 * container, and reports the item the user picks as an alarm context change before closing.
 * onCreate calls loadFragment first, then the empty initViews and initData. loadFragment sets the
 * static musicSelectActive flag and onDestroy clears it, so the flag is true from page load until
 * the activity is destroyed. If the extra is missing, the activity finishes without loading a
 * page. clearBackStack empties the fragment back stack, first one entry at a time and then in a
 * single call.
 */
package com.galsaza.view.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.galsaza.Creative.R;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.UpdateNotifier;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.albumdetail.QingtingMainFragment;
import com.galsaza.view.pagesmsccontent.douban.DoubanChannelFragment;
import com.galsaza.view.pagesmsccontent.douban.DoubanLoginFragment;
import com.galsaza.view.pagesmsccontent.genre.XimalayaFragment;
import com.galsaza.view.pagesmsccontent.iheartsignup.IHeartIndexFragment;
import com.galsaza.view.pagesmsccontent.iheartsignup.IHeartRadioFragment;
import com.galsaza.view.pagesmsccontent.rhapsody.RhapsodyLoginFragment;
import com.galsaza.view.pagesmsccontent.rhapsody.RhapsodyLoginFragment2;
import com.galsaza.view.pagesmsccontent.tidal.TidalInitFragment;
import com.galsaza.view.pagesmsccontent.tunein.TuneInFragment;

import org.teleal.cling.support.c.a.b.e.DoubanEntry;

public class AlarmMusicSelectActivity extends FragmentActivity {
    private Handler handler = new Handler();

    // true while a music source page is loaded in this activity
    public static boolean musicSelectActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_alarm_activity);
        // loadFragment may call finish, but onCreate still runs to the end; the two init methods
        // after it do nothing.
        loadFragment();
        initViews();
        initData();
    }

    public void loadFragment() {
        Intent intent = getIntent();
        // Without this extra the flag is left as it was and the activity closes at once.
        if (intent.hasExtra("MusicSourceType") == true) {
            // The flag is set before the source name is checked, so an unrecognised name leaves it
            // true with nothing placed in vfrag.
            musicSelectActive = true;
            String musicSource = intent.getStringExtra("MusicSourceType");
            if (musicSource.equals("iHeartRadio")) {
                // A missing "hasLogin" reads as false, so the index page opens rather than the
                // radio page.
                if (intent.getBooleanExtra("hasLogin", false)) {
                    FragmentUtils.replaceFragment(this, R.id.vfrag, new IHeartRadioFragment(), false);
                } else {
                    FragmentUtils.replaceFragment(this, R.id.vfrag, new IHeartIndexFragment(), false);
                }
            } else if (musicSource.equals("Rhapsody")) {
                // Rhapsody follows the same rule: logged in opens RhapsodyLoginFragment2,
                // otherwise RhapsodyLoginFragment.
                if (intent.getBooleanExtra("hasLogin", false)) {
                    FragmentUtils.replaceFragment(this, R.id.vfrag, new RhapsodyLoginFragment2(), false);
                } else {
                    FragmentUtils.replaceFragment(this, R.id.vfrag, new RhapsodyLoginFragment(), false);
                }
            } else if (musicSource.equals("TuneIn")) {
                FragmentUtils.replaceFragment(this, R.id.vfrag, new TuneInFragment(), false);
            } else if (musicSource.equals("Qingtingfm")) {
                FragmentUtils.replaceFragment(this, R.id.vfrag, new QingtingMainFragment(), false);
            } else if (musicSource.equals("Douban")) {
                if (intent.getBooleanExtra("hasLogin", false)) {
                    // The channel is rebuilt from intent extras; any extra that is absent leaves
                    // its field null on the entry passed to setChannel.
                    DoubanEntry playlistData = new DoubanEntry();
                    playlistData.resultCode = intent.getStringExtra("MarkSearch");
                    playlistData.listName = intent.getStringExtra("Name");
                    playlistData.userPicture = intent.getStringExtra("Icon");
                    playlistData.userName = intent.getStringExtra("Login_username");
                    playlistData.password = intent.getStringExtra("Login_password");
                    DoubanChannelFragment doubanFragment = new DoubanChannelFragment();
                    doubanFragment.setChannel(playlistData);
                    FragmentUtils.replaceFragment(this, R.id.vfrag, doubanFragment, false);
                } else {
                    FragmentUtils.replaceFragment(this, R.id.vfrag, new DoubanLoginFragment(), false);
                }
            } else if (musicSource.equals("Tidal")) {
                // The static flag is set before the fragment is created, so the new instance
                // already sees it.
                TidalInitFragment.needsReload = true;
                FragmentUtils.replaceFragment(this, R.id.vfrag, new TidalInitFragment(), false);
            } else if (musicSource.equals("Ximalaya")) {
                FragmentUtils.replaceFragment(this, R.id.vfrag, new XimalayaFragment(), false);
            }
        } else {
            finish();
        }
    }

    public void initViews() {
    }

    public void initData() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag here pairs with setting it in loadFragment.
        musicSelectActive = false;
    }

    public void onMusicItemSelected(KeyValueItem item) {
        // Listeners are notified before finish, so the choice is published even though this screen
        // then closes.
        UpdateNotifier.getInstance().notifyAlarmContextChanged(item);
        finish();
    }

    /**
     * Calls d() until e() reports zero or less, then c() once for what remains. An exception ends that loop
     * and is only printed. Synchronized so two calls on this activity do not interleave.
     */
    public synchronized void clearBackStack() {
        FragmentManager manager = getSupportFragmentManager();

        if (manager != null) {
            try {
                // popBackStackImmediate removes one entry synchronously, so the count drops by one
                // each pass and the loop ends at zero.
                while (manager != null && manager.getBackStackEntryCount() > 0) {
                    manager.popBackStackImmediate();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // This pop runs even if the loop above stopped on an exception.
        try {
            if (manager != null && manager.getBackStackEntryCount() > 0) {
                // A null name with POP_BACK_STACK_INCLUSIVE pops every remaining entry in one
                // call, queued rather than immediate.
                manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
