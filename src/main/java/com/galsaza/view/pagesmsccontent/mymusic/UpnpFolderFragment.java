/*
 * Shows the folder tree of a UPnP media server's ContentDirectory service as a list, one level at
 * a time. initViews builds the list, and loadFolder then browses the root container, whose ID is
 * "0". Each browse result gets a leading entry at index 0 and is cached in folderCache under the
 * browsed container's ID. The item click listener either browses deeper into a tapped folder or,
 * for a leading entry that leads back, swaps in the cached list of the folder above. setDevice
 * must be called before the view is created, otherwise loadFolder does nothing and the list stays
 * empty.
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
import java.util.LinkedHashMap;
import java.util.List;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.support.model.container.Container;

public class UpnpFolderFragment extends MyMusicBaseFragment {

	private View rootView;

	ListView listView;
	MediaDetailAdapter adapter;
	Button backButton,moreButton;
	View headerView;
	Device device;
	/**
	 * Saved and restored under the "detailTitle" bundle key, and shown upper-cased in the title
	 * bar on resume.
	 */
	String detailTitle = "";
	private ImageView selectLine = null;
	TextView titleView = null;

	/**
	 * onCreate sets this on every run, so onResume refreshes the title whenever the fragment has
	 * been through onCreate.
	 */
	private boolean restored = false;
	Handler handler = new Handler();
	/**
	 * Maps a container ID to the list shown for it, including the entry at index 0; "0" is the
	 * root. Browsing the same folder again overwrites its list.
	 */
	LinkedHashMap<String, List<MediaEntry>> folderCache = new LinkedHashMap<String, List<MediaEntry>>();
    private Resources resources = null;
	public void setDevice(Device device){
		this.device = device;
	}
	
	private boolean isDeviceNull(){
		return device == null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		restored = true;
		if(savedInstanceState != null) {
			detailTitle = savedInstanceState.getString("detailTitle");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.v("vfrag", getClass().getSimpleName()+",onCreateView");
		// The inflated view is kept across view recreation. A reused view is first detached from
		// its old parent, because a View can have only one parent.
		if(rootView == null) {
			rootView = inflater.inflate(R.layout.frag_music_folder_playing_details,null);
		} else {
			if(rootView.getParent() != null)
				((ViewGroup)rootView.getParent()).removeView(rootView);
		}
		initViews();
		setListeners();
		// Applies the skin and title to the views just set up; the lifecycle calls onResume again
		// later.
		this.onResume();
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("detailTitle", detailTitle);
		
	}
	
	private void updateTitle(boolean select) {
		titleView.setText(detailTitle.toUpperCase());
	}
	
	@Override
	public void initViews(){
        resources = WAApplication.instance.getResources();
		headerView = rootView.findViewById(R.id.vheader);
		selectLine = (ImageView) rootView.findViewById(R.id.tv_select_line);
		listView = (ListView) rootView.findViewById(R.id.vlist);
		backButton = (Button) rootView.findViewById(R.id.vback);
		titleView = (TextView) rootView.findViewById(R.id.vtitle);
		moreButton = (Button)rootView.findViewById(R.id.vmore);
		moreButton.setVisibility(View.VISIBLE);
		initPageView(rootView);
		selectLine.setVisibility(View.VISIBLE);
		adapter = new MediaDetailAdapter(getActivity(), android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		// Runs on each view creation, so the adapter is refilled with a fresh root listing every
		// time.
		loadFolder();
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
	
	private void loadFolder(){
		if(!isDeviceNull()){
			
			final Service cds = device.findService(new UDAServiceType("ContentDirectory"));
			final AndroidUpnpService upnpService = WAApplication.instance.upnpService;
			// Without a running UPnP service or a ContentDirectory service on the device, no
			// browse is made.
			if(upnpService != null && cds != null){
				
				final Container container = createRootContainer(cds);
				
				upnpService.getControlPoint().execute(new org.teleal.cling.support.a.b.Browse(cds, container) {
					
					@Override
					public void received(final ArrayList<MediaEntry> list) {
						for(MediaEntry m : list){
							org.c.a.b.DlnaObjects.coverUri(m.getContainer());
						}
						
						// Adapter changes are posted to the handler created with the fragment, so
						// they run on that thread's looper rather than inside the browse callback.
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								adapter.clear();
								// The root entry is built from the root container itself; because
								// its ID is "0", the click listener ignores taps on it.
								list.add(0, new MediaEntry(container, cds, Boolean.valueOf(true)));
								adapter.addAll(list);
								adapter.notifyDataSetChanged();
								
								folderCache.put("0", list);
							}
						});
						
					}
					
				});
				
			}
			
		}
	}
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int pos, long id) {
			MediaEntry entry = adapter.getItem(pos);
			// an entry that leads back shows the cached list of the folder above
			Container container = entry.getBackContainer();
			// Trace: tapping folder "12", whose parent ID is "0", puts its own entry first in the
			// "12" list with back container "12". Tapping that row loads folderCache["0"] and
			// clears the back container, so the same entry browses forward again next time.
			if(container != null){
				List<MediaEntry> list = folderCache.get(container.getParentID());
				entry.setBackContainer(null);
				adapter.clear();
				adapter.addAll(list);
				adapter.notifyDataSetChanged();
				return;
            }
			
			if(entry.isContainer()){
				final Container parentContainer = entry.getContainer();
				// The root entry at the top of the root list leads nowhere.
				if(parentContainer.getId().equals("0")){
					return;
				}
				
				// Once this entry sits at index 0 of the child list, a tap on it leads back
				// instead of browsing again.
				entry.setBackContainer(parentContainer);
				
				final AndroidUpnpService upnpService = WAApplication.instance.upnpService;
				if(upnpService != null){
					final Service cds = entry.getService();
					
					upnpService.getControlPoint().execute(new org.teleal.cling.support.a.b.Browse(cds, parentContainer) {
						
						@Override
						public void received(final ArrayList<MediaEntry> items) {
							for(MediaEntry m : items){
								org.c.a.b.DlnaObjects.coverUri(m.getContainer());
							}
							
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									adapter.clear();
									// The tapped folder's own entry becomes the first row of its
									// child list and acts as the way back.
									items.add(0, entry);
									adapter.addAll(items);
									adapter.notifyDataSetChanged();
									
									// Cached under the folder's own ID, which its children's
									// entries later look up through getParentID.
									folderCache.put(parentContainer.getId(), items);
								}
							});
							
						}
						
					});
					
				}
				
			}
		}
	};
	
	/**
	 * ID "0" is the ContentDirectory root; the title is built from the device's display string.
	 */
	protected Container createRootContainer(Service service){
		Container container = new Container();
		container.setId("0");
		container.setTitle("Content Directory on " + service.getDevice().getDisplayString());
		return container;
	}

	@Override
	public void onResume() {
		super.onResume();
		ViewUtils.applySkin((ViewGroup) rootView); 
		if(restored) {
			updateTitle(true);
		}
		onLoadComplete();
	}
	
	private void onLoadComplete() {
	}
	
}
