/*
 * Device search step. While the fragment is resumed, a background SearchThread reads the device
 * count from DeviceManager2 once a second and posts it back through dotsHandler, which also
 * animates dots after the search hint. A count above zero is shown, and the activity is finished
 * on the third poll that reports devices. After six polls that report none, or when a custom
 * connected broadcast arrives, the add-device button appears and leads to the password step or the
 * WPS step. A connection receiver kept registered from onCreate to onDestroy replaces that button
 * with a Wi-Fi settings shortcut when a custom disconnected broadcast arrives.
 */
package com.galsaza.view.pagesmsccontent.easylink.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.core.AppConfig;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.service.DeviceManager2;
import com.galsaza.utils.WifiUtils;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity.LinkStep;

import java.util.concurrent.atomic.AtomicInteger;

public class SearchingFragment extends LinkStepFragment {
	private Typeface regularFont = null;
	private Typeface boldFont = null;
	
	private Button wifiSettingButton;
	private TextView searchResultsText;
	
	private View rootView = null;
	
	private TextView searchHintText = null;
	private TextView devStatusText = null;
	private Button addDeviceButton = null;
	
	/**
	 * The hint text as the layout sets it, captured once so the dot animation appends to the same
	 * base each time rather than to its own output.
	 */
	private String searchHintBase = null;
	
	/**
	 * Non-null only while resumed: onResume starts a thread if there is none, and onPause stops it
	 * and drops the reference.
	 */
	private SearchThread searchThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		regularFont = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Gotham-Book.ttf");
		boldFont = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Gotham-Bold.ttf");
		

		// Registered in onCreate, before any view exists, so broadcasts can arrive before
		// initViews; the null checks in setConnectedState and in the disconnect branch cover that
		// case.
		registerConnectionReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null)
			rootView = inflater.inflate(R.layout.frag_link_add, null);

		initViews();
		setupListeners();
		initUi();

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new thread also starts with fresh readiness and timeout counters, so the poll counts
		// begin again after each resume.
		if (searchThread == null) {
			searchThread = new SearchThread();
			searchThread.start();
		}
		
		// Both branches hide the add button, and setConnectedState(false) also hides the settings
		// button, so on disconnect the settings button has to be shown again after that call.
		if (WifiUtils.isWifiDisconnected())
		{
			setConnectedState(false);
			wifiSettingButton.setVisibility(View.VISIBLE);
			setProgressVisibility(View.VISIBLE);
		}
		else
		{
			setConnectedState(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (searchThread != null) {
			searchThread.stopSearch();
			searchThread = null;
		}

	}
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    // Stops the animation chain, which otherwise reposts itself every 500 ms and keeps writing
	    // to a view that no longer exists.
	    if (dotsHandler != null) {
            dotsHandler.removeCallbacksAndMessages(null);
        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterConnectionReceiver();
	}

	public void initViews() {
		searchHintText = (TextView) rootView.findViewById(R.id.txt_search_hint);
		devStatusText = (TextView) rootView.findViewById(R.id.txt_hint_dev_status);
		devStatusText.setVisibility(View.VISIBLE);
		addDeviceButton = (Button) rootView.findViewById(R.id.btn_dev_add);
		
		searchResultsText = (TextView) rootView.findViewById(R.id.txt_search_results);
		wifiSettingButton  = (Button) rootView.findViewById(R.id.btn_dev_wifi_setting);
		
		searchHintBase = searchHintText.getText().toString();
		
		// Starts the animation at step 0; each message queues the next one.
		dotsHandler.sendEmptyMessage(0);
		
		onSearchStarted();
	}

	public void setupListeners() {
		bindStepButtons(rootView);
		addDeviceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    
			    // With AppConfig.skipPasswordInput the flow goes straight to the WPS step;
			    // otherwise the password input step comes next.
			    if (AppConfig.skipPasswordInput)
			        ((LinkDeviceAddActivity) getActivity()).showStep(LinkStep.LINK_STEP_WPS);
			    else
			        ((LinkDeviceAddActivity) getActivity()).showStep(LinkStep.LINK_INPUT_PWD);
			    

			}
		});
		
		wifiSettingButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));				
			}
		});
	}

	public void initUi() {

		applyBackground();
	}
	
	/**
	 * Called on the search thread for each poll.
	 */
	private int getDeviceCount(){
		return DeviceManager2.getInstance().getDevices().size();
	}

	// Animates trailing dots after the search hint, cycling every 500 ms
	private Handler dotsHandler = new Handler() {		
        @Override
        public void handleMessage(Message msg) {
        	
            super.handleMessage(msg);
            
            // msg.what carries the step from 0 to 5; step n shows n + 1 dots after the base text
            // and a line break, then queues step n + 1 500 ms later, e.g. step 5 shows six dots
            // and wraps to 0.
            int counter = msg.what;
            
            String hint = searchHintBase + " \n";
            
            switch (counter) {
            case 0:           
                searchHintText.setText(hint + " .");    
                break;
            case 1:
                searchHintText.setText(hint + " ..");  
                break;
            case 2:
                searchHintText.setText(hint + " ...");  
                break;
            case 3:                
                searchHintText.setText(hint + " ....");
                break;
            case 4:                
                searchHintText.setText(hint + " .....");
                break;
            case 5:                
                searchHintText.setText(hint + " ......");
                break;
            default:
                break;            
            }
            
            
            counter++;
            
            if (counter >= 6)
                counter = 0;
            
            sendEmptyMessageDelayed(counter, 500);
        }            
    };
    
    private boolean receiverRegistered = false;
    
    private void showSearchResult(final int count,
			final boolean finished) {
		// Posting through dotsHandler runs the update on that handler's thread instead of the
		// polling thread that calls this method.
		dotsHandler.post(new Runnable() {
			@Override
			public void run() {
				if (count > 0) {
					String resultString = WAApplication.instance.getResources().getString(
							R.string.deviceaddflow_search_003);
					// For a count of 1, a result string ending in "devices" loses its final "s",
					// so "%d devices" becomes "%d device" before formatting.
					if(resultString.toLowerCase().endsWith("devices") && count==1 && resultString.endsWith("s"))
					{
						resultString = resultString.substring(0, resultString.length()-1);
					}
					searchResultsText.setText(String.format(resultString, count));
					searchResultsText.setVisibility(View.VISIBLE);
					
					// isSearchReady counts its own calls, so with a thread present the activity
					// finishes on the third poll that reports a non-zero count.
					if (searchThread != null && searchThread.isSearchReady() && getActivity() != null) {
						getActivity().finish();
					}
					
					if (finished && getActivity() != null) {
						getActivity().finish();
					}
					
				} else {
					if (searchThread != null) {
						// isTimedOut also counts its calls, and only polls with no devices reach
						// it, so the sixth such poll shows the add button; neither counter is
						// reset when results change.
						if (searchThread.isTimedOut()) {
							searchResultsText.setText("");
							searchResultsText.setVisibility(View.INVISIBLE);
							setConnectedState(true);
						}
					} else {
						searchResultsText.setText("");
						searchResultsText.setVisibility(View.INVISIBLE);
						
					}
					// A finished poll that found nothing always shows the add button.
					if (finished)
						setConnectedState(true);
				}                    
			}
		});
	}
	
	private void setConnectedState(boolean isConnected){
		// Does nothing until all three views are bound. The connected state shows the add button
		// and status text; the disconnected state hides them with INVISIBLE so the layout keeps
		// its space. The settings button is hidden in both cases.
		if (this.addDeviceButton != null && this.devStatusText != null && this.wifiSettingButton != null) {
			if (isConnected) {
				setProgressVisibility(View.VISIBLE);
				
				this.addDeviceButton.setVisibility(View.VISIBLE);
				this.devStatusText.setVisibility(View.VISIBLE);
			} else {
				setProgressVisibility(View.GONE);
				
				this.addDeviceButton.setVisibility(View.INVISIBLE);
				this.devStatusText.setVisibility(View.INVISIBLE);
			}
			
			this.wifiSettingButton.setVisibility(View.INVISIBLE);
		}
	}
	
	private void setProgressVisibility(int visibility){
	}
	
	/**
	 * The flag keeps the receiver from being registered twice; the filter takes two custom action
	 * strings besides the platform Wi-Fi and connectivity actions.
	 */
	private void registerConnectionReceiver(){
		if (!receiverRegistered){
			IntentFilter filter = new IntentFilter();
			filter.addAction("wifi  connected");
			filter.addAction("wifi disconnected");
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			
			getActivity().registerReceiver(connectionReceiver,
					filter);
			receiverRegistered = true;
		}
	}
	
	private void unregisterConnectionReceiver(){
		if (receiverRegistered){
			getActivity().unregisterReceiver(connectionReceiver);
		}
	}

	BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only the two custom actions change the UI; the platform actions in the filter also
			// reach this method but leave everything as it is.
			if (action.equals("wifi  connected")) {
				setConnectedState(true);
			} else if (action.equals("wifi disconnected")) {				
				
				setConnectedState(false);
				
				// Shown after setConnectedState, which hides it, and only once the view is bound.
				if (wifiSettingButton != null) {
					wifiSettingButton.setVisibility(View.VISIBLE);
					setProgressVisibility(View.VISIBLE);
				}
			}
			
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				int wifiState = intent.getIntExtra(
						WifiManager.EXTRA_WIFI_STATE, 0);

				switch (wifiState) {
				default: {
					break;
				}
				}
			}
		}
	};
	
	private void onSearchStarted(){
	}
	
	public void applyBackground(){
        if (rootView != null) {
            Drawable drawable = StringResources.getDrawable(WAApplication.instance, 0,
                    "icon_easylink_seachdevices_bg");
            
            if (drawable != null)
                rootView.setBackgroundDrawable(drawable);
            else
                rootView.setBackgroundColor(0xffffffff);
        }
    }

	// Polls the device list once a second while Wi-Fi is up
	class SearchThread extends Thread {
		private boolean running = true;
		private long lastAliveMillis = 0;
		private long timeoutMillis = Long.MAX_VALUE;
		private long now = 0;
		private AtomicInteger readyCounter = new AtomicInteger(0);
		private AtomicInteger timeoutCounter = new AtomicInteger(0);

		public void stopSearch() {
			running = false;
		}
		
		/**
		 * Each call adds one and returns true when the previous count was at least 2, e.g. the
		 * first three calls return false, false, true.
		 */
		public boolean isSearchReady(){
			boolean ready = false;
			int currentCount = readyCounter.getAndAdd(1);
			
			if (currentCount >= 2){
				ready = true;
			}
			
			return ready;
		}
		
		/**
		 * Counts the same way with a threshold of 5, so the sixth call is the first to return
		 * true.
		 */
		public boolean isTimedOut(){
			boolean timedOut = false;
			int currentCount = timeoutCounter.getAndAdd(1);
			
			if (currentCount >= 5){
				timedOut = true;
			}
			
			return timedOut;
		}
		
		@Override
		public void run() {
			super.run();
			pollDevices();
		}

		private void pollDevices() {
			// Starts the timeout clock.
			lastAliveMillis = System.currentTimeMillis();
			do {
				try {
					// An interrupt is only logged; the loop ends only when running is false at the
					// check below or when the timeout branch returns.
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// While Wi-Fi is down the clock is reset each second, so only connected time
				// counts toward the timeout and no result is posted.
				if (WifiUtils.isWifiDisconnected()) {
					lastAliveMillis = System.currentTimeMillis();
				} else {
					now = System.currentTimeMillis();
					
					// The finishing branch needs the connected time to reach timeoutMillis, which
					// this class sets only to Long.MAX_VALUE; otherwise each second posts the
					// current count as a result that is not finished.
					if (now - lastAliveMillis >= timeoutMillis) {						
						int deviceCount = getDeviceCount();
						showSearchResult(deviceCount, true);
						running = false;
						return;
					}
					int deviceCount = getDeviceCount();					
					showSearchResult(deviceCount, false);
				}
			} while (running);
		}
	}
}
