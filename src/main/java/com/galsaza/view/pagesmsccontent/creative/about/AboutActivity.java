/*
 * Shows a static about screen with labels, the app name and the version name from WAApplication,
 * under a header whose back button closes the activity. onCreate binds the views first, then
 * attaches click handlers, then colors the header; the handlers need the fields that initViews
 * assigns. Tapping the feedback row opens ContainerActivity with a fragment tag. Tapping the
 * privacy-policy text opens a fixed web address through ACTION_VIEW.
 */
package com.galsaza.view.pagesmsccontent.creative.about;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.ContainerActivity;

public class AboutActivity extends Activity {

    private TextView versionView;
    private TextView feedbackView;
    private TextView copyrightView;
    private TextView privacyPolicyView;
    private RelativeLayout feedbackLayout;
    private Button backButton;
    private Button moreButton;
    private TextView titleView;
    private TextView appVersionView;
    private TextView appNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.creative_about_info_layout);
        initViews();
        setListeners();
        initLayout();
    }

    /**
     * Every field is looked up in the layout set in onCreate, so this must run after
     * setContentView; a missing id leaves a null field, and the later setText or listener call
     * throws.
     */
    public void initViews(){
        versionView = (TextView) findViewById(R.id.txt_version);
        feedbackView = (TextView) findViewById(R.id.txt_feedback);
        copyrightView = (TextView) findViewById(R.id.copyright);
        feedbackLayout = (RelativeLayout) findViewById(R.id.rl_feedback);
        privacyPolicyView = (TextView) findViewById(R.id.privacy_policy);
        backButton = (Button) findViewById(R.id.vback);
        moreButton = (Button) findViewById(R.id.vmore);
        titleView = (TextView) findViewById(R.id.vtitle);
        appVersionView = (TextView) findViewById(R.id.app_version);
        appNameView = (TextView) findViewById(R.id.tv_app_name);

        //版权声明
        copyrightView.setText(StringResources.getString("Copyright © Creative Technology Ltd. 2018.All rights reserved."));
        //隐私权政策
        privacyPolicyView.setText(StringResources.getString("setting_Privacy_Policy"));
        //反馈
        feedbackView.setText(StringResources.getString("Feedback"));
        //版本
        versionView.setText(StringResources.getString("setting_Version"));
        //关于
        titleView.setText(StringResources.getString("content_About"));

        appNameView.setText(StringResources.getString("Sound Blaster InterConnect"));
        // INVISIBLE hides the unused header button but, unlike GONE, keeps its space in the
        // layout.
        moreButton.setVisibility(View.INVISIBLE);

        //版本名
        String versionName = WAApplication.instance.getVersionName();
        appVersionView.setText(versionName);
    }

    public  void  setListeners(){
        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ContainerActivity receives the tag creative_feedback under the FRAGMENT_TAG
                // extra.
                Intent intent = new Intent(AboutActivity.this, ContainerActivity.class)
                        .putExtra("FRAGMENT_TAG", "creative_feedback");
                startActivity(intent);
            }
        });

        privacyPolicyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The intent names no target class, so the system picks an app that can view the
                // URI; if none exists, startActivity throws ActivityNotFoundException.
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse("http://www.vendor.example/privacy");
                intent.setData(content_url);
                startActivity(intent);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing returns to whatever activity started this one.
                AboutActivity.this.finish();
            }
        });
    }

    public void  initLayout(){
        setHeaderColor();
    }

    private void setHeaderColor() {
        // The header is found on the activity, so it must be part of the layout inflated in
        // onCreate.
        findViewById(R.id.vheader).setBackgroundColor(getResources().getColor(R.color.color_25252F));

    }
}
