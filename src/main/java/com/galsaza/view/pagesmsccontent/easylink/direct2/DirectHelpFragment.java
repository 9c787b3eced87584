/*
 * Shows a help page for the direct setup step, reached from the help link on the select-device
 * page. Continue calls onPrev, which pops this page off the fragment back stack and returns to the
 * page beneath it. The second link calls goBackOrSearch from the shared step base. Both step
 * buttons are hidden, so these two links and the system back are the only way out.
 */
package com.galsaza.view.pagesmsccontent.easylink.direct2;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.core.ThemeColors;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkStepFragment;

public class DirectHelpFragment extends LinkStepFragment {
    private View rootView = null;
    private Resources resources;
    private TextView messageText;
    private Button continueButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused if the view is created again. Listeners and theme
        // are applied again each time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_direct_help_andoird_o, null);
        }
        this.resources = WAApplication.instance.getResources();
        initViews();
        bindListeners();
        applyStyle();
        bindStepButtons(rootView);
        return rootView;
    }

    public void initViews() {
        this.continueButton = (Button) rootView.findViewById(R.id.btn_continue);
        // Despite its field name, this view is the cancel_all link, which is wired to
        // goBackOrSearch below.
        this.messageText = (TextView) rootView.findViewById(R.id.cancel_all);
        setTitleText(rootView, getString(R.string.kitsound_setup).toUpperCase());
        setNextShown(rootView, false);
        setPrevShown(rootView, false);
    }

    public void bindListeners() {
        this.continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back from help is done through onPrev, so the base class's onPrev runs
                // before the back stack is popped.
                DirectHelpFragment.this.onPrev();
            }
        });
        // The null check lets a layout without this link still work; Continue has no such check
        // and must be present.
        if (this.messageText != null) {
            this.messageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DirectHelpFragment.this.goBackOrSearch();
                }
            });
        }
    }

    public void applyStyle() {
        applyTheme();
    }

    /**
     * Unlike the other direct-setup pages, this method reads messageText with no null check, so
     * the cancel_all view must exist in this layout.
     */
    private void applyTheme() {
        setBottomBackground(rootView, new ColorDrawable(ThemeColors.darkSurface));
        this.messageText.setTextColor(ThemeColors.accentPrimary);
        this.continueButton.setTextColor(ThemeColors.selectedText);
        Drawable buttonBackground = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.btn_background));
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(buttonBackground, StringResources.createTint(ThemeColors.accentHighlight, ThemeColors.accentMuted));
        this.continueButton.setBackground(buttonBackground);
    }

    @Override
    protected boolean shouldTranslateHeader() {
        return false;
    }

    @Override
    public void onPrev() {
        super.onPrev();
        // The pop goes after super.onPrev, so the base class handles the step before the fragment
        // is removed.
        FragmentUtils.popBackStack(getActivity());
    }

    @Override
    public void onNext() {
        super.onNext();
    }
}
