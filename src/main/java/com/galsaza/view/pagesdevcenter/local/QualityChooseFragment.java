/*
 * Lets the user pick one of three stream compression levels, shows the choice with check icons,
 * and commits it only when the finish button is pressed. The stored level is read from
 * QualityPreferences into the integer field quality. Each option button only changes that field
 * and redraws the icons. saveQuality maps the field back to a CompressType and stores it both in
 * QualityLevel.current and in the preferences. The back button leaves without saving, and
 * onCreateView repeats the whole setup on each call, which also rereads the stored level.
 */
package com.galsaza.view.pagesdevcenter.local;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.api.prefs.QualityPreferences;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

import org.teleal.cling.support.c.a.e.CompressType;
import org.teleal.cling.support.c.a.f.QualityLevel;

public class QualityChooseFragment extends Fragment {
    View rootView;

    Button sdButton;
    Button hdButton;
    Button fdButton;
    Button backButton;
    TextView titleView;

    Button moreButton;

    /**
     * Internal codes for the three buttons: 1 goes with SUPER_DEFINITION, 2 with HIGH_DEFINITION
     * and 3 with FLUENCY_DEFINITION, while the starting value 0 matches none of them.
     */
    final int sdValue = 1;
    final int hdValue = 2;
    final int fdValue = 3;
    int quality = 0;

    private Resources resources = null;

    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup container, Bundle savedInstanceState) {
        // A reused view is first removed from its old parent, because a View can have only one
        // parent and the caller attaches the returned view again.
        if (rootView == null) {
            rootView = inflate.inflate(R.layout.frag_ls_qualitychoose, null);
        }
        else if (rootView .getParent() != null) {
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        }

        initViews();

        initListeners();

        initData();

        return rootView;
    }

    public void initViews() {
        resources = WAApplication.instance.getResources();
        backButton = (Button)rootView.findViewById(R.id.vback);
        moreButton = (Button)rootView.findViewById(R.id.vmore);
        sdButton = (Button)rootView.findViewById(R.id.vquality_sd);
        hdButton = (Button)rootView.findViewById(R.id.vquality_hd);
        fdButton = (Button)rootView.findViewById(R.id.vquality_fd);
        titleView = (TextView)rootView.findViewById(R.id.vtitle);

        String []settings_entries = resources.getStringArray(R.array.list_setting);
        // Index 1 of list_setting is used as the title; LocalSettingActivity_tibo opens this
        // fragment from row 1 of the same array, so the title matches the row that was tapped.
        titleView.setText(settings_entries[1].toUpperCase());

        setupMoreButton();

        // Example: a stored HIGH_DEFINITION sets quality to 2, and refreshQuality then checks only
        // the hd button. On a first creation, a type outside the three leaves quality at 0, so no
        // button is checked.
        CompressType t = QualityPreferences.getQuality(WAApplication.instance);

        if (t == CompressType.SUPER_DEFINITION)
            quality = sdValue;
        else if (t == CompressType.HIGH_DEFINITION)
            quality = hdValue;
        else if (t == CompressType.FLUENCY_DEFINITION)
            quality = fdValue;

        refreshQuality();
    }

    public void initListeners() {
        // Consume touches so they don't reach the views underneath.
        rootView.setOnTouchListener(new OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without calling saveQuality, so the pending choice is dropped.
                FragmentUtils.popBackStack(getActivity());
            }
        });

        fdButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                // Button taps only change the pending value and the icons; nothing is stored until
                // finish is pressed.
                quality = fdValue;
                refreshQuality();
            }
        });

        hdButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                quality = hdValue;
                refreshQuality();
            }
        });

        sdButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                quality = sdValue;
                refreshQuality();
            }
        });

        moreButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Commits the pending level and then leaves, both in a single tap.
                saveQuality(quality);
                FragmentUtils.popBackStack(getActivity());
            }
        });

    }

    public void initData() {
        applyTheme();

    }

    private void applyTheme(){
        // White text for the buttons and their labels, whatever the theme flags say.
        int tx = resources.getColor(R.color.white);
        sdButton.setTextColor(tx);
        hdButton.setTextColor(tx);
        fdButton.setTextColor(tx);

        ((TextView)rootView.findViewById(R.id.vquality_sda)).setTextColor(tx);
        ((TextView)rootView.findViewById(R.id.vquality_hda)).setTextColor(tx);
        ((TextView)rootView.findViewById(R.id.vquality_fda)).setTextColor(tx);

        rootView.setBackgroundColor(resources.getColor(R.color.content_bg));
    }

    private void setupMoreButton() {
         moreButton.setText(R.string.global_finish);
         // Turns the header's spare button into a white, text-only finish action with its
         // background removed.
         moreButton.setTextColor(0xffffffff);
        moreButton.setPadding(10, 0, 10, 0);
         moreButton.setBackgroundDrawable(null);
        moreButton.setVisibility(View.VISIBLE);
    }

    private void refreshQuality() {
        updateCheckIcons();
    }

    private void updateCheckIcons() {
        // For values 1 to 3 exactly one button gets the checked icon; for 0 the icons stay as the
        // layout set them.
        if (quality == sdValue) {
            setCheckIcon(sdButton, R.drawable.icon_check);
            setCheckIcon(hdButton, R.drawable.icon_check_false);
            setCheckIcon(fdButton, R.drawable.icon_check_false);
        }
        else if (quality == hdValue) {
            setCheckIcon(sdButton, R.drawable.icon_check_false);
            setCheckIcon(hdButton, R.drawable.icon_check);
            setCheckIcon(fdButton, R.drawable.icon_check_false);
        }
        else if (quality == fdValue) {
            setCheckIcon(sdButton, R.drawable.icon_check_false);
            setCheckIcon(hdButton, R.drawable.icon_check_false);
            setCheckIcon(fdButton, R.drawable.icon_check);
        }
    }

    /**
     * Writes the same level to both QualityLevel.current and QualityPreferences. When quality is 0, nothing is
     * written.
     */
    private void saveQuality(int nq) {
        if (quality == sdValue) {
            QualityLevel.current = CompressType.SUPER_DEFINITION;
            QualityPreferences.setQuality(WAApplication.instance, CompressType.SUPER_DEFINITION);
        }
        else if (quality == hdValue) {
            QualityLevel.current = CompressType.HIGH_DEFINITION;
            QualityPreferences.setQuality(WAApplication.instance, CompressType.HIGH_DEFINITION);
        }
        else if (quality == fdValue) {
            QualityLevel.current = CompressType.FLUENCY_DEFINITION;
            QualityPreferences.setQuality(WAApplication.instance, CompressType.FLUENCY_DEFINITION);
        }
    }

    private void setCheckIcon(Button button, int drawableId) {
        // Places the icon to the left of the button text at the drawable's own size.
        button.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
    }
}
