/*
 * Shows the app's version screen inside a header with a back button. The layout is inflated once
 * and the same view is reused on later creations. onCreateView always runs initViews, then
 * setListeners, then setUp: initViews finds the views and fills in the version text and the title,
 * and sets what is visible from two AppConfig flags. setListeners wires the back and upgrade
 * clicks, and setUp applies ThemeColors. The later two steps depend on the fields that initViews
 * assigns.
 */
package com.galsaza.view.pagesdevcenter.local;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import app.core.AppConfig;
import app.core.ThemeColors;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.appupdate.AppUpdater;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

public class AboutFragment extends Fragment {
    /**
     * Cached for the life of the fragment instance, so a later onCreateView returns the same view
     * tree instead of inflating a new one.
     */
    private View rootView;
    private android.content.res.Resources resources = null;
    private TextView versionText;
    private TextView titleText;
    private TextView authorText;
    private TextView websiteText;

    private TextView versionNoteText;
    private Button upgradeButton;

    private View headerView;
    private Button backButton;
    private Button moreButton; // not visible

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The first call inflates with no parent. Later calls detach the cached view from its old
        // parent first, because an Android View can have only one parent and adding it again would
        // throw IllegalStateException.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_logo, null);
        } else {
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        // Order matters: setListeners uses upgradeButton and setUp uses headerView, titleText,
        // versionText and backButton, all of which initViews assigns.
        initViews();
        setListeners();
        setUp();

        return rootView;

    }

    public void initViews() {
        // Taken from the application instance rather than the activity, so this does not depend on
        // the fragment being attached.
        resources = WAApplication.instance.getResources();

        headerView = rootView.findViewById(R.id.vheader);
        titleText = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);

        moreButton.setVisibility(View.INVISIBLE);

        authorText = (TextView) rootView.findViewById(R.id.txt_author);
        websiteText = (TextView) rootView.findViewById(R.id.txt_website);
        versionText = (TextView) rootView.findViewById(R.id.app_version);
        versionNoteText = (TextView) rootView.findViewById(R.id.app_version_note);
        upgradeButton = (Button) rootView.findViewById(R.id.btn_upgrade);

        String versionNumber = WAApplication.instance.getVersionName();
        versionText.setText(versionNumber);
        versionText.setGravity(Gravity.CENTER_HORIZONTAL);

        titleText.setText(WAApplication.instance.getString(R.string.version));

        upgradeButton.setText(WAApplication.instance.getString(R.string.txt_upgrade));

        // With showVersionInfo false, both the note and the upgrade button are hidden. With it
        // true, the note shows and the button shows only when showUpgradeButton is also true.
        // INVISIBLE keeps their layout space, so the screen does not shift.
        if (!AppConfig.showVersionInfo) {
            versionNoteText.setVisibility(View.INVISIBLE);
            upgradeButton.setVisibility(View.INVISIBLE);
        } else {
            versionNoteText.setVisibility(View.VISIBLE);
            if (AppConfig.showUpgradeButton) {
                upgradeButton.setVisibility(View.VISIBLE);
            } else {
                upgradeButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setListeners() {
        // Returning true consumes every touch that reaches the root background, so it does not
        // pass through to views drawn behind this fragment.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Ignore other touches
                return true;
            }

        });
        // Looks up the same vback view that initViews stored in backButton.
        rootView.findViewById(R.id.vback).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentUtils.popBackStack(getActivity());
            }

        });

        upgradeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // getActivity returns null once the fragment is detached, so the update check is
                // skipped in that case.
                if (getActivity() != null) {
                    AppUpdater.checkAndPromptUpdate(getActivity(), false);
                }

            }
        });

        BaseAdapter mDropdownAdapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView txt;
                // View-holder pattern: a recycled convertView carries its TextView in its tag, so
                // findViewById runs only when the row is first inflated.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(
                            R.layout.item_logo_menu_setting, null);
                    txt = (TextView) convertView.findViewById(R.id.vitem);
                    convertView.setTag(txt);
                } else {
                    txt = (TextView) convertView.getTag();
                }
                txt.setText(WAApplication.instance.getResources().getString(R.string.sourcemanage_stereoboomm_002));
                return convertView;
            }
        };
    }

    public void setUp() {
        applyTheme();
    }

    private void applyColors() {
        // headerView and titleText are null-checked. versionText and backButton are used directly,
        // since frag_logo is expected to contain them.
        rootView.setBackgroundColor(ThemeColors.buttonText);
        if (headerView != null) {
            headerView.setBackgroundColor(ThemeColors.sliderAccent);
        }
        if (titleText != null) {
            titleText.setTextColor(ThemeColors.sliderText);
        }

        versionText.setTextColor(ThemeColors.blackColor);

        Drawable blueBack = StringResources.wrap(WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back));
        ColorStateList textColor = StringResources.createColorStateList(ThemeColors.sliderText, ThemeColors.inactiveGray);
        // The back button is restyled only when both the wrapped drawable and the two-colour state
        // list exist. The same list tints the icon and colours the text, so both follow the same
        // state.
        if (textColor != null && blueBack != null) {
            DrawableCompat.setTintList(blueBack, textColor);
            backButton.setTextColor(textColor);
            backButton.setBackground(blueBack);
        }
    }

    private void applyTheme() {
        applyColors();
    }

}
