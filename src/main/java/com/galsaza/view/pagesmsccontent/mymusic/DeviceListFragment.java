/*
 * Lists DLNA devices and opens a playback page for the one the user taps. onCreateView inflates
 * the layout only once and reuses it on later calls. It then runs initViews, setListeners and
 * setupViews in that order, because the listeners and styling need the views that initViews looks
 * up. initViews copies the devices held by DlnaDeviceManager's shared adapter into a new list for
 * MediaServerAdapter, so the list is a snapshot taken each time the view is built. A tap creates
 * an UpnpPlayingFragment for that device, shows it in the vfrag container and hides this fragment.
 */
package com.galsaza.view.pagesmsccontent.mymusic;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.adapter.MediaServerAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DlnaDeviceManager;
import com.galsaza.utils.ViewUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.model.meta.Device;

public class DeviceListFragment extends MyMusicBaseFragment{

    ListView listView ;


    MediaServerAdapter adapter;
    Button moreButton;
    Button backButton;
    View headerView;


    /** 顶层View */
    private View contentView;

    String detailTitle = "";
    private ImageView selectLine = null;
    TextView titleView = null;
    Handler handler = new Handler();
    /**
     * Set to true in onCreate; setupViews writes the title only when this is true.
     */
    private boolean created = false;




    private Resources resources = null;

    public void setDetailTitle(String tt) {
        detailTitle = tt;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("vfrag", getClass().getSimpleName() + ",onCreate ,savedInstanceState=" + savedInstanceState);
        created = true;
        if (savedInstanceState != null) {
            // Restores the title kept by onSaveInstanceState so it survives re-creation of the
            // fragment.
            detailTitle = savedInstanceState.getString("detailTitle");
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("vfrag", getClass().getSimpleName() + ",onCreateView");
        // contentView outlives view re-creation. A view that is still attached to an old parent
        // must be detached first, because Android throws when a child that already has a parent is
        // added again.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.frag_music_folder_playing_details, null);
        } else {
            if (contentView.getParent() != null) {
                ViewGroup parent = (ViewGroup) (contentView.getParent());
                parent.removeView(contentView);
            }
        }

        initViews();
        setListeners();
        setupViews();

        return contentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("detailTitle", detailTitle);
    }

    /**
     * Writes detailTitle in upper case, for example "living room" becomes "LIVING ROOM". The flag
     * argument does not change the outcome; the more button is hidden in initViews instead.
     */
    private void updateTitle(boolean hideMoreButton) {
        titleView.setText(detailTitle.toUpperCase());
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();


        selectLine = (ImageView) contentView.findViewById(R.id.tv_select_line);

        listView= (ListView) contentView.findViewById(R.id.vlist);

        headerView = contentView.findViewById(R.id.vheader);
        backButton = (Button) contentView.findViewById(R.id.vback);
        titleView = (TextView) contentView.findViewById(R.id.vtitle);
        moreButton = (Button) contentView.findViewById(R.id.vmore);

        // Kept INVISIBLE rather than GONE, so the header keeps its layout slot.
        moreButton.setVisibility(View.INVISIBLE);

        initPageView(contentView);

        selectLine.setVisibility(View.VISIBLE);
        adapter = new MediaServerAdapter(getActivity());
        listView.setAdapter(adapter);
        // Copies the items out of the manager's ArrayAdapter one by one into a fresh ArrayList.
        // Devices that the manager adds later do not appear here until the view is built again.
        ArrayAdapter<Device> t = DlnaDeviceManager.getInstance().getDeviceAdapter();

        List<Device> data = new ArrayList<>();
        for(int i = 0;i<t.getCount();i++){
            data.add(t.getItem(i));
        }

        adapter.setDevices(data);


    }

    @Override
    public void setListeners() {
        listView.setLongClickable(false);
        // Called before the click listener below is attached.
        setupListView(listView);

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FragmentUtils.goBack(getActivity());

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position is used directly as an index into adapter.getDevices().
                Device item = adapter.getDevices().get(position);

                UpnpPlayingFragment fragment = new UpnpPlayingFragment();
                fragment.setDevice(item);

                // No track is preselected, and the device's display string becomes the new page's
                // title.
                fragment.setSelectedItem(null);
                fragment.setDetailTitle(item.getDisplayString());
                FragmentUtils.showFragment(getActivity(), R.id.vfrag, fragment, true);
                // Hiding rather than removing keeps this fragment and its cached contentView for
                // when the user comes back.
                FragmentUtils.hideFragment(getActivity(),DeviceListFragment.this);
            }
        });
    }

    @Override
    public void setupViews() {

        ViewUtils.applyStyle((ViewGroup) contentView);
        // created is true once onCreate has run in this instance.
        if (created) updateTitle(true);

        applyTheme();

    }

    private void applyTheme() {

        // The list's empty text takes the theme's pressedText color.
        setEmptyTextColor(contentView, ThemeColors.pressedText);

    }


    @Override
    public void onContentChanged() {

    }
}
