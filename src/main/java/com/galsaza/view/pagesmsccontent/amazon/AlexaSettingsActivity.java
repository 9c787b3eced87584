/*
 * Shows the Alexa settings screen for one device, whose address comes from the launching intent's
 * "ip" extra and is passed to every AlexaAuth call. onCreate binds the views, and the end of
 * bindViews starts two asynchronous reads: the current language and the sound-prompt status. The
 * language row stays disabled and the sound section stays hidden until those answers arrive. A
 * language picked in LanguageDialog is sent to the device and then read back. Tapping the sound
 * button flips soundSetting between 0 and 1 through setPrompt, and each write shows a loading
 * indicator that both callbacks hide again.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.textutils.TextViewUtils;
import com.galsaza.Creative.R;
import com.galsaza.alexa.AlexaAuth;
import com.galsaza.app.WAApplication;
import com.galsaza.model.language.LanguageInfo;
import com.galsaza.utils.http.HttpClient;
import com.galsaza.view.dialog.LanguageDialog;
import com.galsaza.view.dialog.ResultCallback;

import app.core.ThemeColors;

import org.json.JSONException;
import org.json.JSONObject;

public class AlexaSettingsActivity extends Activity{
    
	LinearLayout contentLayout;
	View header;
    private TextView titleText;
    private Button backButton;
    private Button moreButton;
    private RelativeLayout chooseLanguageLayout;
    private TextView currentLanguageText;
    private TextView chooseLanguageText;
    private RelativeLayout soundLayout;
    private TextView requestSoundText;
    private TextView requestSoundSubtitle;
    private Button requestSoundButton;
    /**
     * Stays null when the intent has no "ip" extra; the null is still passed to each AlexaAuth
     * call.
     */
    String deviceIp = null;
    String projectName = null;
    
    
    /************ Click Listeners *****************/
    
    View.OnClickListener clickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
        	// Clicks are matched by view identity, so a click from any other view does nothing.
        	if(v == chooseLanguageLayout){
        		showLanguageDialog();
        	}else if (v == requestSoundButton) {
        		// Toggles the value: 1 gives (1+1)%2 = 0 and 0 gives 1. While soundSetting is
        		// still -1, (-1+1)%2 = 0, so the first tap sends 0.
        		setSoundPrompt((soundSetting + 1) % 2);
            }else if (v == backButton) {
            	AlexaSettingsActivity.this.finish();
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alexa_settings_layout);
		
		Intent in = getIntent();
    	// Both extras are optional, and a missing extra leaves its field null.
    	if (in.hasExtra("ip"))
    		deviceIp = in.getStringExtra("ip");
    	if (in.hasExtra("project"))
    		projectName = in.getStringExtra("project");
		
        // bindViews must run first, because setListeners and applyTheme dereference the fields it
        // assigns.
        bindViews();
        setListeners();
        applyTheme();
	}

   
    /**
     * Looks up the views and sets their texts, then starts the two device reads last, because
     * their callbacks write into these views.
     */
    public void bindViews(){
        contentLayout = (LinearLayout) findViewById(R.id.content);
        header = findViewById(R.id.vheader);
    	backButton = (Button) findViewById(R.id.vback);
        titleText = (TextView) findViewById(R.id.vtitle);
        moreButton = (Button) findViewById(R.id.vmore);
        // INVISIBLE hides the more button but keeps its space, so the header layout does not
        // shift.
        moreButton.setVisibility(View.INVISIBLE);
        TextViewUtils.setText(titleText, StringResources.getString("alexa_AMAZON_ALEXA_SETTINGS"), 0);
        chooseLanguageLayout = (RelativeLayout) findViewById(R.id.choose_lan);
        currentLanguageText = (TextView) findViewById(R.id.curr_lan);
        chooseLanguageText = (TextView) findViewById(R.id.choose_lan_txt);
        soundLayout = (RelativeLayout) findViewById(R.id.rl_sound);
        requestSoundButton = (Button) findViewById(R.id.request_sound);
        requestSoundText = (TextView) findViewById(R.id.request_sound_txt);
        requestSoundSubtitle = (TextView) findViewById(R.id.request_sound_subtitle);
        chooseLanguageText.setText(StringResources.getString("devicelist_Choose_Language"));
        requestSoundText.setText(StringResources.getString("alexa_Request_Sounds"));
        requestSoundSubtitle.setText(StringResources.getString("alexa_Play_a_sound_when_you_say_something_to_Alexa"));
        initPageView(contentLayout);
        // The language row starts disabled and the sound section hidden; refreshLanguage and
        // parseSoundPrompt enable or show them only after a valid reply.
        setLanguageEnabled(false);
        setSoundLayoutVisible(false);
        refreshLanguage();
        loadSoundPrompt();
        
    }
    
    public void initPageView(View rootView)
    {
        rootView.setBackgroundColor(WAApplication.instance.getResources().getColor(R.color.white));
        titleText.setTextColor(ThemeColors.sliderText);
        if (header != null)
            header.setBackgroundColor(ThemeColors.sliderAccent);
        if (contentLayout != null)
            contentLayout.setBackgroundColor(ThemeColors.buttonText);

        // Builds a state drawable for the back arrow: the default image tinted sliderText and the
        // highlighted image tinted inactiveGray.
        Drawable drawableBack = StringResources.getStateDrawable(WAApplication.instance, "global_back_default_an", ThemeColors.sliderText, "global_back_highlighted_an", ThemeColors.inactiveGray);
        if (drawableBack != null && backButton != null) {
            // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set
            // to its minimum size first.
            drawableBack.setBounds(0, 0, drawableBack.getMinimumWidth(), drawableBack.getMinimumHeight());
            backButton.setCompoundDrawables(drawableBack, null, null, null);
        }
        
    }
    
    public void setListeners(){
        chooseLanguageLayout.setOnClickListener(clickListener);
        requestSoundButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
    }
    
    private void showLanguageDialog() {
        // The dialog passes the chosen LanguageInfo back, and only its languageCode is sent to the
        // device.
        LanguageDialog dialog = new LanguageDialog(this, new ResultCallback() {
            @Override
            public void onResult(LanguageInfo info) {
                setLanguage(info.languageCode);
            }
        });
        dialog.show();

    }
    
    private void setLanguage(String code) {
        // A null or empty code returns before the loading indicator appears, so nothing has to be
        // hidden again.
        if (TextUtils.isEmpty(code))
            return;
        
        WAApplication.instance.showLoading(AlexaSettingsActivity.this, true, StringResources.getString("adddevice_Setting____"));
        AlexaAuth.setLanguage(deviceIp, code, new HttpClient.Callback() {
            @Override
            public void onSuccess2(Object data) {
            	WAApplication.instance.showMessage(AlexaSettingsActivity.this, true, StringResources.getString("adddevice_Successfully_Set"));
            	// Reads the language back in both outcomes, so the label shows what the device
            	// reports rather than what was requested.
            	refreshLanguage();
            	 WAApplication.instance.showLoading(AlexaSettingsActivity.this, false, null);
            }

            @Override
            public void onError2(Exception error) {
            	WAApplication.instance.showMessage(AlexaSettingsActivity.this, true, StringResources.getString("adddevice_Set_fail"));
            	refreshLanguage();
            	WAApplication.instance.showLoading(AlexaSettingsActivity.this, false, null);
            }
        });
    }

    /**
     * Clears the label and disables the row when the reply is null, is the text "unknown command",
     * or maps to no display name. Any other code shows its display name and enables the row.
     */
    private void refreshLanguage() {
        AlexaAuth.getLanguage(deviceIp, new HttpClient.Callback() {
            @Override
            public void onSuccess2(Object data) {
            	if(data == null){
            		setLanguageEnabled(false);
            		TextViewUtils.setText(currentLanguageText, "", 0);
            		return;
            	}
                String code = (String)data;
                String name;
                // The device answers "unknown command" when it has no language value, and this is
                // treated like an empty name.
                if (code.equals("unknown command"))
                    name = "";
                else
                    name = LanguageInfo.displayNameFor(code);
                if (name == null || name.length() == 0) {
                	setLanguageEnabled(false);
                	TextViewUtils.setText(currentLanguageText, "", 0);
                } else {
                	setLanguageEnabled(true);
                	TextViewUtils.setText(currentLanguageText, name, 0);
                }
            }

            @Override
            public void onError2(Exception error) {
            	setLanguageEnabled(false);
            	TextViewUtils.setText(currentLanguageText, "", 0);
            }
        });
    }

    /**
     * On success soundSetting takes value and the icon matches it. On error soundSetting is kept
     * and the icon is set for the other value, which is the state before the toggle.
     */
    private void setSoundPrompt(final int value) {
    	WAApplication.instance.showLoading(this, true, getString(R.string.Please_wait));
        AlexaAuth.setPrompt(deviceIp, value, new HttpClient.Callback() {
            @Override
            public void onSuccess2(Object data) {
            	soundSetting = value;
            	if(value == 0)
    		    	requestSoundButton.setBackgroundResource(R.drawable.icon_alarm_close);
    		    else if(value == 1)
    		    	requestSoundButton.setBackgroundResource(R.drawable.icon_alarm_open);
    				// This runs after the if/else chain, so the loading indicator is hidden for
    				// every value.
    				WAApplication.instance.showLoading(AlexaSettingsActivity.this, false, null);
            }

            @Override
            public void onError2(Exception error) {
            	WAApplication.instance.showLoading(AlexaSettingsActivity.this, false, null);
            	if(value == 0)
    		    	requestSoundButton.setBackgroundResource(R.drawable.icon_alarm_open);
    		    else if(value == 1)
    		    	requestSoundButton.setBackgroundResource(R.drawable.icon_alarm_close);
            }
        });
    }

    private void loadSoundPrompt() {
        // On success with null data nothing changes, so the sound section stays hidden as
        // bindViews left it. An error hides it explicitly.
        AlexaAuth.getAsrStatus(deviceIp, new HttpClient.Callback() {
            @Override
            public void onSuccess2(Object data) {
            	if(data != null){
            		String text = (String)data;
            		Log.i("AMAZON_ALEXA", "getDeviceAlexaSound onSuccess:"+text);
            		parseSoundPrompt(text);
            	}
            }

            @Override
            public void onError2(Exception error) {
            	setSoundLayoutVisible(false);
            }
        });
    }
    
    /**
     * -1 until a status is parsed or a write succeeds; 0 and 1 select the close and open icons.
     */
    int soundSetting = -1;
    
    /**
     * For example, {"hands_free":1,"have_prompt":0} shows the section, enables the button, sets
     * soundSetting to 0 and uses the close icon. {"hands_free":0}, a missing key, or unparsable
     * text hides the section.
     */
    private void parseSoundPrompt(String text){
    	try {
			JSONObject object = new JSONObject(text);
			if(object.has("hands_free")){
				int hands_free = object.getInt("hands_free");
				if(hands_free == 1){
					setSoundLayoutVisible(true);

					if(object.has("have_prompt")){
						int sound = object.getInt("have_prompt");
						setSoundButtonEnabled(true);
	    				// have_prompt is stored as it comes; a value other than 0 or 1 leaves the
	    				// button icon unchanged.
	    				soundSetting = sound;
						if(soundSetting == 0)
				    		requestSoundButton.setBackgroundResource(R.drawable.icon_alarm_close);
				    	else if(soundSetting == 1)
				    		requestSoundButton.setBackgroundResource(R.drawable.icon_alarm_open);
					}else{
						setSoundButtonEnabled(false);
					}
				}else{
					setSoundLayoutVisible(false);
				}
			}else{
				setSoundLayoutVisible(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			setSoundLayoutVisible(false);
		}
    }
    
    private void setLanguageEnabled(boolean flag){
    	chooseLanguageLayout.setEnabled(flag);
    }
    
    private void setSoundLayoutVisible(boolean flag){
    	soundLayout.setVisibility(flag? View.VISIBLE:View.GONE);
    }
    
    private void setSoundButtonEnabled(boolean flag){
    	requestSoundButton.setEnabled(flag);
    	// A disabled button always shows the close icon, whatever soundSetting holds.
    	if(!flag)
    		requestSoundButton.setBackgroundResource(R.drawable.icon_alarm_close);
    }
    
    public void applyTheme(){
    	// Runs after initPageView, so this background replaces the two colors set there on
    	// contentLayout.
    	contentLayout.setBackgroundColor(ThemeColors.contentBackground);
    	chooseLanguageText.setTextColor(ThemeColors.pressedText);
    	currentLanguageText.setTextColor(ThemeColors.pressedText);
    	requestSoundText.setTextColor(ThemeColors.pressedText);
    }
}
