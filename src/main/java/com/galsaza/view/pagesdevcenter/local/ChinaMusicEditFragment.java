/*
 * Shows the default music sources as a list whose entries the user can switch on and off, and
 * stores the resulting enabled states through MusicSourceManager. The view is inflated and wired
 * only once. initViews fills the adapter, the toggle listener flips SongItem.enabled in place, and
 * saveSelection writes the adapter's list back both when the back button finishes the activity and
 * when the view is destroyed.
 */
package com.galsaza.view.pagesdevcenter.local;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.adapter.sources.SongListAdapter;
import com.galsaza.model.sources.MusicSourceManager;
import com.galsaza.model.sources.SongItem;

import java.util.List;

public class ChinaMusicEditFragment extends Fragment {
    private View rootView;
    private ListView listView;
    private SongListAdapter songAdapter;

    private View headerView;
    private Button backButton;
    private TextView titleView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field, so a later onCreateView call returns the same view
        // without reloading data or attaching listeners again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_china_music_edit, null);

            initViews();
            initListeners();
            initData();
        }

        return rootView;
    }

    public void initViews() {
        headerView = rootView.findViewById(R.id.vheader);
        listView = (ListView) rootView.findViewById(R.id.vlist);
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);

        songAdapter = new SongListAdapter(getActivity());
        listView.setAdapter(songAdapter);

         // The adapter's data comes from the default sources each time the view is built, and the
         // enabled flags on these items are what saveSelection later stores.
         List<SongItem> data =  MusicSourceManager.getDefaultSources(getActivity());
        songAdapter.setData(data);
        songAdapter.notifyDataSetChanged();
    }

    public void initListeners() {
        songAdapter.setOnItemToggleListener(new SongListAdapter.OnItemToggleListener() {
            @Override
            public void onItemToggle(int position, List<SongItem> songs) {
                // Changes the item in the list handed over by the adapter; nothing is stored here,
                // and the change only reaches storage through saveSelection.
                SongItem musicItem = songs.get(position);
                musicItem.enabled = !musicItem.enabled;
            }
        });


        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saves before finishing; onDestroyView calls saveSelection as well, so the same
                // states can be written a second time.
                saveSelection();

                getActivity().finish();
            }
        });
    }


    // Persist the toggled sources when the fragment leaves the foreground.
    @Override
    public void onDestroyView() {
        super.onDestroyView();

         saveSelection();
    }

    private void saveSelection() {
        // Saving is skipped when there is no activity to pass as context, or before initViews has
        // created the adapter; a null or empty list is also skipped, so nothing is written for it.
        if (getActivity() != null && songAdapter != null) {
             List<SongItem> list = songAdapter.getData();
            if (null == list || list.size() == 0){
                return;
            }

            MusicSourceManager.saveSourceStates(getActivity(),songAdapter.getData());
        }
    }


    public void initData() {
        this.applyTheme();
    }

    /**
     * Color 0 is fully transparent in ARGB, and the title size is given in raw pixels from the
     * dimension resource, so it is not scaled a second time.
     */
    private void applyTheme(){
        // Transparent header
        headerView.setBackgroundColor(0);

        titleView.setText(getResources().getString(R.string.orbitsound_more).toUpperCase());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.ts_bigger));
    }
}
