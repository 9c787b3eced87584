/*
 * Lists one level of a UPnP media server's ContentDirectory, leaving out picture and video
 * folders, and starts playback of a tapped track. Before the fragment is shown, the caller sets
 * the device, the entry to open (null opens the root container "0") and the title. initViews then
 * calls loadContent; the browse result is filtered and put into the adapter on the handler's
 * thread. Tapping a folder pushes a new UpnpPlayingFragment for it, so each level is its own
 * fragment. Tapping a track hands the current list's tracks to PlaybackService. setLoadComplete
 * and refreshEmptyState switch between the loading state and the empty view.
 */
package com.galsaza.view.pagesmsccontent.mymusic;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.adapter.MediaDetailAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.MediaEntry;
import com.galsaza.utils.ViewUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.c.UpnpResponse;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.support.model.container.Container;

public class UpnpPlayingFragment extends MyMusicBaseFragment {

	ListView listView;
	MediaDetailAdapter adapter;
	Button backButton,moreButton;
	View headerView;
	Device device;
	String detailTitle = "";
	private ImageView selectLine = null;
	TextView titleView = null;

	/**
	 * Set in onCreate; onResume shows detailTitle only after this is true.
	 */
	private boolean started = false;
	Handler handler = new Handler();
	/**
	 * The entry whose container is browsed; null means the root container.
	 */
	private MediaEntry selectedItem = null;
    private Resources resources = null;
	public void setSelectedItem(MediaEntry item){
		this.selectedItem = item;
	}
	
	public void setDevice(Device device){
		this.device = device;
	}
	
	private boolean isDeviceNull(){
		return device == null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("vfrag", getClass().getSimpleName() + ",onCreate ,savedInstanceState=" + savedInstanceState);
		
		started = true;
		if(savedInstanceState != null) {
			detailTitle = savedInstanceState.getString("detailTitle");
		}
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.frag_music_folder_playing_details;
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	private void updateTitle(boolean select) {
		titleView.setText(detailTitle.toUpperCase());
	}
	
	@Override
	public void initViews(){
        resources = WAApplication.instance.getResources();
        rootView.findViewById(R.id.vTabLayout).setVisibility(View.GONE);
		selectLine = (ImageView) rootView.findViewById(R.id.tv_select_line);
		listView = (ListView) rootView.findViewById(R.id.vlist);
		headerView = rootView.findViewById(R.id.vheader);
		backButton = (Button) rootView.findViewById(R.id.vback);
		titleView = (TextView) rootView.findViewById(R.id.vtitle);
		
		// The layout may lack this image, hence the null check.
		ImageView imgEmpty = (ImageView) rootView.findViewById(R.id.img_empty);
		if(imgEmpty!=null){
			imgEmpty.setVisibility(View.GONE);
		}
		
		moreButton = (Button)rootView.findViewById(R.id.vmore);
		moreButton.setVisibility(View.INVISIBLE);
		initPageView(rootView);
		selectLine.setVisibility(View.VISIBLE);
		adapter = new MediaDetailAdapter(getActivity(), android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		// This text appears when showEmptyView is called with true.
		setEmptyText(rootView, R.string.xmly_search_empty);
		loadContent(selectedItem);
	}
	
	
	
	
	@Override
	public void setListeners(){
		listView.setLongClickable(false);
		setupListView(listView);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentUtils.popBackStack(getActivity());
			}
		});
		
		listView.setOnItemClickListener(itemClickListener);
	}
	
	private void loadContent(MediaEntry entry){
		if(!isDeviceNull()){
			
			final Service cds = device.findService(new UDAServiceType("ContentDirectory"));
			final AndroidUpnpService upnpService = WAApplication.instance.upnpService;
			if(upnpService != null){
				
				Container container;
				// Example: entry null and no ContentDirectory service, so cds is null;
				// createRootContainer returns null, loading is marked complete and the empty view
				// shows without any browse.
				if(entry == null){
					container = createRootContainer(cds);
				}else{
					container = entry.getContainer();
				}
				if(container == null){
					setLoadComplete(true);
					showEmptyView(rootView,true);
					return;
				}
				// Marked as loading before the browse; both received and failure set it back to
				// complete.
				setLoadComplete(false);
				
				upnpService.getControlPoint().execute(new org.teleal.cling.support.a.b.Browse(cds, container) {
					
					@Override
					public void received(final ArrayList<MediaEntry> list) {
						
						// Plain items are always kept. A container is kept if DlnaObjects.isMusicFolder accepts it, or
						// else only when both DlnaObjects.isPictureFolder and DlnaObjects.isVideoFolder reject it. Container entries with a
						// null container are dropped.
						final List<MediaEntry> filtered = new ArrayList<MediaEntry>();
						
						for(MediaEntry m : list){
							if(m.isContainer()){
								Container container = m.getContainer();
								if(container != null){
									if(org.c.a.b.DlnaObjects.isMusicFolder(container)){
										filtered.add(m);
									}else if(!org.c.a.b.DlnaObjects.isPictureFolder(container) && !org.c.a.b.DlnaObjects.isVideoFolder(container)){
										filtered.add(m);
									}
								}
							}else{
								filtered.add(m);
							}
						}
							
						
						// The filtered list is final, so the posted runnable can fill the adapter
						// on the handler's thread.
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								adapter.clear();
								adapter.addAll(filtered);
								adapter.notifyDataSetChanged();
								setLoadComplete(true);
								// refreshEmptyState posts again, so the empty check runs after
								// this adapter update.
								refreshEmptyState();
							}
						});
						
					}
					
					@Override
					public void failure(org.teleal.cling.model.a.ActionInvocation invocation, UpnpResponse response, String message) {
						super.failure(invocation, response, message);
						// On failure the adapter keeps whatever it held, and the empty view
						// follows its current count.
						setLoadComplete(true);
						refreshEmptyState();
					}
				});
				
			}
			
		}
	}
	
	
	
	AdapterView.OnItemClickListener itemClickListener= new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,int pos, long id) {
			
			MediaEntry entry = adapter.getItem(pos);
			if(entry.isContainer()){
				// A new fragment per folder gets the same device and the folder's title; the back
				// button pops it to return to this level.
				UpnpPlayingFragment upf = new UpnpPlayingFragment();
				upf.setSelectedItem(entry);
				upf.setDevice(device);
				upf.setDetailTitle(entry.getContainer().getTitle());
    			FragmentUtils.addFragment(getActivity(), R.id.vfrag, upf, true);
    			FragmentUtils.attachFragment(getActivity(), UpnpPlayingFragment.this);
			}else{
				entry.getItem();
				// The tracks of the current list are handed to playback; index is the tapped
				// track's place among them.
				List<com.galsaza.model.AlbumInfo> items = new ArrayList<com.galsaza.model.AlbumInfo>();
				int index = 0;
				int count = adapter.getCount();
				// Example: rows [folder, trackA, trackB] with pos 2 skip the folder, so items is
				// [A, B] and index is 1.
				for(int i = 0; i < count; i++){
					if (adapter.getItem(i).isContainer()) continue;
					if (i == pos) index = items.size();
					items.add(com.galsaza.model.AlbumInfo.fromUpnpItem(adapter.getItem(i).getItem()));
				}
				
				// Without a device, no playlist is started.
				if(device != null){
					// The server's UDN names the playlist, which is marked as a non-radio
					// "UPnPServer" source with an empty search URL.
					String uuid = device.getIdentity().getUdn();
					
					org.teleal.cling.support.c.a.b.e.PlaylistHeader destItem = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
					destItem.listName = uuid;
					destItem.sourceName = "UPnPServer";
					destItem.searchUrl = "";
					destItem.isRadio = false;
					com.galsaza.service.PlaybackService.playList(destItem, items, index);
					
					showPlayView();
				}
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		ViewUtils.applySkin((ViewGroup) rootView); 
		if(started) {
			updateTitle(true);
		}
		// Sets the empty text colour to the theme's pressed-text colour.
		showDefaultLoading();
	}
	
	private void showDefaultLoading() {
		setEmptyTextColor(rootView, app.core.ThemeColors.pressedText);
	}
	
	public void setDetailTitle(String title) {
		this.detailTitle = title;
	}

	protected Container createRootContainer(Service service){
		Container container = new Container();
		container.setId("0");
		// Returns null when there is no service or device; loadContent then shows the empty view.
		if(service != null && service.getDevice() != null){
			container.setTitle("Content Directory on " + service.getDevice().getDisplayString());
		}else{
			container = null;
		}
		
		return container;
	}
	
	private void refreshEmptyState(){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// adapter is null until initViews has run.
				if(adapter != null){
					boolean b = adapter.getCount() == 0;
					showEmptyView(rootView, b);
				}
			}
		});
	}
	
	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		
		// A PlayerEvent calls onContentChanged, which is empty here.
		if(data instanceof com.galsaza.api.events.SettingEvents.PlayerEvent){
			onContentChanged();
		}
	}
	
	@Override
	public void onContentChanged(){
	}

}
