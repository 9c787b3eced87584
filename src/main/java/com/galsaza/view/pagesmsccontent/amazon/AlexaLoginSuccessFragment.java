/*
 * Shows the page that follows a successful Alexa login. It inflates one layout, fills in the
 * title, subtitle and device name, and shows either a GIF or the three-image success view. It
 * themes the page and wires the next, done and settings buttons. onCreateView runs initPageViews,
 * bindPageListeners and finishPageSetup in that order, so refreshContent replaces the subtitle and
 * next-button text set earlier. setSetupParams must be called before the view is created for the
 * device name and images to appear. onResume schedules imageThree to become visible after a delay.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.skin.StringResources;
import com.textutils.TextViewUtils;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.event.UpdateNotifier;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.custom_view.GifView;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import app.core.AppConfig;
import app.core.ThemeColors;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class AlexaLoginSuccessFragment extends AlexaBaseFragment
{
    /**
     * Inflated on the first onCreateView and kept, so later calls reuse the same view tree while
     * still re-running all the setup steps on it.
     */
    private View rootView = null;
    private Resources resources = null;
    private ImageView logoImage = null;
    private Button settingsButton;
    private Button nextButton = null;
    private Button doneButton = null;
    private TextView deviceNameView = null;

    Animation secondFadeAnim = null;
    Animation thirdFadeAnim = null;
    Animation firstFadeAnim = null;

    private ImageView imageOne = null;
    private ImageView imageTwo = null;
    private ImageView imageThree = null;
    private TextView titleView;
    TextView subtitleView;

    /**
     * Supplies the device and the status passed to FragmentUtils. When it is null, no device name
     * or success images are shown. The next and settings click handlers read it without a null
     * check.
     */
    AlexaPageParams setupParams = null;

    /**
     * Chooses the navigation path for the next and done buttons: LinkDeviceAddActivity when true,
     * FragmentUtils or the hosting activity when false.
     */
    private boolean linkMode = false;
    public void setSetupParams(AlexaPageParams params)
    {
        setupParams = params;
    }
    public void setLinkMode(boolean mode)
    {
        linkMode = mode;
    }
    public boolean isLinkMode()
    {
        return linkMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
    {
        // Both branches inflate the same layout. The only difference is that useGif becomes true
        // when AppConfig.disableAlexaGif is false, and initPageViews reads that flag later in this
        // same call.
        if (rootView == null)
        {
            if (AppConfig.disableAlexaGif) {
                rootView = inflater.inflate(R.layout.frag_amazon_alexa_login_success, null);
            }
            else {
                useGif = true;
                rootView = inflater.inflate(R.layout.frag_amazon_alexa_login_success, null);
            }
        }
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Show the third image after a short delay
        if (showHandler != null)
        {
            // Shows imageThree 2000 ms after each onResume() call. The change is posted to
            // getActivity().runOnUiThread.
            showHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // If getActivity() returns null when the delay ends, the image is left unchanged.
                    if (getActivity() != null)
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (imageThree != null)
                                {
                                    imageThree.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                }
            }, 2000);
        }
    }

    public static WeakReference<Object> contextRef = null;
    private static HashMap<Integer, Integer> idMap = null;

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void initPageViews()
    {
        // Resources come from the application instance rather than the fragment, so they are
        // available even before the fragment is attached.
        resources = WAApplication.instance.getResources();
        titleView = (TextView) rootView.findViewById(R.id.vtxt1);
        imageOne = (ImageView) rootView.findViewById(R.id.vimg1);
        imageTwo = (ImageView) rootView.findViewById(R.id.vimg2);
        imageThree = (ImageView) rootView.findViewById(R.id.vimg3);
        subtitleView = (TextView) rootView.findViewById(R.id.vtxt2);

        titleView.setText(StringResources.getString("alexa_Alexa_is_ready"));

        settingsButton = (Button) rootView.findViewById(R.id.alexa_setting);
        logoImage = (ImageView) rootView.findViewById( R.id.vimg4);
        deviceNameView = (TextView)rootView.findViewById( R.id.device_name);

        // The custom name wins when it is non-empty; for example, customName "" with name
        // "Speaker" shows "Speaker". Nothing is written when the device or the name view is
        // missing.
        if (setupParams != null && setupParams.device != null) {
            String name = setupParams.device.customName;
            if (StringUtils.isEmpty(name))
            {
                name = setupParams.device.name;
            }

            if (deviceNameView != null)
            {
                TextViewUtils.setText(deviceNameView, name, 0);
            }
        }
        nextButton = (Button) rootView.findViewById(R.id.vbtn1);
        // Placeholder text only, since refreshContent sets the button to the upper-cased
        // "adddevice_Continue" string right after.
        TextViewUtils.setText(nextButton, resources.getString(R.string.Alexa_next), 0);

        if(subtitleView != null)
        {
            String content = resources.getString(R.string.Please_press_the_Alexa_button_to_start_talking_to_Alexa);

            // The resource is used as a format string with "Alexa" filling its placeholder.
            // refreshContent later overwrites this subtitle with a different string.
            TextViewUtils.setText(subtitleView, String.format(content, "Alexa"), 0);
        }

        initPageView(rootView);

        // getIdentifier returns 0 when no drawable has that name, which moves on to
        // amazon_alexa_001 and then to the static images. With useGif false, both GIF checks fail
        // whatever the ids are, so the static success images are shown if setupParams is set.
        int imageID = WAApplication.instance.getResources().getIdentifier("alexa_anim_near", "drawable", WAApplication.instance.getPackageName());
        if ( imageID != 0 && useGif )
        {
            showGifAnimation(imageID);
        }
        else
        {
            int imageID2 = WAApplication.instance.getResources().getIdentifier("amazon_alexa_001", "drawable", WAApplication.instance.getPackageName());
            if ( imageID2 != 0 && useGif)
            {
                showGifAnimation(imageID2);
            }
            else
            {
                if (setupParams != null)
                {
                    AlexaViewHelper.showAlexaSuccess(setupParams.device, imageOne, imageTwo, imageThree);
                }
            }
        }
    }

    /**
     * Hides the three static images and plays the given drawable resource in the GifView, so only
     * one of the two displays is visible.
     */
    private void showGifAnimation(int imageID)
    {
        View view = rootView.findViewById( R.id.vimg1);
        view.setVisibility(View.GONE);
        view = rootView.findViewById( R.id.vimg2);
        view.setVisibility(View.GONE);
        view = rootView.findViewById( R.id.vimg3);
        view.setVisibility(View.GONE);
        GifView gifView = (GifView)rootView.findViewById(R.id.gif);
        gifView.setVisibility(View.VISIBLE);
        gifView.setMovieResource(imageID);
    }

    private final int firstStep = 1;
    private final int secondStep = 2;
    /**
     * Created without an explicit Looper, so it is bound to the looper of the thread that
     * constructs the fragment. Messages sent to it reveal imageThree, and onResume also uses it to
     * post the delayed reveal.
     */
    private Handler showHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(imageThree != null) imageThree.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void bindPageListeners()
    {
        // With linkMode set, the option page goes through LinkDeviceAddActivity, which requires
        // getActivity() to be that activity. Otherwise it is added with FragmentUtils.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In link mode the hosting activity must be a LinkDeviceAddActivity, because
                // getActivity() is cast to it.
                if(isLinkMode())
                {
                    AlexaOptionFragment fragOption = new AlexaOptionFragment();
                    fragOption.setDevice(setupParams);
                    fragOption.setFromDeviceAdd(isLinkMode());
                    ((LinkDeviceAddActivity) getActivity()).showFragment(fragOption, false);
                }
                else
                {
                    // Outside link mode the option page is added, not replaced, under
                    // setupParams.status, and setFromDeviceAdd receives false.
                    AlexaOptionFragment fragOption = new AlexaOptionFragment();
                    fragOption.setDevice(setupParams);
                    fragOption.setFromDeviceAdd(isLinkMode());
                    FragmentUtils.addFragment(getActivity(), setupParams.status, fragOption, false);
                }
            }
        });

        if (doneButton != null)
        {
            doneButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // In link mode the activity is closed and the device list is told to slide in.
                    // Otherwise a MusicContentPagersActivity closes its content, and any other
                    // activity is finished.
                    if(isLinkMode())
                    {
                        getActivity().finish();
                        UpdateNotifier.getInstance().notifySlideToDeviceList();
                    }
                    else if(getActivity() instanceof MusicContentPagersActivity)
                    {
                        ((MusicContentPagersActivity) getActivity()).closeContent(true);
                    }
                    else getActivity().finish();
                }
            });
        }

        if ( settingsButton != null)
        {
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the settings screen for this device, passing its IP under the "ip"
                    // extra. setupParams.device must be non-null when the button is clicked.
                    Intent intent = new Intent(getActivity(), AlexaSettingsActivity.class);
                    intent.putExtra("ip",setupParams.device.ip);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void finishPageSetup()
    {
        refreshContent();
    }
    
    /**
     * Read by initPageViews to choose between the GIF and the static images. It is set in
     * onCreateView before initPageViews runs.
     */
    private boolean useGif = false;
    
    /**
     * Colours the title and subtitle with the pressed-text colour. The next button gets the
     * alexa_button1 background, wrapped and then tinted with a state list built from
     * accentHighlight and accentMuted.
     */
    private void applyTheme()
    {
        if(subtitleView != null) subtitleView.setTextColor(ThemeColors.pressedText);
        if(titleView != null) titleView.setTextColor(ThemeColors.pressedText);

        Drawable orgArrow = resources.getDrawable(R.drawable.alexa_button1);
        orgArrow =  StringResources.wrapDrawable(orgArrow);
        DrawableCompat.setTintList(orgArrow, StringResources.createColorStateList(ThemeColors.accentHighlight, ThemeColors.accentMuted));
        nextButton.setBackground(orgArrow);
        nextButton.setTextColor(ThemeColors.selectedText);
    }

    private void refreshContent()
    {
        // This runs after initPageViews, so the subtitle and button text set there are replaced
        // here.
        applyTheme();

        // The logo stays hidden on this page whatever the layout declares.
        logoImage.setVisibility(View.GONE);
        subtitleView.setText(resources.getString(R.string.creative_press_the_mic_button_on_your_speaker_to_start_talking_to_alexa));
        // Replaces the "Alexa_next" text set in initPageViews with the upper-cased continue
        // string.
        nextButton.setText(StringResources.getString("adddevice_Continue").toUpperCase()); 
    }

    /**
     * When an animation ends, this listener restarts firstFadeAnim on imageThree. The second and
     * third listeners do the same on imageTwo with their own fade animations, so an attached fade
     * loops on that image.
     */
    private Animation.AnimationListener firstAnimListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            imageThree.startAnimation(firstFadeAnim);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private Animation.AnimationListener secondAnimListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            imageTwo.startAnimation(secondFadeAnim);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private Animation.AnimationListener thirdAnimListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            imageTwo.startAnimation(thirdFadeAnim);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };
}
