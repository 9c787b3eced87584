/*
 * Shows the iHeartRadio entry page, where a sign-up button and a log-in button each replace the
 * fragment in the R.id.vfrag container with the matching page. The content view is inflated and
 * set up only once, in onCreateView. Setup runs initPageViews, bindPageListeners, finishPageSetup
 * and initPageView in that order, then registers the radio client. Registration depends on an
 * "index" counter in private shared preferences, which the login page also uses, so the client is
 * only requested while that counter reads zero.
 */
package com.galsaza.view.pagesmsccontent.iheartsignup;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.iheart.ClientInfo;
import com.galsaza.iheart.service.IHeartRequests;
import com.galsaza.view.pagesmsccontent.BottomPlayFragment;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.iheartradio.IHeartContentFragment;

public class IHeartIndexFragment extends IHeartContentFragment {

    private Button backButton;
    private Button moreButton;
    private Context appContext;
    private Button signUpButton;
    private TextView titleView;
    private Button logInButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // registerClient reads its preferences through the application context kept here.
        appContext = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

        // contentView is inherited and survives view recreation, so a fragment coming back from
        // the back stack reuses its views and does not register the client again.
        if (null == contentView) {
            contentView = inflater.inflate(R.layout.frag_niheartradio_index_page, null);

            initPageViews();
            bindPageListeners();
            finishPageSetup();
            initPageView(contentView);
            registerClient();

        }
        return contentView;
    }


    // 设置播放控制界面
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The bottom player footer is turned back on every time the activity is created for this
        // page.
        BottomPlayFragment.setFooterVisible(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void initPageViews() {
        // The header background is cleared and the title left blank, so the entry page shows no
        // heading text.
        contentView.findViewById(R.id.vheader).setBackground(null);
        titleView = (TextView) contentView.findViewById(R.id.vtitle);
        titleView.setText("");

        backButton = (Button) contentView.findViewById(R.id.vback);
        moreButton = (Button) contentView.findViewById(R.id.vmore);

        // INVISIBLE, not GONE, so the hidden more button still keeps its place in the header
        // layout.
        moreButton.setVisibility(View.INVISIBLE);

        signUpButton = (Button) contentView.findViewById(R.id.btn_sign_in);
        logInButton = (Button) contentView.findViewById(R.id.btn_log_in);

        signUpButton.setText(StringResources.getString(WAApplication.instance, 0, "iheartradio_Sign_Up"));
        logInButton.setText(StringResources.getString(WAApplication.instance, 0, "iheartradio_Have_an_account__Log_in"));
    }

    @Override
    protected boolean useBlurBackground() {
        return false;
    }

    @Override
    public void bindPageListeners() {

        bindClickListener(backButton);

        signUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // A new fragment instance is built on each tap, so the sign-up page never keeps
                // state from an earlier visit.
                IHeartSignUpFragment fragment = new IHeartSignUpFragment();

                FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, fragment, false);


            }
        });

        logInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                IHeartLoginFragment fragment = new IHeartLoginFragment();

                FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, fragment, false);


            }
        });
    }

    @Override
    public void finishPageSetup() {
        super.finishPageSetup();
    }

    @Override
    protected void applyBackground() {
    }

    // Registers the radio client only on the first run
    private void registerClient() {
        SharedPreferences sharePreferences = appContext.getSharedPreferences("index", Context.MODE_PRIVATE);
        int index = sharePreferences.getInt("index", 0);
        // A counter of 0 means no registration has succeeded yet. The edit raises it to 1, but the
        // commit waits for onSuccess. On failure nothing is written, so the next creation of this
        // page tries again.
        if (index == 0) {
            final SharedPreferences.Editor editor = sharePreferences.edit();
            editor.putInt("index", ++index);


            IHeartRequests.registerRadioClient(new IHeartRequests.RegisterClientCallback() {
                @Override
                public void onSuccess(ClientInfo clientInfo) {
                    editor.commit();
                }

                @Override
                public void onFailure(Throwable error) {

                }
            });

        }
    }
}
