/*
 * Runs the home screen's bottom player, made of a footer bar and a sliding-up panel that holds a
 * play-control fragment in vplayctrl and a play-queue fragment in vfrag. The root view, sliding
 * layout, panel flags and current play fragment are static, so the static helpers can act on them
 * from elsewhere given only an activity. onCreate registers observers and a broadcast receiver,
 * onCreateView binds views, builds the panel and attaches listeners, and onDestroy undoes the
 * registrations. Observer events and broadcasts then drive panel expansion, the device name, the
 * empty-click overlay and the background image.
 */
package com.galsaza.view.pagesmsccontent;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Debug;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.AppConfig;
import app.core.ThemeColors;

import com.views.view.slideuplayout.SlidingUpPanelLayout;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.event.UpdateNotifier;
import com.galsaza.model.store.CurrentDeviceStore;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.service.DeviceManager2;
import com.galsaza.utils.ObservableManager;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesmsccontent.images.DefaultImageHelper;
import com.galsaza.view.pagesmsccenter.AlexaPlayView;
import com.galsaza.view.pagesmsccenter.IHeartRadioPlayView;
import com.galsaza.view.pagesmsccenter.PlayControlFragment;
import com.galsaza.view.pagesmsccenter.PlayControlFragment2;
import com.galsaza.view.pagesmsccenter.PlayControlView;

import java.util.Observable;

/**
 * 首页底部播放fragment,包括底部播放bar和滑动面板
 * 
 */
public class BottomPlayFragment extends BasePlayFragment {
	/**
	 * Footer bar shown or hidden by setFooterVisible; it stays null until initPageViews has run.
	 */
	public static RelativeLayout footerView;
	private static View emptyClickView;
	public static SlidingUpPanelLayout slidingLayout;
	/**
	 * Tracks the panel state: the slide listener sets it, onCreate restores it from the saved
	 * bundle, and the expand and collapse paths read it so they skip calls that would not change
	 * the panel.
	 */
	public static boolean isPanelCollapsed = true;
	public static boolean isVolumeBarShown = false;

	/**
	 * Process-wide guard so that only one memory-watcher thread is started, however many instances
	 * of this fragment run onCreate.
	 */
	public static boolean isThreadStarted = false;
	public static boolean isSwitching = false;

	/**
	 * Root view shared across instances; onCreateView reuses it while the inflater's context is
	 * the same object.
	 */
	public static View mainView;
	static RelativeLayout headerLayout;
	
	/**
	 * Fragment last placed in vplayctrl by switchPlayView, which compares its class to avoid
	 * replacing a view with one of the same kind. Only switchPlayView assigns it.
	 */
	private static Fragment currentPlayFragment = null;
	ImageView sourceHomeIcon, deviceHomeIcon;
	private ImageView shadowImage;
	TextView deviceNameText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState!=null) {
			// Reads back the flag that onSaveInstanceState wrote under the same key.
			isPanelCollapsed = savedInstanceState.getBoolean("isSlidingUpPanelCollapsed");
		}
		
		// Each of these observers delivers to update(); onDestroy deletes all three, otherwise the
		// singletons would keep holding this fragment.
		ObservableManager.getInstance().addObserver(this);
		CurrentDeviceStore.getInstance().addObserver(this); 
		UpdateNotifier.getInstance().addObserver(this);
		
		// These action strings must match the ones compared in playControlReceiver, or the
		// broadcasts never arrive.
		IntentFilter filter = new IntentFilter();
		filter.addAction("expand slide");
		filter.addAction("expand slide and navigate middle");
		filter.addAction("ct header alias");
		
		getActivity().registerReceiver(playControlReceiver, filter);
		
		if(!isThreadStarted){
			isThreadStarted = true;
			startMemoryWatcher();
		}
	}

	/**
	 * Starts a thread that loops forever: every 20 seconds, if the device manager reports at least
	 * one device, it checks memory use. An interrupt is only printed and the loop carries on, so
	 * the thread never ends.
	 */
	private static void startMemoryWatcher() {
			new Thread(){
				@Override
				@SuppressLint("NewApi")
				public void run() {
					while(true){
						try {
							Thread.sleep(20000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if ((DeviceManager2.getInstance()!=null)&&(DeviceManager2.getInstance().getDevices()!=null)&&(DeviceManager2.getInstance().getDevices().size()>0)) {
							trimMemoryIfNeeded();
						}
					}
				};
			}.start();
	}

	/**
	 * Debug.MemoryInfo reports Dalvik private dirty memory in kilobytes, and dividing by 1024
	 * gives megabytes. For example, 90,000 KB gives 87, which is above 85 and calls System.gc(),
	 * while 87,000 KB gives 84 and does nothing.
	 */
	private static void trimMemoryIfNeeded() {
		ActivityManager mgr = (ActivityManager) WAApplication.instance.getSystemService(Context.ACTIVITY_SERVICE);
		
		if (mgr!=null) {
			int pid = android.os.Process.myPid();
			int min = 85;
			// Only this process's pid is asked for, so the one result at index 0 describes this
			// process.
			Debug.MemoryInfo[] infos = mgr.getProcessMemoryInfo(new int[]{pid});
			int dirty = infos[0].dalvikPrivateDirty/1024;
			
			if (dirty > min) {
				System.gc();
			}
		}
	}

	/**
	 * Handles the three actions registered in onCreate. Expansion happens only when the panel is
	 * marked collapsed and has been built.
	 */
	BroadcastReceiver playControlReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("expand slide")){
				if(isPanelCollapsed && slidingLayout!=null){
					slidingLayout.expandPanel();
				}
			}else if(action.equals("expand slide and navigate middle")){
            	// The middle page is shown before the panel expands, so the page switch happens
            	// even when the panel is already open.
            	if(getActivity()!=null && getActivity() instanceof MusicContentPagersActivity)
                {
                    ((MusicContentPagersActivity)getActivity()).showMiddlePage(true);
                }

				if(isPanelCollapsed && slidingLayout!=null){
					slidingLayout.expandPanel();
				}
			}else if(action.equals("ct header alias")){
				updateDeviceName();
			}
		}
	};

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (getActivity()!=null) {
			// Passes the visibility hint on to the play-queue fragment in vfrag, so the queue
			// follows whether this page is visible.
			Fragment playQueue = getActivity().getSupportFragmentManager().findFragmentById(R.id.vfrag);
			if (playQueue!=null) {
				playQueue.setUserVisibleHint(isVisibleToUser);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isSlidingUpPanelCollapsed", isPanelCollapsed);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is static and reused across fragment instances of the same context. A view
		// can have only one parent, so it is detached from the old container before being returned.
		if (mainView == null || mainView.getContext() != inflater.getContext()) {
			mainView = inflater.inflate(R.layout.frag_bottom_play_pager_layout, null);
		} else {
			if (mainView.getParent()!=null) {
				((ViewGroup)mainView.getParent()).removeView(mainView);
			}
		}
		
		// initPageViews must run before bindPageListeners, because it looks up the icons and the
		// empty-click view that bindPageListeners attaches listeners to. It also builds the sliding
		// panel, so it needs an attached activity.
		bindViews(mainView);
		initPageViews();
		bindPageListeners();
		return mainView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The base class's receiver is registered here and again in onResume; onDestroy
		// unregisters it.
		registerReceiver();
	}
	
	/**
	 * 切换播放view
	 * @param activity
	 * @param status
	 */
	public static void switchPlayView(FragmentActivity activity, PlayStatus status){
		// Picks the play fragment by status. iHeart is chosen if the status is iHeart and that
		// feature is on, then Alexa under the same rule, otherwise PlayControlFragment2. For
		// example, an Alexa status with alexaEnabled false falls through to PlayControlFragment2.
		// A replacement is made only when currentPlayFragment is not already of the chosen class.
		if (activity==null) {
			return;
		}
		
		FrameLayout playCtrlLayout = (FrameLayout)activity.findViewById(R.id.vplayctrl);
		// Without the vplayctrl container there is nowhere to place the fragment, so nothing is
		// changed.
		if (playCtrlLayout==null) {
			return;
		}
		
		FragmentManager fm = activity.getSupportFragmentManager();
		String message = "";
		Fragment playView = null;
		boolean needChangeView = false;

		if (status.isIHeart() && AppConfig.iHeartEnabled) {
			if (currentPlayFragment!=null && currentPlayFragment instanceof IHeartRadioPlayView) {
			} else {
				playView = new IHeartRadioPlayView();
				message = "change play view to iheart";
				needChangeView = true;
			}
		} else if (status.isAlexa() && AppConfig.alexaEnabled) {
			if (currentPlayFragment!=null && currentPlayFragment instanceof AlexaPlayView) {
			} else {
				playView = new AlexaPlayView();
				message = "change play view to alexa";
				needChangeView = true;
			}
		} else {
			if (currentPlayFragment!=null && currentPlayFragment instanceof PlayControlFragment2) {
			} else {
				playView = new PlayControlFragment2();
				message = "change play view to Acme view";
				needChangeView = true;
			}
		}
		
		if (needChangeView) {
			// The "sliding up" tag is how refreshPlayView and setPlayViewExpanded find the current
			// play fragment.
			fm.beginTransaction().replace(R.id.vplayctrl, playView, "sliding up").commit();
			currentPlayFragment = playView;
			Log.i("BasePlayView", message);
		}
	}

	/**
	 * 初始化底部播放快slide
	 */
	private void initSlidingPanel() {
		// Adds default fragments only to empty containers, so fragments restored by the fragment
		// manager are kept. The queue transaction is pushed on the back stack, while the control
		// one is not.
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Fragment playControlFragment = fm.findFragmentById(R.id.vplayctrl);
		Fragment playQueueFragment = fm.findFragmentById(R.id.vfrag);
		if (playControlFragment == null) {
			PlayControlFragment2 ctrl_fragment = new PlayControlFragment2();
			fm.beginTransaction().replace(R.id.vplayctrl, ctrl_fragment, "sliding up").commit();
		}
		if (playQueueFragment == null) {
			PlayQueueFragment playqueue_fragment = new PlayQueueFragment();
			if (playqueue_fragment != null) {
				fm.beginTransaction().replace(R.id.vfrag, playqueue_fragment).addToBackStack(null).commit();
			}
		}

		slidingLayout = (SlidingUpPanelLayout) mainView.findViewById(R.id.sliding_layout);
		// A panel height of 0 means no part of the panel shows while collapsed; it opens only
		// through expandPanel.
		slidingLayout.setPanelHeight(0);
		slidingLayout.setEnabled(true);
		slidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.SimplePanelSlideListener() {
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				super.onPanelSlide(panel, slideOffset);
			}

			// 面板收起
			@Override
			public void onPanelCollapsed(View panel) {
				super.onPanelCollapsed(panel);
				// On collapse, both flags are reset, play-controller code is told by broadcast to
				// hide its volume bar, and the device store is told the panel is hidden.
				isPanelCollapsed = true;
				isVolumeBarShown = false;
                WAApplication.instance.sendBroadcast(new Intent("play controller volume bar hide"));
				CurrentDeviceStore.getInstance().onPanelHidden();
			}

			// 面板展开
			@Override
			public void onPanelExpanded(View panel) {
				super.onPanelExpanded(panel);
				isPanelCollapsed = false;
				isVolumeBarShown = false;
				// The play fragment's visibility hint is set only once the panel has fully
				// expanded.
				setPlayViewExpanded(getActivity(), true);
			}
		});
	}

	@Override
	public void initPageViews() {
		// Reads all child views from mainView, so onCreateView must assign mainView before calling
		// this; it ends by building the sliding panel, which needs an attached activity.
		footerView = (RelativeLayout) mainView.findViewById(R.id.vfooter);
		emptyClickView = mainView.findViewById(R.id.iv_empty_click);
		shadowImage = (ImageView) mainView.findViewById(R.id.vshadow);
		headerLayout = (RelativeLayout) mainView.findViewById(R.id.item_ct_header);
		
		sourceHomeIcon = (ImageView)mainView.findViewById(R.id.iv_sourcehome);
		deviceNameText = (TextView)mainView.findViewById(R.id.tv_dev_name);
		deviceHomeIcon = (ImageView)mainView.findViewById(R.id.iv_devicehome);
		
		mainView.findViewById(R.id.vfrag).setBackgroundColor(ThemeColors.contentBackground);
		mainView.setBackgroundColor(ThemeColors.contentBackground);
		initSlidingPanel();
	}
	
	/**
	 * Uses the device alias, falls back to the device name, and shows empty text when both are
	 * empty or there is no current device.
	 */
	private void updateDeviceName(){
		if (deviceNameText!=null) {
			if(WAApplication.instance.currentDevice == null){
				deviceNameText.setText("");
			} else {
				String name = WAApplication.instance.currentDevice.deviceAlias;
				if (StringUtils.isEmpty(name)) {
					name = WAApplication.instance.currentDevice.name;
					if (StringUtils.isEmpty(name)) {
						name = "";
					}
				}
				deviceNameText.setText(name);
			}
		}
	}

	@Override
	public void bindPageListeners() {
		if(sourceHomeIcon!=null){
			sourceHomeIcon.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(getActivity() instanceof MusicContentPagersActivity)
		            {
		                ((MusicContentPagersActivity)getActivity()).showSourceHome(true);
		            }
				}
			});
		}

		if(deviceHomeIcon!=null){
			deviceHomeIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(getActivity() instanceof MusicContentPagersActivity)
		            {
		                ((MusicContentPagersActivity)getActivity()).showDeviceHome(true);
		            }
				}
			});
		}

		// Tapping the mini bar's content expands the panel; the play tap does nothing here.
		setClickListener(new MiniBarClickListener() {
			
			@Override
			public void onPlayClick(View v) {
				
			}
			
			@Override
			public void onClickContent(View v) {
				if (slidingLayout != null) {
					slidingLayout.expandPanel();
				}
			}
		});
		
		// Only in page mode 0 does a tap on the empty area open the middle page and hide the empty
		// area.
		emptyClickView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (WAApplication.pageMode == 0) {
					((MusicContentPagersActivity)getActivity()).showMiddlePage(true);
					emptyClickView.setVisibility(View.GONE);
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		registerReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Undoes onCreate and onActivityCreated in turn: both receivers are unregistered and the
		// three observers removed.
		unregisterReceiver();
		getActivity().unregisterReceiver(playControlReceiver);
		
		ObservableManager.getInstance().deleteObserver(this);  
		CurrentDeviceStore.getInstance().deleteObserver(this); 
		UpdateNotifier.getInstance().deleteObserver(this);
	}

	private void setEmptyClickVisible(boolean visible) {
		if (emptyClickView != null) {
			// Null until initPageViews runs, so events that arrive earlier are dropped.
			emptyClickView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public static void setFooterVisible(boolean visible) {
		if (footerView != null) {
			if(visible){
                footerView.setVisibility(View.VISIBLE);
            }else{
                footerView.setVisibility(View.GONE);
            }
		}
	}
	
	/**
	 * Changes the panel only when the flag shows it is in the opposite state. The play fragment's
	 * visibility hint is still set afterwards, even if the panel was already where it was asked to
	 * be.
	 */
	public static void setPanelExpanded(FragmentActivity activity, boolean isExpanded){
		if (activity==null) {
			return;
		}
		
		if (isExpanded) {
			if (isPanelCollapsed && slidingLayout!=null) {
				slidingLayout.expandPanel();
			}
		}else{
			if (!isPanelCollapsed && slidingLayout!=null) {
				slidingLayout.collapsePanel();
			}
		}
		
		setPlayViewExpanded(activity, isExpanded);
	}
	
	public static void refreshPlayView(FragmentActivity activity){
		if (activity==null) {
			return;
		}
		
		// Finds the play fragment by the tag that switchPlayView and initSlidingPanel use, then
		// calls the refresh that fits its type; a missing fragment or any other type is ignored.
		Fragment playViewFragment = activity.getSupportFragmentManager().findFragmentByTag("sliding up");
		if (playViewFragment!=null) {
			if (playViewFragment instanceof PlayControlFragment) {
				((PlayControlFragment)playViewFragment).hideBubble();
			} else if (playViewFragment instanceof PlayControlView) {
				((PlayControlView)playViewFragment).onLayoutIdle();
			} else if (playViewFragment instanceof PlayControlFragment2) {
				((PlayControlFragment2)playViewFragment).refreshAll();
			}
		}
	}
	
	public static void setPlayViewExpanded(FragmentActivity activity, boolean isExpanded){
		if (activity==null) {
			return;
		}
		
		// Passes the expanded state to the tagged play fragment as its visibility hint, using the
		// same type checks as refreshPlayView.
		Fragment playViewFragment = activity.getSupportFragmentManager().findFragmentByTag("sliding up");
		if (playViewFragment!=null) {
			if (playViewFragment instanceof PlayControlFragment) {
				((PlayControlFragment)playViewFragment).setUserVisibleHint(isExpanded);
			} else if (playViewFragment instanceof PlayControlView) {
				((PlayControlView)playViewFragment).setUserVisibleHint(isExpanded);
			} else if (playViewFragment instanceof PlayControlFragment2) {
				((PlayControlFragment2)playViewFragment).setUserVisibleHint(isExpanded);
			}
		}
	}
	
	public static void clearPlayContent(final FragmentActivity activity){
		if (activity==null) {
			return;
		}
		
		// Posted to the UI thread so the clearing can be requested from any thread; it empties the
		// vfrag container in the shared root view.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((ViewGroup)mainView.findViewById(R.id.vfrag)).removeAllViews();
			}
		});
	}
	
	@Override
	public synchronized void update(Observable observable, Object data) {
		super.update(observable, data);
		
		if (data instanceof FragmentEvent) {
			FragmentEvent event = (FragmentEvent) data;
			if (event.getType().equals(FragmentEventType.TYPE_CT_TMPTY_CHANGED)) {
				// For this event type the payload is unboxed as a Boolean that says whether the
				// empty-click view is shown.
				final boolean visible = (Boolean)event.getPayload();
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						setEmptyClickVisible(visible);
					}
				});
			} 
		}else if(data instanceof ObservableManager.BackgroundChangeEvent){
			final ObservableManager.BackgroundChangeEvent event = (ObservableManager.BackgroundChangeEvent)data;
            switch (event.type) {
            case FULL_BACKGROUD:{
            	handler.post(new Runnable() {
					
					@Override
					public void run() {
		                Bitmap bitmap = event.bitmap;
		                // A null bitmap falls back to the default launch image; otherwise the
		                // given bitmap becomes the background.
		                if(bitmap == null){
		                	DefaultImageHelper.setDefaultImage(shadowImage, getActivity() ,R.drawable.launchflow_launchimage_001_an);
		                }else{
		                	shadowImage.setImageBitmap(bitmap);
		                }
					}
				});
                break;
            } 
            default:
                break;
            }
		}
	}
}
