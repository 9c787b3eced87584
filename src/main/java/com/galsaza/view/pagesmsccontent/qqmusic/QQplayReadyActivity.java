/*
 * Shows a setup screen for an external music app: a hint line with an inline icon, a looping
 * five-frame animation, a link text and two buttons. onCreate inflates the layout, then initViews,
 * initListeners and initAnimation fill the fields and wire the handlers, and last it resolves a
 * launch intent for the package named there. The next button uses that intent, and both the next
 * and back buttons finish the activity.
 */
package com.galsaza.view.pagesmsccontent.qqmusic;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;

public class QQplayReadyActivity extends Activity {

	private TextView webLink;
	private TextView hintText;
	private ImageView animImage;
	private CheckBox againCheckBox;
	private Button nextButton;
	private LinearLayout backButton;
	/**
	 * Resolved once at the end of onCreate. It is null when the package manager finds no
	 * launchable activity for the package, and then the next button only finishes.
	 */
	private Intent launchIntent;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before initViews, because each findViewById looks in it. The
		// fields must then be filled before the listeners and the animation use them.
		setContentView(R.layout.activity_qqplay_ready);

		initViews();
		initListeners();
		initAnimation();
		
		PackageManager packageManager = WAApplication.instance.getApplicationContext().getPackageManager();
		launchIntent = new Intent();
		launchIntent = packageManager.getLaunchIntentForPackage("com.tencent.qqmusic");
		
	}	

	public void initViews() {
		webLink   = (TextView)findViewById(R.id.qqplay_ready_web);
		hintText  = (TextView) findViewById(R.id.qqplay_new_hint);
		animImage = (ImageView) findViewById(R.id.qqplay_new_anim);
		againCheckBox = (CheckBox) findViewById(R.id.qqplay_ready_again);
		nextButton = (Button)findViewById(R.id.qqplay_ready_next);
		backButton = (LinearLayout) findViewById(R.id.qqplay_ready_back);
		
		// The second string appears colored inside the link text. The click handler also opens it
		// as an address, with a trailing slash added.
		String text = getString(R.string.sourcemanage_qqplayer_ggmm_005) + "<font color=#00b28e>" 
				+ getString(R.string.sourcemanage_qqplayer_ggmm_006).toString() + "</font>";  
        webLink.setText(Html.fromHtml(text));
        
        hintText.setText(buildHintText());
	}
	
	public void initListeners() {
		webLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
	            intent.setAction("android.intent.action.VIEW");    
	            Uri content_url = Uri.parse(getString(R.string.sourcemanage_qqplayer_ggmm_006) + "/");
	            intent.setData(content_url);
                startActivity(intent);
			}
		});
		
		againCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
			}
		});
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The activity finishes even when no launch intent was found, so the screen closes
				// either way.
				if (launchIntent != null) {
					startActivity(launchIntent);
				}
				finish();
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	public void initAnimation() {
		playFrameAnimation();
	}

	/** Builds the hint text with an icon over the last character of its first part */
	private SpannableStringBuilder buildHintText() {
		SpannableStringBuilder hint = new SpannableStringBuilder();
		// The cast expects the named drawable to be a BitmapDrawable; any other kind throws
		// ClassCastException.
		Bitmap blankPic = ((BitmapDrawable) StringResources.getDrawable(
				WAApplication.instance, 0, "sourcemanage_qqmusic_006")).getBitmap();
		ImageSpan blank = new ImageSpan(this, blankPic);

		SpannableString hintFirst = new SpannableString(
				StringResources.getString(WAApplication.instance, 0,
						"sourcemanage_qqplayer_ggmm_009_first"));
		// The second part is a format string whose placeholder takes the app name.
		SpannableString hintSec = new SpannableString(String.format(StringResources.getString(WAApplication.instance, 0,
				"sourcemanage_qqplayer_ggmm_009_second"),getResources().getString(R.string.app_name)));

		// The image covers only the last character, from length-1 to length. An empty first string
		// would give a start of -1, so it must hold at least one character.
		hintFirst.setSpan(blank, hintFirst.length() - 1, hintFirst.length(),
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		hint.append(hintFirst);
		hint.append(hintSec);
		return hint;
	}
	
	private void playFrameAnimation() {
		AnimationDrawable anim = new AnimationDrawable();

		// Frames are the drawables named ..._001 through ..._005. The first four show for 500 ms
		// each and the fifth for 2000 ms, so one cycle lasts 4 x 500 + 2000 = 4000 ms and then
		// repeats.
		for (int i = 1; i <= 5; i++) {
			Drawable f = StringResources.getDrawable(WAApplication.instance, 0,
					"sourcemanage_qqmusic_00" + i);
			if (i == 5) {
				anim.addFrame(f, 2000);
			} else {
				anim.addFrame(f, 500);
			}
		}

		/** Specify whether the animation should play only once or repeat */
		anim.setOneShot(false);
		animImage.setImageDrawable(anim);

		/** Start playing the animation */
		anim.start();

	}
	
}
