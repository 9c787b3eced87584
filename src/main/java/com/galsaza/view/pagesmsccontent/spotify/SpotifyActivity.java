/*
 * Shows an instruction screen for an external music app, with a themed header, four step texts, a
 * help link, a launch button and a don't-show-again checkbox. onCreate inflates the layout,
 * initViews looks up the views and tints the back icon, initListeners attaches the small listener
 * classes of this package, and applyTheme fills in colors and localized texts. The listeners call
 * back into the activity: the back and more buttons finish it, the web-visit text calls
 * openSupportPage, and the launch listener starts the other app.
 */
package com.galsaza.view.pagesmsccontent.spotify;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.ActivityUtils;
import com.galsaza.utils.ViewUtils;

import app.core.ThemeColors;

public class SpotifyActivity extends Activity {
    Button backButton = null;
    Button moreButton = null;
    TextView titleText = null;
    TextView introText = null;
    TextView helpLinkText = null;
    TextView openAppText = null;
    TextView step1Text = null;
    TextView step2Text = null;
    TextView step3Text = null;
    TextView step4Text = null;
    TextView webVisitText = null;
    Button settingButton = null;
    CheckBox helpCheckBox = null;
    
    LinearLayout content = null;
    View header = null;
    
    /**
     * Taken from the application in initViews. applyTexts reads colors through it, so initViews
     * has to run first.
     */
    private Resources resources = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spotify_notice);
        initViews();
        initListeners();
        applyTheme();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	ViewUtils.unbindDrawables(this);
    }
    
    public void initViews() {
    	resources = WAApplication.instance.getResources();
    	
    	content = (LinearLayout) findViewById(R.id.vcontent);
    	
    	header = findViewById(R.id.vheader);
        
    	backButton = (Button) findViewById(R.id.vback);
        backButton.setVisibility(View.VISIBLE);
        titleText = (TextView) findViewById(R.id.vtitle);
        
        // The back icon gets a tint list of the light icon color and inactive gray. The button
        // background is replaced only when a drawable came back.
        Drawable drawable = StringResources.tintDrawable(resources.getDrawable(R.drawable.select_icon_menu_back));
		android.support.v4.graphics.drawable.DrawableCompat.setTintList(drawable, StringResources.getTintList(ThemeColors.lightIcon,
				ThemeColors.inactiveGray));
		if (drawable != null) {
			backButton.setBackground(drawable);
		}
		
		introText = (TextView) findViewById(R.id.txt1);
		helpLinkText =(TextView) findViewById(R.id.txt2);
		openAppText =(TextView) findViewById(R.id.txt3);
    	step1Text = (TextView) findViewById(R.id.txt_spotify_step1);
    	step2Text = (TextView) findViewById(R.id.txt_spotify_step2);
    	step3Text = (TextView) findViewById(R.id.txt_spotify_step3);
    	step4Text = (TextView) findViewById(R.id.txt_spotify_step4);
    	
    	moreButton = (Button) findViewById(R.id.vmore);
        // INVISIBLE hides the button while keeping its space in the layout.
        moreButton.setVisibility(View.INVISIBLE);
        
        webVisitText = (TextView) findViewById(R.id.spotify_web_visit);
        settingButton = (Button) findViewById(R.id.btn_spotify_setting);
        helpCheckBox = (CheckBox) findViewById(R.id.radiobutton_spotify_help_show);
        // This is set before initListeners attaches HelpCheckListener, so the initial state writes
        // no setting.
        helpCheckBox.setChecked(false);
    }
    
    public void initListeners() {
    	moreButton.setOnClickListener(MoreButtonListener.create(this));
        backButton.setOnClickListener(BackButtonListener.create(this));
        webVisitText.setOnClickListener(HelpClickListener.create(this));
       	// The run-now button starts the other app through SpotifyLaunchListener. That listener
       	// finishes the activity only when the launch intent resolves and otherwise shows a toast.
       	settingButton.setOnClickListener(SpotifyLaunchListener.create(this));
       	helpCheckBox.setOnCheckedChangeListener(HelpCheckListener.getInstance());
    }
    
    public void applyTheme() {
    	applyTexts();
    }
    
    private void applyTexts() {
    	// Header, content and the text views below are null-checked, so a layout without them
    	// still works. The buttons, title and checkbox are used without a check and must exist.
    	if(header != null) {
    		header.setBackgroundColor(resources.getColor(R.color.color_25252F));
    	}
    	
    	if(content != null) {
    		content.setBackgroundColor(resources.getColor(R.color.color_17171A));
    	}
    	
    	backButton.setVisibility(View.VISIBLE);
    	
    	titleText.setVisibility(View.VISIBLE);
    	titleText.setText(StringResources.getString("Spotify"));
    	
    	moreButton.setVisibility(View.INVISIBLE);

    	// Spotify website
    	webVisitText.setTextColor(resources.getColor(R.color.color_00ACC1));
    	
    	if(introText != null) {
    		introText.setText(StringResources.getString("spotify_Spotify_lets_you_listen_to_millions_of_songs___the_artists_you_love__the_latest_hits__and_di"));
    		introText.setTextColor(resources.getColor(R.color.gray));
    	}
    	
    	if(openAppText != null) {
    		openAppText.setText(StringResources.getString("spotify_Open_the_Spotify_App_"));
    		openAppText.setTextColor(resources.getColor(R.color.color_00ACC1));
    	}
    	
    	if(helpLinkText != null) {
    		helpLinkText.setText(StringResources.getString("spotify_For_information_on_how_to_setup_and_use_Spotify_Connect_please_visit"));
    		helpLinkText.setTextColor(resources.getColor(R.color.gray));
    	}
    	
    	if(step1Text != null) {
    		step1Text.setText(StringResources.getString("spotify_Play_any_song_of_your_choosing_"));
    		step1Text.setTextColor(resources.getColor(R.color.gray));
    	}
    	
    	if(step2Text != null) {
    		step2Text.setText(StringResources.getString("spotify_Tap_the_Spotify_Connect_icon___myicon___"));
    		step2Text.setTextColor(resources.getColor(R.color.gray));
    	}

    	if(step3Text != null) {
    		String fromStr = StringResources.getString("spotify_3__Tap_the_Device_Available_at_the_bottom_");
    		String str = StringResources.getString("spotify_Devices_Available");
    		
    		// Finds the localized phrase inside the sentence. For the sentence "3. Tap Devices
    		// Available at the bottom" and the phrase "Devices Available", pos is 7 and the spans
    		// cover 7 to 24. When the phrase is absent, pos is -1 and the text stays plain.
    		int pos = fromStr.indexOf(str);
    		
    		SpannableString ss = new SpannableString(fromStr);

        	if (pos >= 0) {
        		ss.setSpan(new ForegroundColorSpan(Color.WHITE), pos, pos+str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        		ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), pos, pos+str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
        	}
        	
    		step3Text.setText(ss);
    		// The gray text color applies to the whole view, while the white span overrides it for
    		// the matched phrase.
    		step3Text.setTextColor(resources.getColor(R.color.gray));
    	}
    	
    	if(step4Text != null) {
    		step4Text.setText(StringResources.getString("spotify_Tap_the_song_that_is_currently_playing_at_the_bottom_of_the_app_"));
    		step4Text.setTextColor(resources.getColor(R.color.gray));
    	}
    	
    	settingButton.setText(StringResources.getString("spotify_RUN_NOW"));
    	
    	helpCheckBox.setText(StringResources.getString("spotify_Don_t_show_again_"));
    	helpCheckBox.setTextColor(resources.getColor(R.color.gray));
    }
    
    /**
     * Package-private so HelpClickListener can call it when the web-visit text is tapped. It hands
     * a fixed support page address to ActivityUtils.openUrl.
     */
    final void openSupportPage() {
    	ActivityUtils.openUrl(this, "https://support.spotify.com/us/learn-more/guides/#!/article/spotify-connect");
    }
}
