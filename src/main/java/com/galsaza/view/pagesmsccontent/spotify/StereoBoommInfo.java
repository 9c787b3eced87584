/*
 * Shows a static notice screen whose header title is a resource string in upper case, with the
 * more button hidden and the back button finishing the activity. onCreate inflates the layout
 * before initViews, which needs it for each findViewById, and then attaches the listener.
 */
package com.galsaza.view.pagesmsccontent.spotify;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.ViewUtils;

public class StereoBoommInfo extends Activity {
	Button backButton 		= null;
    Button moreButton 		= null;
    TextView titleText 		= null;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stereoboomm_notice);
        initViews();
        initListeners();
        initExtras();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	ViewUtils.unbindDrawables(this);
    }
    
    public void initViews() {
    	backButton = (Button) findViewById(R.id.vback);
    	titleText = (TextView) findViewById(R.id.vtitle);
    	String title = WAApplication.instance.getResources().getString(R.string.sourcemanage_stereoboomm_002);
        // toUpperCase with no locale argument uses the device's default locale.
        titleText.setText(title.toUpperCase());
        
        moreButton = (Button) findViewById(R.id.vmore);
        moreButton.setVisibility(View.INVISIBLE);
    }
    
    public void initListeners() {
    	// Only the back button gets a listener; the hidden more button has none.
    	backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }
    
    public void initExtras() {
    	
    }
    
}
