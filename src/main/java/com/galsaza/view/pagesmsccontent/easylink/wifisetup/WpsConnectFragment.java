/*
 * Shows the WPS setup guide step of device linking. One of several mode layouts inside the content
 * frame is made visible and decorated with banner images, theme colors and an animated guide
 * image. getMode picks the mode, and because it returns modeA, showMode always takes the mode A
 * path. That path points the bottom button at the password step and starts either a
 * speaker-specific animation from WpsAnimation or the layout's default one. onNext stops the
 * default animation, then moves on to device search or closes the activity.
 */
package com.galsaza.view.pagesmsccontent.easylink.wifisetup;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.AppConfig;
import app.core.ThemeColors;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.AppManager;
import com.galsaza.app.WAApplication;
import com.galsaza.service.DeviceManager2;
import com.galsaza.utils.animation.WpsAnimation;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity.LinkStep;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkStepFragment;

public class WpsConnectFragment extends LinkStepFragment {

    private View rootView = null;

    private FrameLayout contentFrame;
    /**
     * Each mode field holds a letter's char code, from 'A' as 65 to 'H' as 72; showMode compares
     * getMode's result with them in turn.
     */
    private int modeA = 'A';
    private int modeB = 'B';
    private int modeC = 'C';
    private int modeD = 'D';
    private int modeE = 'E';
    private int modeF = 'F';
    private int modeG = 'G';
    private int modeH = 'H';

    private ImageView topBannerImage = null;
    private ImageView bottomBannerImage = null;

    TextView hintText;
    Button nextButton;

    /**
     * Holds the default mode A animation while it runs so onNext can stop it; it stays null when a
     * WpsAnimation animation is shown instead or while connecting.
     */
    private AnimationDrawable animation;

    private ImageView tipImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once and reused when the view is recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_wpsgif_new_creative, null);
        }

        initViews();
        initListeners();

        applyTheme();
        // These step-bar calls run after initViews and showMode, so their title, visibility and
        // button text replace what initViews and showModeA set. The direct setText on R.id.next
        // runs last, so that button ends up with the uppercased Continue string.
        bindStepButtons(rootView);
        setTitleVisible(rootView, true);
        setNextShown(rootView, true);
        setTitleText(rootView, getString(R.string.creative_title));
        setNextText(rootView, getString(R.string.cancel));
        ((Button)rootView.findViewById(R.id.next)).setText(getResources().getString(R.string.Continue).toUpperCase());

        return rootView;
    }

    public void initViews() {
        hintText = (TextView) rootView.findViewById(R.id.vezlink_wps_hinta);
        nextButton = (Button) rootView.findViewById(R.id.next);

        // Provisional texts; onCreateView sets the title and next text again after this method
        // returns.
        setNextText(rootView, getString(R.string.global_continue));
        setTitleText(rootView, getString(R.string.deviceaddflow_setup_mode));

        contentFrame = (FrameLayout) rootView.findViewById(R.id.vcontent_box);

        topBannerImage = (ImageView) rootView.findViewById(R.id.vezlink_wps_topb);
        bottomBannerImage = (ImageView) rootView.findViewById(R.id.vezlink_wps_btmb);

        tipImage = (ImageView) rootView.findViewById(R.id.tip1);

        // The banners and the mode content need the views found above, so these calls come last.
        loadBannerImages();

        showMode();
    }

    public void initListeners() {
    }

    public void applyTheme() {
        applyTheme(rootView);

        Drawable prevButtonImage = WAApplication.instance.getResources()
                .getDrawable(R.drawable.btn_background);
        // The button background is wrapped and tinted with the highlight and muted accent colors;
        // the tint is skipped if no color state list comes back.
        Drawable tintedButtonImage = StringResources.wrapDrawable(prevButtonImage);
        ColorStateList csl = StringResources.createColorStateList(ThemeColors.accentHighlight, ThemeColors.accentMuted);
        if (csl != null) {
            DrawableCompat.setTintList(tintedButtonImage, csl);
        }
        // The null check is made on the unwrapped drawable, but the wrapped one is what the button
        // receives.
        if (prevButtonImage != null && nextButton != null) {
            nextButton.setBackground(tintedButtonImage);
            nextButton.setTextColor(ThemeColors.selectedText);
        }

        TextView hinttitleText = (TextView) rootView.findViewById(R.id.vezlink_wps_hinttitle);
        if (hinttitleText != null) {
            hinttitleText.setTextColor(ThemeColors.headerText);
        }
        if (hintText != null) {
            hintText.setTextColor(ThemeColors.accentIcon);
        }

        // setBackgroundColor replaces the tinted background set above, so the button ends with a
        // solid color_00ACC1 fill and px10 padding on every side.
        nextButton.setBackgroundColor(getResources().getColor(R.color.color_00ACC1));
        nextButton.setPadding(
                getResources().getDimensionPixelSize(R.dimen.px10),
                getResources().getDimensionPixelSize(R.dimen.px10),
                getResources().getDimensionPixelSize(R.dimen.px10),
                getResources().getDimensionPixelSize(R.dimen.px10));
    }

    public void loadBannerImages() {
        if (rootView != null) {
            // Banner drawables are looked up by name; a name with no matching drawable leaves that
            // banner's background unchanged.
            Drawable topbimgDrawable = StringResources.getDrawableByName(WAApplication.instance, 0, "icon_vezlink_wps_topb");
            if (topbimgDrawable != null) {
                if (topBannerImage != null) {
                    topBannerImage.setBackgroundDrawable(topbimgDrawable);
                }
            }


            Drawable btmbimgDrawable = StringResources.getDrawableByName(WAApplication.instance, 0, "icon_vezlink_wps_btmb");
            if (btmbimgDrawable != null) {
                if (bottomBannerImage != null) {
                    bottomBannerImage.setBackgroundDrawable(btmbimgDrawable);
                }
            }
        }
    }

    @Override
    public void onPrev() {
        super.onPrev();
        if (getActivity() != null) {
            // While the activity is attached, back mirrors onNext: device search when the flow
            // came from the link loader, otherwise the activity is finished.
            if (LinkDeviceAddActivity.isLinkLoaderLaunch) {
                if (getActivity() != null) {
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkStep.LINK_DEVICES_SEARCH, false);
                }
            } else {
                if (getActivity() != null)
                    getActivity().finish();
            }
        } else if (getActivity() != null) {
            if (!AppConfig.skipPasswordInput) {
                ((LinkDeviceAddActivity) getActivity()).showStep(
                        LinkStep.LINK_INPUT_PWD, false
                );
            } else {
                if (DeviceManager2.getInstance().hasDevices()) {
                    AppManager.getInstance().returnToMain(getActivity());
                } else {
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkStep.LINK_DEVICES_SEARCH, false);
                }

            }
        }
    }

    @Override
    public void onNext() {
        super.onNext();
        // The default animation is stopped and released before leaving so it does not keep running
        // once the step is gone.
        if (animation != null) {
            animation.stop();
            animation = null;
            System.gc();
        }
        // Same exit rule as onPrev: device search when launched from the link loader, otherwise
        // finish the activity.
        if (LinkDeviceAddActivity.isLinkLoaderLaunch) {
            if (getActivity() != null) {
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkStep.LINK_DEVICES_SEARCH, false);
            }
        } else {
            if (getActivity() != null)
                getActivity().finish();
        }
    }

    private int getMode() {
        // Fixed at mode A, so showModeA is the only branch that showMode runs.
        return modeA;
    }

    private void showMode() {

        // Each branch makes one mode layout visible; an index that matches none of the eight shows
        // nothing here.
        int index = getMode();

        if (index == modeA) {
            showModeA();
        } else if (index == modeB) {
            showModeB();
        } else if (index == modeC) {
            showModeC();
        } else if (index == modeD) {
            showModeD();
        } else if (index == modeE) {
            showModeE();
        } else if (index == modeF) {
            showModeF();
        } else if (index == modeG) {
            showModeG();
        } else if (index == modeH) {
            showModeH();
        }
    }

    private void showModeA() {
        // The whole mode A setup depends on initViews having found the hint text.
        if (null != hintText) {
            View view = contentFrame.findViewById(R.id.vcontent_layout_modeA);
            view.setVisibility(View.VISIBLE);
            // The bottom button is hidden and blanked here, then given a listener that jumps to
            // the password step. onCreateView later calls setNextShown and setNextText again.
            setNextShown(rootView, false);
            setNextText(rootView, "");
            // 给底部NEXT BUTTON加上监听
            View btnView = rootView.findViewById(R.id.next);
            btnView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    // 跳入下一步
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkStep.LINK_INPUT_PWD, false);

                }
            });

            // A speaker-specific guide is used only when AppConfig.compatibleWpsGuide is on and
            // the host's notified flag is set; SpeakerCategoryFragment sets that flag for its
            // second button.
            if (AppConfig.compatibleWpsGuide && ((LinkDeviceAddActivity) getActivity()).isNotified()) {
                String tips = WpsAnimation.getWpsTips();
                // Empty or null tips keep the hint text from the layout.
                if (!TextUtils.isEmpty(tips)) {
                    hintText.setText(tips);
                }

                AnimationDrawable ad = WpsAnimation.getCurrentAnimation();
                if (ad != null) {
                    ImageView iv = (ImageView) view.findViewById(R.id.vezlink_wps_boxa);
                    iv.setImageDrawable(ad);
                    ad.setOneShot(false);
                    // The WpsAnimation animation loops and the method returns early, so the
                    // default animation below is neither started nor stored for onNext to stop.
                    ad.start();
                    return;
                }
            }

            ImageView iv = (ImageView) view.findViewById(R.id.vezlink_wps_boxa);
            // The default animation is not started while LinkDeviceAddActivity.isConnectingFlag is
            // set. The cast assumes the layout gives this image an AnimationDrawable, which is
            // kept in the field for onNext.
            if (!LinkDeviceAddActivity.isConnectingFlag) {
                animation = (AnimationDrawable) iv.getDrawable();
                animation.setOneShot(false);
                animation.start();
            }
        }
    }

    private void showModeB() {
        final View view = contentFrame.findViewById(R.id.vcontent_layout_modeB);
        view.setVisibility(View.VISIBLE);

        // Mode B falls back to a white background when no drawable named icon_easylink_bg is
        // found; mode D does the same.
        Drawable bkg = StringResources.getDrawableByName(WAApplication.instance, 0, "icon_easylink_bg");
        if (null == bkg) {
            rootView.setBackgroundColor(0xffffffff);
        } else {
            rootView.setBackgroundDrawable(bkg);
        }
    }

    private void showModeC() {
        final View view = contentFrame.findViewById(R.id.vcontent_layout_modeC);
        view.setVisibility(View.VISIBLE);

        // back image background
        Drawable imgDrawable = StringResources.getDrawableByName(WAApplication.instance, 0, "icon_easylink_wps_contentbg");
        // The content background drawable is set as found, with no fallback.
        rootView.setBackgroundDrawable(imgDrawable);

    }

    private void showModeD() {
        final View view = contentFrame.findViewById(R.id.vcontent_layout_modeD);
        view.setVisibility(View.VISIBLE);

        Drawable bkg = StringResources.getDrawableByName(WAApplication.instance, 0, "icon_easylink_bg");
        if (null == bkg) {
            rootView.setBackgroundColor(0xffffffff);
        } else {
            rootView.setBackgroundDrawable(bkg);
        }

    }

    private void showModeE() {
        View view = contentFrame.findViewById(R.id.vcontent_layout_modeE);
        view.setVisibility(View.VISIBLE);

        // back image background
        Drawable imgDrawable = StringResources.getDrawableByName(WAApplication.instance, 0, "icon_easylink_wps_contentbg");
        rootView.setBackgroundDrawable(imgDrawable);
    }

    private void showModeF() {
        View view = contentFrame.findViewById(R.id.vcontent_layout_modeF);
        view.setVisibility(View.VISIBLE);

        // vezlink_wps_logof
        Drawable imgDrawable = StringResources.getDrawableByName(WAApplication.instance, 0, "global_logo");

        ImageView imgView = (ImageView) view.findViewById(R.id.vezlink_wps_logof);
        imgView.setImageDrawable(imgDrawable);

        // vezlink_wps_boxf
        ImageView animView = (ImageView) view.findViewById(R.id.vezlink_wps_boxf);
        // The switch animation starts only if a drawable by that name is found, and the cast needs
        // it to be an AnimationDrawable.
        AnimationDrawable switchAnimation = (AnimationDrawable) StringResources.getDrawableByName(WAApplication.instance, 0, "anim_device_switch");
        if (switchAnimation != null) {
            animView.setBackgroundDrawable(switchAnimation);
            switchAnimation.start();
        }

        // vezlink_wps_linef
        Drawable lineDrawable = StringResources.getDrawableByName(WAApplication.instance, 0, "global_line");
        ImageView lineView = (ImageView) view.findViewById(R.id.vezlink_wps_linef);
        lineView.setImageDrawable(lineDrawable);

        // vezlink_wps_hintf
        Typeface tf = Typeface.createFromAsset(
                getActivity().getAssets(), "fonts/Gotham-Book.ttf");
        // The hint view gets a font loaded from the app's assets, and loading it needs the
        // fragment to be attached to an activity.
        TextView tv = (TextView) view.findViewById(R.id.vezlink_wps_hintf);
        tv.setTypeface(tf);
    }

    private void showModeG() {
        // back image background
        Drawable imgDrawable = StringResources.getDrawableByName(WAApplication.instance, 0, "icon_easylink_bg");
        // Mode G sets the background before showing its layout, using white when icon_easylink_bg
        // is absent.
        if (imgDrawable == null) {
            rootView.setBackgroundColor(Color.WHITE);
        } else {
            rootView.setBackgroundDrawable(imgDrawable);
        }

        final View view = contentFrame
                .findViewById(R.id.vcontent_layout_modeG);
        view.setVisibility(View.VISIBLE);

        ImageView animView = (ImageView) view.findViewById(R.id.vezlink_wps_boxg);
        AnimationDrawable loadAnimation = (AnimationDrawable) StringResources.getDrawableByName(WAApplication.instance, 0, "wifi_load_switch");
        // The loading animation becomes the image view's background and starts only when it is
        // found.
        if (loadAnimation != null) {
            animView.setBackgroundDrawable(loadAnimation);
            loadAnimation.start();
        }
    }

    private void showModeH() {
        final View view = contentFrame.findViewById(R.id.vcontent_layout_modeH);
        view.setVisibility(View.VISIBLE);

        // back image background
        Drawable imgDrawable = StringResources.getDrawableByName(WAApplication.instance, 0, "icon_easylink_wps_contentbg");
        // Like modes C and E, mode H sets the content background with no fallback.
        rootView.setBackgroundDrawable(imgDrawable);
    }
}
