/*
 * Shows the track queue of a USB disk on the connected device, and lets the user open options for
 * a track or play it. The list comes from setTrackList, from saved state, or, when neither
 * supplied one, from DeviceChannel.getUsbQueue once the activity is created. onCreateView must
 * have built the adapter before onActivityCreated fills it. Each loaded track is tagged with
 * source type "USBDiskQueue", the same queue name a long press uses to play a track by position. A
 * global loading indicator is shown while the queue is fetched and is hidden on success, on an
 * empty result and on failure.
 */
package com.galsaza.view.pagesmsccontent.mymusic;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.adapter.AlbumInfoAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.service.DeviceChannel;
import com.galsaza.utils.ViewUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Observable;

public class UsbDiskFragment extends MyMusicBaseFragment {

	View rootView;

	ListView listView;
	AlbumInfoAdapter adapter;
	View headerView;
	private Button backButton, moreButton;
	TextView titleView = null;
	/**
	 * Set only by setTrackList or restored state. Loaded tracks go only to the adapter, so this
	 * stays null after a load and a restored instance fetches again.
	 */
	List<AlbumInfo> trackList = null;
	Handler handler = new Handler();

    private Resources resources = null;
	public void setTrackList(List<AlbumInfo> trackList) {
		this.trackList = trackList;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			trackList = (List<AlbumInfo>) savedInstanceState.getSerializable("trackList");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is reused and detached from its previous parent before being returned again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_music_folder_playing_details, null);
		} else {
			if (rootView.getParent() != null) {
				((ViewGroup) rootView.getParent()).removeView(rootView);
			}
		}
		initViews();
		setListeners();
		this.onResume();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A non-null list, even an empty one, is shown as is and no fetch is made.
		if (trackList != null) {
			adapter.setData(trackList);
			adapter.notifyDataSetChanged();
		} else {
			loadUsbTracks();
		}
	}

	private void loadUsbTracks() {
		DeviceChannel dc = WAApplication.instance.getDeviceChannel();
		// Without a device channel, nothing is fetched and no loading indicator appears.
		if (dc != null) {
			WAApplication.instance.showLoading(getActivity(), true,StringResources.get("mymusic_Loading____"));
			dc.getUsbQueue(new DeviceChannel.PlaybackListener() {

				@Override
				public void onSuccess(org.teleal.cling.support.c.a.b.b.SpeakerQueue cr) {
					List<AlbumInfo> items = cr.tracks;
					// An empty or missing result leaves the adapter unchanged; only the loading
					// indicator is hidden.
					if (items == null || items.size() == 0) {
						WAApplication.instance.showLoading(getActivity(), false, null);
						return;
					}
					for (AlbumInfo md : items) {
						// Matches the queue name passed to playQueueItem on long press.
						md.sourceType = "USBDiskQueue";
					}
					// setData runs inside the callback; only the redraw and hiding the indicator
					// are posted to the handler.
					adapter.setData(items);
					handler.post(new Runnable() {

						@Override
						public void run() {
							adapter.notifyDataSetChanged();
							WAApplication.instance.showLoading(getActivity(), false, null);
						}
					});
				}

				@Override
				public void onFailure(Throwable pRes) {
					WAApplication.instance.showLoading(getActivity(), false, null);
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void initViews() {
        resources = WAApplication.instance.getResources();
		headerView = rootView.findViewById(R.id.vheader);
		listView = (ListView) rootView.findViewById(R.id.vlist);
		backButton = (Button) rootView.findViewById(R.id.vback);
		moreButton = (Button) rootView.findViewById(R.id.vmore);
		moreButton.setVisibility(View.INVISIBLE);
		initPageView(rootView);
		adapter = new AlbumInfoAdapter(getActivity());
		adapter.setListType(AlbumInfoAdapter.ListType.TYPE_INVISIBLE);
		listView.setAdapter(adapter);

		titleView = (TextView) rootView.findViewById(R.id.vtitle);
		titleView.setText(getString(R.string.my_music_udisk).toUpperCase());
	}

	@Override
	public void onDelete() {
		super.onDelete();
		adapter.getData().remove(selection.track);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void setListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentUtils.popBackStack(getActivity());
			}
		});

		adapter.setItemClickListener(new AlbumInfoAdapter.ItemClickListener() {

			@Override
			public void onItemClick(int position, List<AlbumInfo> data) {
				// Opens the options menu for the track: option 8 off and option 6 on; option 7
				// depends on the album field.
				showSongList(data, position);
				setOption8Enabled(false);
				loadOptions();
				setOption6Enabled(true);
				// Example: an album of "  " trims to length 0, so option 7 is disabled, just as
				// for a null album.
				if (data.get(position).album == null || data.get(position).album.trim().length() == 0) {
					setOption7Enabled(false);
				} else {
					setOption7Enabled(true);
				}
				showOptions(listView);
			}
		});

		adapter.setItemLongClickListener(new AlbumInfoAdapter.ItemLongClickListener() {

			@Override
			public void onItemLongClick(int position, List<AlbumInfo> data) {
				// The adapter position is passed directly as the index in the "USBDiskQueue"
				// queue.
				com.galsaza.service.PlaybackService.playQueueItem("USBDiskQueue", position);
				showPlayView();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		ViewUtils.applySkin((ViewGroup) rootView);
		onLoadComplete();
	}

	private void onLoadComplete() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a list given through setTrackList or restored state is saved here.
		outState.putSerializable("trackList", (Serializable) trackList);
	}
	
	@Override
	public void update(Observable observable, final Object data) {
		
		super.update(observable, data);
		if(data!=null && data instanceof FragmentEvent){
			FragmentEvent fe = (FragmentEvent) data;
			FragmentEventType t = fe.getType();
			// On a fragment-hide event, the list redraw is posted to the handler.
			if(t.equals(FragmentEventType.TYPE_FRAGMENT_HIDE)){
				if(handler != null){
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if(adapter != null){
								adapter.notifyDataSetChanged();
							}
						}
					});
					
					
				}
			}
		}
	}
}
